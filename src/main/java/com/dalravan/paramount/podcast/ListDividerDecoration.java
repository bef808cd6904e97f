/*
 * Draws the theme's list divider next to each visible child of a RecyclerView and sets the space
 * around every item. The constructor reads android:listDivider from the context's theme and
 * validates the orientation. From that orientation, onDraw gives a vertical list a horizontal line
 * under each child and a horizontal list a vertical line to each child's right. getItemOffsets
 * insets items by the same amount in either orientation.
 */
package com.dalravan.paramount.podcast;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * This is the attribute set passed to obtainStyledAttributes, so index 0 of the returned
     * TypedArray is listDivider.
     */
    private static final int[] themeAttrs = new int[] {
        android.R.attr.listDivider
    };

    private Drawable divider;
    private int orientation;

    public ListDividerDecoration(Context context, int orientation) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(themeAttrs);
        divider = styledAttributes.getDrawable(0);
        // The TypedArray has to be recycled once the drawable has been read, and the drawable
        // stays in the field.
        styledAttributes.recycle();
        setOrientation(orientation);
    }

    /**
     * Sets the orientation for this divider. This should be called if
     * {@link RecyclerView.LayoutManager} changes orientation.
     *
     * @param orientation {@link LinearLayoutManager#HORIZONTAL} or {@link LinearLayoutManager#VERTICAL}
     */
    public void setOrientation(int orientation) {
        // Rejects anything other than the two LinearLayoutManager constants, so onDraw only ever
        // sees one of them.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    /**
     * Fills the parent's height inside its padding with a strip as wide as the divider, placed
     * just past each child's right margin. A child whose right edge is 300, with margin 8 and a
     * divider 2 wide, gets a strip from x 308 to 310.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        // Only attached children are drawn, so items scrolled out of view get no divider.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            c.drawColor(Color.TRANSPARENT);
            divider.draw(c);
        }
    }

    /**
     * Spans the parent's width inside its padding, just below each child's bottom margin. A bottom
     * of 500 with margin 4 and a divider 1 high fills y 504 to 505.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            c.drawColor(Color.TRANSPARENT);
            divider.draw(c);
        }
    }

    /**
     * RecyclerView's default state-taking onDraw calls this overload, which paints beneath the
     * item views.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }

    /**
     * RecyclerView's default getItemOffsets calls this overload. The values are pixels, so
     * neighbouring items sit 16 pixels apart, and both branches set the same insets.
     */
    @Override
    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(8, 8, 8, 8);
        } else {
            outRect.set(8, 8, 8, 8);
        }
    }
}
