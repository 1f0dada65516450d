/*
 * Draws a divider drawable at the leading edge of chosen RecyclerView children in a vertical or
 * horizontal list. shouldDecorate picks the children: a view holder that implements
 * DividerSelectable decides for itself, and every other holder falls back to selectsByDefault.
 * getItemOffsets reserves space for the divider plus padding, and onDraw paints the line. Both
 * apply the same rule, so they agree on which children get a line: a child is decorated only if it
 * is past position 0 and shouldDecorate accepts it. The drawable comes from the theme's
 * listDivider attribute, and the padding comes from a dimension resource.
 */
package net.mivorio.dev715649.app992346;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    private boolean selectsByDefault;
    private boolean hasLeadingDivider;
    private int materialPadding;
    private int dividerOffset;

    /**
     * The orientation is checked after the theme attributes are read and recycled, so a bad value
     * still throws but leaks no TypedArray. dividerOffset starts equal to materialPadding.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.listDivider
        });
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        this.hasLeadingDivider = true;
        materialPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        dividerOffset = materialPadding;
    }

    /**
     * The holder's own answer always wins over the default flag, so the decision can be made for
     * each item.
     */
    private boolean shouldDecorate(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerSelectable) {
            return ((DividerSelectable) holder).isDividerVisible();
        }
        return selectsByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        int leadingOffset, trailingOffset;
        // The first content item is position 1 when hasLeadingDivider is set, otherwise position
        // 0, and it gets dividerOffset before it. The last adapter item gets dividerOffset after
        // it. With two items and hasLeadingDivider set, position 1 takes this first branch, so it
        // gets no trailing offset.
        if (position == (hasLeadingDivider ? 1 : 0)) {
            leadingOffset = dividerOffset;
            trailingOffset = 0;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            leadingOffset = 0;
            trailingOffset = dividerOffset;
        } else {
            leadingOffset = 0;
            trailingOffset = 0;
        }
        // For example, with a divider 2px tall and materialPadding of 16, a decorated item at
        // position 1 gets a top offset of 2 + 16 + 16 = 34 and a bottom offset of 0.
        if (position > 0 && shouldDecorate(view, parent)) {
            leadingOffset += materialPadding;
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + leadingOffset, 0, trailingOffset);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + leadingOffset, 0, trailingOffset, 0);
            }
        } else {
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, leadingOffset, 0, trailingOffset);
            } else {
                outRect.set(leadingOffset, 0, trailingOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayout.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // Like getItemOffsets, every decorated child but the one at position 0 gets a line.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDecorate(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the int cast rounds the translation to the nearest pixel,
                    // so 3.6 becomes 4. This keeps the line moving with a child while it animates.
                    final int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    final int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDecorate(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    final int right = left + dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * A view holder implements this to turn its own divider on or off, whatever the decoration's
     * default is.
     */
    public interface DividerSelectable {
        boolean isDividerVisible();
    }
}
