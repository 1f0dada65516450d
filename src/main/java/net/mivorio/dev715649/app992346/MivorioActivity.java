package net.mivorio.dev715649.app992346;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * The base of every screen. onCreate lets the subclass set its layout through setContentView(),
 * then makes the layout's R.id.toolbar the action bar when isToolbarEnabled(). Once the subclass
 * has built its views, the toolbar colors go to onToolbarSwatchReady, and a moment later
 * onDelayedAdLoad runs. Up leaves a detail screen, or opens the first parent screen named by
 * getParentClassNamesArray() when isParentReachable().
 */
public abstract class MivorioActivity extends AppCompatActivity {

	private static final String TAG = "MivorioActivity";

	// Ads load this long after the screen is built, so they do not hold up its start.
	private static final long AD_LOAD_DELAY_MILLISECS = 1000;

	/**
	 * Remembers per key whether a parent screen is installed, so the package manager is asked once.
	 */
	public static class ParentChecker {
		private final Map<String, Boolean> reachable = new HashMap<String, Boolean>();

		public boolean isReachable(MivorioActivity activity, String key) {
			Boolean answer = this.reachable.get(key);
			if (answer == null) {
				answer = activity.getParentClassName() != null;
				this.reachable.put(key, answer);
			}
			return answer;
		}
	}

	private Toolbar toolbar;
	private int toolbarTextColor = -1;
	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			MivorioActivity.this.onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/** A detail screen goes Up by closing, back to the screen that opened it. */
	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	/** True makes the status bar take the toolbar's dark color. */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * The toolbar's background and text colors, -1 for one that is not known.
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

	/** Runs shortly after the screen is built; screens load their ads here. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			this.toolbar = findViewById(R.id.toolbar);
			if (this.toolbar != null) {
				setSupportActionBar(this.toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (this.toolbar != null) {
			// The toolbar shows the theme's primary color and the toolbar theme's text color, -1
			// when the theme has no toolbar theme.
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.toolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeResId));
			}
			if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark));
			}
			onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), this.toolbarTextColor);
		}
		this.handler.postDelayed(this.delayedAdLoad, AD_LOAD_DELAY_MILLISECS);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// No analytics service is linked in, so the screen view is only logged.
		Log.d(TAG, "screen view: " + getActivityTypeForAnalytics() + " " + getActivityTitleForAnalytics());
	}

	@Override
	protected void onDestroy() {
		this.handler.removeCallbacks(this.delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Finishes a screen's menu. With tintIcons the item icons take the toolbar's text color.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
		if (tintIcons && this.toolbarTextColor != -1) {
			for (int i = 0; i < menu.size(); i++) {
				Drawable icon = menu.getItem(i).getIcon();
				if (icon != null) {
					icon.mutate().setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isDetailActivity()) {
				finish();
				return true;
			}
			String parent = getParentClassName();
			if (parent != null && isParentReachable()) {
				Intent intent = new Intent().setClassName(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first of getParentClassNamesArray() that is an activity of this app, or null.
	 */
	String getParentClassName() {
		String[] names = getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				try {
					getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
					return name;
				} catch (PackageManager.NameNotFoundException e) {
					// Not installed; try the next one.
				}
			}
		}
		return null;
	}
}
