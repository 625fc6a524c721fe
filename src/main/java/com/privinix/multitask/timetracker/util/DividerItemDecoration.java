/*
 * Reads the theme's listDivider drawable once, reserves its intrinsic height (vertical) or width
 * (horizontal) after every row through getItemOffsets, and paints it into that gap in onDraw. Both
 * methods must use the same dimension, or the divider would overlap rows or leave an empty strip.
 */
package com.privinix.multitask.timetracker.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider after each row: below it for a vertical list, to its right for
 * a horizontal one (orientation as in LinearLayoutManager).
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * One drawable shared by every row; onDraw moves its bounds before each draw.
     */
    private final Drawable mDivider;
    private final boolean isVertical;

    public DividerItemDecoration(Context context, int orientation) {
        // Theme attribute lookup; recycle releases the TypedArray while the drawable taken from it
        // stays usable.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
        // Any orientation other than VERTICAL, an unknown value included, is treated as
        // horizontal.
        isVertical = orientation == LinearLayoutManager.VERTICAL;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Only attached children are visited, so only rows on screen get a divider, the last one
        // included.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (isVertical) {
                // Starts past the row's bottom margin: a row ending at y=200 with an 8px margin
                // and a 2px divider gets the strip 208..210.
                int top = child.getBottom() + params.bottomMargin;
                mDivider.setBounds(parent.getPaddingLeft(), top,
                        parent.getWidth() - parent.getPaddingRight(), top + mDivider.getIntrinsicHeight());
            } else {
                int left = child.getRight() + params.rightMargin;
                mDivider.setBounds(left, parent.getPaddingTop(),
                        left + mDivider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isVertical) {
            // Same offset for every row, the last included, matching what onDraw paints.
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }
}
