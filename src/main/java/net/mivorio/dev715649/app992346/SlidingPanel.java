/*
 * Extends LinearLayout with a fade animation and an animation duration, both read when it is
 * inflated from XML. The duration comes from the SlidingPanel styleable. It also holds a
 * Parcelable saved-state type that carries a visibility int, and an animation listener that sets
 * the panel to GONE when an animation ends.
 */
package net.mivorio.dev715649.app992346;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private Animation fadeAnimation = null;
    private int animationDuration = 300;
    private boolean animating = false;


    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // If the attribute is absent, the value is 300, the same as the field's initial value.
        animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        a.recycle();

        // The animation is loaded once per panel and kept in a field so it can be reused.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * writeToParcel and the Parcel constructor must keep the same order: the superclass state
     * first, then the visibility int. If the order differs, restore reads the wrong values.
     */
    static class SavedState extends BaseSavedState
    {
        int visibility;

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Android needs a static CREATOR to rebuild this state from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) { return new SavedState(in); }
            @Override
            public SavedState[] newArray(int size) { return new SavedState[size]; }
        };

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }
    }
    /**
     * Setting GONE when the animation ends means the panel stops taking layout space only after it
     * has finished animating, not before.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation anim)
        {
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation anim) {
        }

        @Override
        public final void onAnimationStart(Animation anim) {
        }
    };
}
