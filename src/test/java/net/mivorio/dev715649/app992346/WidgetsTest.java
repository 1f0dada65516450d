/*
 * Checks custom views and helpers in isolation on a bare Activity: SlidingPanel reads its duration
 * attribute and round-trips its saved state through a Parcel, AspectRatioImageView sizes height
 * from width, SelectiveDividerItemDecoration offsets rows, DetachingRecyclerView drops its adapter
 * when removed, and Glide picks up its decode format. Private fields and methods are read by
 * reflection where the classes offer no getter.
 */
package net.mivorio.dev715649.app992346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit creates a new test instance per test, so each test gets a fresh, fully set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void slidingPanelReadsItsDurationAndKeepsItsSavedState() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.animationDuration, "500").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        // The field is private; the "500" attribute string is expected to arrive as the int 500.
        Field duration = SlidingPanel.class.getDeclaredField("animationDuration");
        duration.setAccessible(true);
        assertEquals(500, duration.getInt(panel));

        // Builds the layout SavedState reads, the superclass state followed by one int visibility,
        // then rewinds to position 0 so reading starts at the front.
        Parcel in = Parcel.obtain();
        new View.BaseSavedState(View.BaseSavedState.EMPTY_STATE).writeToParcel(in, 0);
        in.writeInt(View.GONE);
        in.setDataPosition(0);
        Parcel out = Parcel.obtain();
        // Reading, writing to a second parcel and reading again covers both createFromParcel and
        // writeToParcel.
        SlidingPanel.SavedState.CREATOR.createFromParcel(in).writeToParcel(out, 0);
        out.setDataPosition(0);
        assertEquals(View.GONE, SlidingPanel.SavedState.CREATOR.createFromParcel(out).visibility);
    }

    @Test
    public void aspectRatioImageViewFitsHeightToWidth() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "heightToWidth").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // A 200 by 100 drawable with an exact width of 300 gives height 300 * 100 / 200 = 150,
        // inside the 1000 at-most bound.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // With a ratio, an ancestor id that the hierarchy lacks leaves the spec size in place.
        attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "heightToWidth")
                .addAttribute(R.attr.parentViewId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(drawable);
        // Attaching the view gives the ancestor lookup a real hierarchy to search, one that holds
        // no recycler.
        activity.setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(150, view.getMeasuredHeight());
    }

    /**
     * Every row opts in to a divider, so the offsets checked below depend only on where the row
     * sits.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerSelectable {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean isDividerVisible() {
            return true;
        }
    }

    private static RecyclerView.Adapter<Holder> adapter(int count) {
        return new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                // Rows are 40 px tall, so all three fit in the 800 px list and exist as children
                // after layout.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                return new Holder(row);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return count;
            }
        };
    }

    @Test
    public void dividerDecorationOffsetsADecoratedFirstContentRow() {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter(3));
        // The decoration is never added to the list; getItemOffsets is called directly with a null
        // state.
        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, LinearLayout.VERTICAL);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The divider height comes from the theme's listDivider drawable, so the expected
        // rectangles follow whatever the theme supplies.
        int divider = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider}).getDrawable(0).getIntrinsicHeight();
        Rect first = new Rect();
        decoration.getItemOffsets(first, list.getChildAt(1), list, null);
        // Child 1 expects a top of divider plus twice the padding and nothing else; with a 2 px
        // divider and 16 px padding that is top 34.
        assertEquals(new Rect(0, divider + 2 * padding, 0, 0), first);
        Rect last = new Rect();
        decoration.getItemOffsets(last, list.getChildAt(2), list, null);
        // The last child gets divider plus padding on top and padding below, 18 and 16 with the
        // same numbers.
        assertEquals(new Rect(0, divider + padding, 0, padding), last);
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter(2));
        root.addView(list);
        assertNotNull(list.getAdapter());
        // Removing the list from its parent detaches it from the window, after which the adapter
        // is expected to be null.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideAppliesTheConfiguredDecodeFormat() throws Exception {
        // getDecodeFormat is not public; Glide.get builds the shared instance from the app's
        // configuration.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(activity)));
    }
}
