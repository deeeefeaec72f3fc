/*
 * ViewGroup that stacks content, a sleeve and two footer texts, and moves the sleeve only by
 * vertical translation. openFraction runs from 0 to 1, and the sleeve sits (height − peek) × (1 −
 * openFraction) below the top. maximize and minimize animate that fraction over 300 ms, and a tap
 * in the peek strip maximizes. Footers are laid out at the bottom and shifted by the same offset.
 */
package com.obrito.plugin.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrito.plugin.SleeveWrapper;

/**
 * Holds the screen content (first child) and a sleeve (second child) that sits over it. The sleeve
 * is wrapped in a SleeveWrapper when inflated. Minimized, only its top PEEK_DP show at the bottom, and a tap there
 * maximizes it. Maximized, it covers the layout, and a footer bar along its bottom edge holds the
 * left (back) and right (timer) texts. Hidden, only the content shows.
 */
public class SleevedLayout extends ViewGroup {

    /**
     * The content is shrunk by this same height, so the minimized sleeve sits below the content
     * rather than over it.
     */
    private static final int PEEK_DP = 96;
    private static final int FOOTER_DP = 48;
    private static final long ANIMATION_MS = 300;

    /**
     * Pixel sizes, converted from dp once at construction: 192 and 96 px at density 2.
     */
    private final int peekHeight;
    private final int footerHeight;
    private final TextView leftFooter;
    private final TextView rightFooter;

    /**
     * The target state, set when an animation starts rather than when it ends.
     */
    private boolean maximized = false;
    private boolean hidden = false;
    private boolean touchControlsDisabled = false;
    /** 0 = minimized, 1 = maximized. */
    private float openFraction = 0f;
    /**
     * Non-null only while an animation runs; isTransitioning reports this.
     */
    private ValueAnimator animator = null;
    /**
     * Set by a DOWN inside the peek strip; the UP counts as a tap only if this is set.
     */
    private boolean tapStarted = false;

    private View content = null;
    private View sleeve = null;

    private Runnable leftFooterCb = null;
    private Runnable onMaximizeCb = null;
    private Runnable scrollToTopRunnable = null;

    public SleevedLayout(Context context) {
        this(context, null);
    }

    public SleevedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        peekHeight = (int) (PEEK_DP * density);
        footerHeight = (int) (FOOTER_DP * density);

