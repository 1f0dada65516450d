package net.mivorio.dev715649.app992346;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start: launches one screen by name (-Dscreen=..., default Audio549884) as the launcher would, from its
 * MAIN/LAUNCHER entry in the real manifest, with ScreenHost doing the host's part, and prints what it shows.
 * Not named *Test, so `mvn test` leaves it out; README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {

	@Test
	public void launch() throws Exception {
		String screen = System.getProperty("screen", "Audio549884");
		ScreenHost host = new ScreenHost();
		try {
			host.startServer();
			List<String> entries = host.launcherEntries();
			String entry = entries.stream().filter(name -> name.endsWith("." + screen)).findFirst()
					.orElseThrow(() -> new IllegalArgumentException("no launcher entry " + screen + " in " + entries));
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(host.app, entry);
			Activity activity = host.start(Class.forName(entry).asSubclass(Activity.class), intent).get();
			RecyclerView list = activity.findViewById(R.id.recycler);
			assertTrue("the screen shows no tracks", host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
			System.out.println(describe(activity));
		} finally {
			host.close();
		}
	}

	/** Title, rows (as the adapter binds them) and the state of the controls. */
	static String describe(Activity activity) {
		StringBuilder out = new StringBuilder("== " + activity.getTitle() + " ==\n");
		RecyclerView list = activity.findViewById(R.id.recycler);
		RecyclerView.Adapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
			adapter.bindViewHolder(holder, i);
			out.append(String.format("%2d. %s - %s%n", i + 1, text(holder.itemView, R.id.row_title), text(holder.itemView, R.id.row_description)));
		}
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// A screen without transport controls (Audio549846) shows its title and rows alone.
		if (seekBar == null)
			return out.toString().trim();
		out.append("now playing: ").append(text(activity.getWindow().getDecorView(), R.id.track_title)).append('\n')
				.append("time: ").append(text(activity.getWindow().getDecorView(), R.id.time_current)).append(" / ")
				.append(text(activity.getWindow().getDecorView(), R.id.time_total)).append('\n')
				.append("seek bar: ").append(seekBar.isEnabled() ? "enabled " : "disabled ").append(seekBar.getProgress())
				.append('/').append(seekBar.getMax()).append('\n');
		for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
			View button = activity.findViewById(id);
			out.append('[').append(activity.getResources().getResourceEntryName(id))
					.append(button.getVisibility() == View.VISIBLE ? "" : " hidden").append("] ");
		}
		return out.toString().trim();
	}

	private static String text(View root, int id) {
		TextView view = root.findViewById(id);
		return view != null ? String.valueOf(view.getText()) : "";
	}
}
