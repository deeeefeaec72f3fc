/*
 * A ViewGroup that holds at most one child, which must use SleevedLayout.LayoutParams. It measures
 * itself to the full size it is offered. It then measures the child with that size, less topInset
 * in height. The child is laid out at the top, with its horizontal position set by SleevedLayout.
 * Drawing fills the whole area with the child's solid background color, draws the child, then
 * draws a thin black line across the top. Visibility is mirrored between wrapper and child, and
 * scrolling always resets the child to the origin.
 */
package com.obrito.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obrito.plugin.widget.SleevedLayout;

public class SleeveWrapper extends ViewGroup {

    /**
     * This many pixels of height are withheld from the child in onMeasure. Set it before a measure
     * pass for it to take effect.
     */
    public int topInset = 0;

    public SleeveWrapper(Context context) {
        super(context);
        // A clickable view consumes touches that reach its onTouchEvent, so touches the child does
        // not handle stop here.
        setClickable(true);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // With no child, nothing is drawn, not even the top line.
        if(getChildCount() < 1)
            return;

        Drawable childBackground = getChildAt(0).getBackground();
        // Only a ColorDrawable background is copied across the whole canvas. This also covers the
        // area the child does not fill. Other drawable types leave that area undrawn.
        if (childBackground instanceof ColorDrawable)
            canvas.drawColor(((ColorDrawable)childBackground).getColor());
        super.dispatchDraw(canvas);
        // The line is drawn after the child, so it sits on top. A new Paint is allocated on every
        // draw.
        Paint mVerticalBarPaint = new Paint();
        mVerticalBarPaint.setColor(Color.BLACK);
        mVerticalBarPaint.setStrokeWidth(1f);
        mVerticalBarPaint.setAntiAlias(true);
        canvas.drawLine(0, 0, getMeasuredWidth(), 0, mVerticalBarPaint);
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        // Any attempt to add a second child throws, which keeps getChildAt(0) the only child the
        // other methods need.
        if (getChildCount() >= 1) {
            throw new IllegalStateException("Can not addElement anymore children to SleeveWrapper");
        }
        super.addView(child, index, params);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams lp) {
        // When this returns false, ViewGroup.addView converts the params through
        // generateLayoutParams(LayoutParams). That keeps the casts in onLayout and onMeasure
        // valid.
        return lp instanceof SleevedLayout.LayoutParams;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int childCount = getChildCount();
        if(childCount < 1)
            return;
        final int width = right - left;
        int childLeft;
        int childTop;

        final View child = getChildAt(0);

        // A GONE child keeps its previous bounds and is not laid out again.
        if (child.getVisibility() == GONE) {
            return;
        }

        final int childWidth = child.getMeasuredWidth();
        final int childHeight = child.getMeasuredHeight();

        final SleevedLayout.LayoutParams lp = (SleevedLayout.LayoutParams) child.getLayoutParams();

        // The horizontal position is resolved by SleevedLayout over the wrapper's full width.
        // Vertically the child always starts at 0.
        childLeft = SleevedLayout.resolveChildLeft(lp, 0,
                width, childWidth);

        childTop = 0 ;

        // A negative measured height is clamped to 0.
        child.layout(childLeft, childTop,
                childLeft + childWidth, childTop + (childHeight < 0 ? 0 : childHeight));
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new SleevedLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new SleevedLayout.LayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // A child added without params fills the wrapper.
        return new SleevedLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public int getVisibility() {

        if(getChildCount() < 1)
            return super.getVisibility();


        // Reports the child's visibility and updates the wrapper's own flag to match. A child
        // hidden directly therefore hides the wrapper the next time this is queried.
        final int visibility = getChildAt(0).getVisibility();
        if(super.getVisibility() != visibility)
            super.setVisibility(visibility);

        return visibility;
    }

    @Override
    public void setVisibility(int visibility) {
        // The child is updated first, so the next getVisibility returns the same value.
        if(getChildCount() >= 1)
            getChildAt(0).setVisibility(visibility);

        super.setVisibility(visibility);
    }

    @Override
    public void scrollTo(int x, int y) {
        if(getChildCount() < 1)
            return;
        // Every scroll request puts the child back at 0,0 and ignores x and y. The wrapper itself
        // never scrolls.
        getChildAt(0).scrollTo(0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec mode is ignored: the wrapper always takes the spec's size, even under
        // WRAP_CONTENT.
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        if(widthSize < 0)
            widthSize = 0;

        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        if(heightSize < 0)
            heightSize = 0;

        setMeasuredDimension(widthSize, heightSize);

        if(getChildCount() < 1)
            return;

        widthSize = widthSize < 0 ? 0 : widthSize;
        // For example, a height of 800 with topInset 100 offers the child 700. The result is
        // clamped at 0.
        heightSize = heightSize - topInset;
        heightSize = heightSize < 0 ? 0 : heightSize;

        final View child = getChildAt(0);
        final SleevedLayout.LayoutParams lp = (SleevedLayout.LayoutParams) child.getLayoutParams();
        final int childWidthSpec = resolveWidthSpec(lp, widthSize);
        final int childHeightSpec = resolveHeightSpec(lp, heightSize);
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Despite its name, parentWidthSpec is used as a plain pixel size. A fixed width gives EXACTLY
     * at that width. MATCH_PARENT and any other negative value give EXACTLY at the available size.
     * WRAP_CONTENT gives AT_MOST. For example, WRAP_CONTENT with 720 available yields AT_MOST 720.
     */
    static int resolveWidthSpec(LayoutParams lp, int parentWidthSpec) {
        int spec;

        final int childWidth = lp.width;
        int childWidthSize = parentWidthSpec;

        if (childWidth >= 0) {
            childWidthSize = childWidth;
            spec = View.MeasureSpec.EXACTLY;
        } else if (childWidth == LayoutParams.MATCH_PARENT) {
            spec = View.MeasureSpec.EXACTLY;
        } else if (childWidth == LayoutParams.WRAP_CONTENT) {
            spec = View.MeasureSpec.AT_MOST;
        } else {
            spec = View.MeasureSpec.EXACTLY;
        }

        return View.MeasureSpec.makeMeasureSpec(childWidthSize, spec);
    }

    /**
     * Uses the same rules as resolveWidthSpec, applied to height. The size passed in from
     * onMeasure is already reduced by topInset.
     */
    static int resolveHeightSpec(LayoutParams lp, int parentHeightSpec) {
        int spec;

        final int childHeight = lp.height;
        int childHeightSize = parentHeightSpec;

        if (childHeight >= 0) {
            childHeightSize = childHeight;
            spec = View.MeasureSpec.EXACTLY;
        } else if (childHeight == LayoutParams.MATCH_PARENT) {
            spec = View.MeasureSpec.EXACTLY;
        } else if (childHeight == LayoutParams.WRAP_CONTENT) {
            spec = View.MeasureSpec.AT_MOST;
        } else {
            spec = View.MeasureSpec.EXACTLY;
        }

        return View.MeasureSpec.makeMeasureSpec(childHeightSize, spec);
    }
}