        leftFooter = makeFooter(context, Gravity.CENTER_VERTICAL | Gravity.START);
        leftFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Footer taps are dropped while touch controls are disabled.
                if (!touchControlsDisabled && leftFooterCb != null) {
                    leftFooterCb.run();
                }
            }
        });
        rightFooter = makeFooter(context, Gravity.CENTER_VERTICAL | Gravity.END);
    }

    private TextView makeFooter(Context context, int gravity) {
        TextView footer = new TextView(context);
        footer.setGravity(gravity);
        footer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        footer.setTextColor(Color.BLACK);
        // Side padding is a third of the footer height: 32 px at density 2.
        int pad = footerHeight / 3;
        footer.setPadding(pad, 0, pad, 0);
        return footer;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = getChildCount() > 0 ? getChildAt(0) : null;
        if (getChildCount() > 1) {
            View card = getChildAt(1);
            // The second child is replaced at the same index by a SleeveWrapper that holds it, so
            // the sleeve draws after the content.
            removeViewAt(1);
            SleeveWrapper wrapper = new SleeveWrapper(getContext());
            wrapper.topInset = footerHeight;
            wrapper.addView(card);
            sleeve = wrapper;
            addView(wrapper, 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // The footers are added last, so they draw above the sleeve.
        addView(leftFooter, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(rightFooter, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        applyState();
    }

    private View getContent() {
        return content;
    }

    private View getSleeve() {
        return sleeve;
    }

    // ---- state ----

    public boolean isMaximized() {
        return maximized;
    }

    public boolean isTransitioning() {
        return animator != null;
    }

    public void maximize() {
        // Ignored while hidden, because the sleeve is GONE then; minimize has no such guard.
        if (hidden) {
            return;
        }
        moveTo(true);
    }

    public void minimize() {
        moveTo(false);
    }

    /**
     * Puts the sleeve back to minimized at once, without animation or callbacks.
     */
    public void restore() {
        // cancelAnimation clears animator first, so the cancelled run's end listener does nothing
        // and no callback fires.
        cancelAnimation();
        maximized = false;
        openFraction = 0f;
        applyTranslation();
    }

    public void setSleeveIsHidden(boolean hidden) {
        if (this.hidden == hidden) {
            return;
        }
        this.hidden = hidden;
        if (hidden) {
            // Hiding resets to minimized, so showing the sleeve again starts from the peek
            // position.
            restore();
        }
        applyState();
        // The content height depends on hidden, so the layout is measured again.
        requestLayout();
    }

    public void setTouchControlsAreDisabled(boolean disabled) {
        // Blocks the peek tap and the left footer; calls to maximize and minimize still work.
        touchControlsDisabled = disabled;
    }

    private void moveTo(final boolean open) {
        // Returns only when already at the target with nothing running; a call made during an
        // animation restarts from the current fraction.
        if (maximized == open && animator == null) {
            return;
        }
        cancelAnimation();
        maximized = open;
        // Starts from the current fraction: minimizing when half open animates from 0.5 to 0,
        // still over the full 300 ms.
        final ValueAnimator anim = ValueAnimator.ofFloat(openFraction, open ? 1f : 0f);
        anim.setDuration(ANIMATION_MS);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                openFraction = (Float) animation.getAnimatedValue();
                applyTranslation();
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                // ValueAnimator.cancel also calls onAnimationEnd, so this flag stops the end
                // handler.
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A superseded run, one no longer held in animator, also skips the end work.
                if (cancelled || animator != anim) {
                    return;
                }
                animator = null;
                // Snaps to the exact end value in case the last frame stopped short.
                openFraction = open ? 1f : 0f;
                applyTranslation();
                // Runs after both opening and closing; onMaximizeCb runs only after opening.
                if (scrollToTopRunnable != null) {
                    scrollToTopRunnable.run();
                }
                if (open && onMaximizeCb != null) {
                    onMaximizeCb.run();
                }
            }
        });
        animator = anim;
        anim.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            ValueAnimator running = animator;
            // Cleared before cancel so the end listener that cancel triggers sees animator !=
            // anim.
            animator = null;
            running.cancel();
        }
    }

    private void applyState() {
        // Hidden hides the sleeve and both footers; a footer also hides when its own flag is off.
        int visibility = hidden ? GONE : VISIBLE;
        View sleeve = getSleeve();
        if (sleeve != null) {
            sleeve.setVisibility(visibility);
        }
        leftFooter.setVisibility(hidden || !leftFooterVisible ? GONE : VISIBLE);
        rightFooter.setVisibility(hidden || !rightFooterVisible ? GONE : VISIBLE);
    }

    private void applyTranslation() {
        // With height 1600 px and peek 192 px, fraction 0 gives 1408, so only the top 192 px of
        // the sleeve show; 0.5 gives 704 and 1 gives 0. Before layout the height is 0, and the
        // negative result is clamped.
        float offset = (getHeight() - peekHeight) * (1f - openFraction);
        if (offset < 0) {
            offset = 0;
        }
        View sleeve = getSleeve();
        if (sleeve != null) {
            sleeve.setTranslationY(offset);
        }
        // The footers ride with the sleeve, so when minimized they are pushed past the bottom edge
        // and show only as it opens.
        leftFooter.setTranslationY(offset);
        rightFooter.setTranslationY(offset);
    }

    // ---- footers and callbacks ----

    private boolean leftFooterVisible = true;
    private boolean rightFooterVisible = true;

    public void setLeftFooterIsVisible(boolean visible) {
        leftFooterVisible = visible;
        applyState();
    }

    public void setLeftFooterText(String text) {
        leftFooter.setText(text);
    }

    public void setLeftFooterTextColor(int color) {
        leftFooter.setTextColor(color);
    }

    public void setLeftFooterOnCb(Runnable callback) {
        leftFooterCb = callback;
    }

    public void setRightFooterIsVisible(boolean visible) {
        rightFooterVisible = visible;
        applyState();
    }

    public void setRightFooterText(String text) {
        rightFooter.setText(text);
    }

    public void setRightFooterTextColor(int color) {
        rightFooter.setTextColor(color);
    }

    public void setOnMaximizeCb(Runnable callback) {
        onMaximizeCb = callback;
    }

    public void setScrollToTopRunnable(Runnable runnable) {
        scrollToTopRunnable = runnable;
    }

    // ---- touch: a tap on the minimized sleeve maximizes it ----

    private boolean isOnMinimizedSleeve(MotionEvent ev) {
        // True only for a touch at or below height − peek (1408 px in the example) while the
        // sleeve exists, is shown, fully minimized and not animating, and touch is enabled.
        return !hidden && !maximized && animator == null && !touchControlsDisabled
                && getSleeve() != null && ev.getY() >= getHeight() - peekHeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claims the gesture at DOWN, so views inside the peek strip never receive it and the tap
        // goes to onTouchEvent.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnMinimizedSleeve(ev)) {
            tapStarted = true;
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tapStarted = isOnMinimizedSleeve(ev);
                return tapStarted;
            case MotionEvent.ACTION_UP:
                // Rechecked at UP, so a finger that left the strip, or a state change mid-gesture,
                // does not maximize.
                if (tapStarted && isOnMinimizedSleeve(ev)) {
                    tapStarted = false;
                    maximize();
                    return true;
                }
                tapStarted = false;
                return false;
            case MotionEvent.ACTION_CANCEL:
                tapStarted = false;
                return false;
            default:
                return tapStarted;
        }
    }

    // ---- measure and layout ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes whatever their mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        View content = getContent();
        if (content != null && content.getVisibility() != GONE) {
            // The content leaves the peek strip free unless hidden or sleeveless: 1600 − 192 =
            // 1408 px.
            int contentHeight = hidden || getSleeve() == null ? height : Math.max(0, height - peekHeight);
            content.measure(
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0,
                            content.getLayoutParams().width),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY), 0,
                            content.getLayoutParams().height));
        }
        View sleeve = getSleeve();
        if (sleeve != null && sleeve.getVisibility() != GONE) {
            // The sleeve is always measured full size; only its translation positions it.
            sleeve.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        // Each footer gets at most half the width and exactly the footer height.
        int footerWidthSpec = MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.AT_MOST);
        int footerHeightSpec = MeasureSpec.makeMeasureSpec(footerHeight, MeasureSpec.EXACTLY);
        leftFooter.measure(footerWidthSpec, footerHeightSpec);
        rightFooter.measure(footerWidthSpec, footerHeightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        View content = getContent();
        if (content != null && content.getVisibility() != GONE) {
            // The content follows its horizontal gravity and margins; its top is always 0.
            int childLeft = resolveChildLeft((LayoutParams) content.getLayoutParams(), 0, width,
                    content.getMeasuredWidth());
            content.layout(childLeft, 0, childLeft + content.getMeasuredWidth(), content.getMeasuredHeight());
        }
        View sleeve = getSleeve();
        if (sleeve != null && sleeve.getVisibility() != GONE) {
            sleeve.layout(0, 0, width, height);
        }
        // The footers are placed at the bottom edge, then shifted by the sleeve offset.
        int footerTop = height - footerHeight;
        leftFooter.layout(0, footerTop, leftFooter.getMeasuredWidth(), height);
        rightFooter.layout(width - rightFooter.getMeasuredWidth(), footerTop, width, height);
        // Reapplied because the offset depends on the new height.
        applyTranslation();
    }

    /**
     * Left edge of a child in a parent span, from the child's horizontal gravity and margins.
     */
    public static int resolveChildLeft(LayoutParams lp, int parentLeft, int parentWidth, int childWidth) {
        // With LTR, getAbsoluteGravity turns START and END into LEFT and RIGHT; the vertical bits
        // are masked off.
        int horizontal = Gravity.getAbsoluteGravity(lp.gravity, LAYOUT_DIRECTION_LTR)
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        switch (horizontal) {
            case Gravity.CENTER_HORIZONTAL:
                // Centres the child, then shifts it by leftMargin − rightMargin: parent 1080,
                // child 800 and no margins give 140.
                return parentLeft + (parentWidth - childWidth) / 2 + lp.leftMargin - lp.rightMargin;
            case Gravity.RIGHT:
                return parentLeft + parentWidth - childWidth - lp.rightMargin;
            default:
                return parentLeft + lp.leftMargin;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only this class's params are accepted; others are converted through
        // generateLayoutParams.
        return p instanceof LayoutParams;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Margins plus android:layout_gravity (horizontal part used).
     */
    public static class LayoutParams extends MarginLayoutParams {

        /**
         * A single attribute, so index 0 of the TypedArray is layout_gravity.
         */
        private static final int[] ATTRS = { android.R.attr.layout_gravity };

        public int gravity = Gravity.NO_GRAVITY;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
            gravity = a.getInt(0, Gravity.NO_GRAVITY);
            a.recycle();
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            // Gravity is copied only from params of this type, and margins from any
            // MarginLayoutParams.
            if (source instanceof LayoutParams) {
                gravity = ((LayoutParams) source).gravity;
            }
            if (source instanceof MarginLayoutParams) {
                MarginLayoutParams margins = (MarginLayoutParams) source;
                setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
            }
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
