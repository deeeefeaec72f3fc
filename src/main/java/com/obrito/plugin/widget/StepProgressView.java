/*
 * Draws a horizontal step indicator with one column per step name. Each column has a centred label
 * on top, a filled circle below it and lines joining it to its neighbours, coloured by whether the
 * step is at or before the current one. setStepNames measures the labels once to fix every
 * column's size, and onMeasure sizes the view from those numbers. onDraw translates the canvas
 * column by column and passes each column's states to drawStep and drawLines. The name list is
 * guarded by its own lock because setCurrentStep, onMeasure and onDraw all read it.
 */
package com.obrito.plugin.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.obrito.plugin.ColorShades;
import com.obrito.plugin.PluginConfig;

import java.util.ArrayList;
import java.util.List;

public class StepProgressView extends View {

    /**
     * Drawing state for each part of a column; HIDDEN is only assigned to the outer lines of the
     * first and last columns, which drawLines then skips.
     */
    enum StepState {
        INACTIVE,
        ACTIVE,
        HIDDEN
    }

    /**
     * Guarded by synchronizing on itself; updateLayout replaces its contents and the other readers
     * take the same lock.
     */
    private final List<String> stepNames = new ArrayList<>();

    private int activeColor, inactiveColor;
    private Paint activeLinePaint, inactiveLinePaint, activeTextPaint, inactiveTextPaint;

    private Rect textBounds;
    /**
     * currentStep is compared against zero-based column indices in onDraw; padding is whole
     * pixels, rounded up from 8dp.
     */
    private int currentStep, padding, maxLabelWidth;
    private float textBaseline, halfLabelWidth;
    /**
     * Column geometry set by updateLayout: centerX is the circle's x within a column and
     * lineLength the span from a column edge to the circle's edge.
     */
    private float centerX, circleTop, stepWidth, lineLength;
    private float totalHeight, radius, gap;

    public StepProgressView(Context context) {
        super(context);
        init();
    }

    public StepProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StepProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        textBounds = new Rect();
        currentStep = 0;
        activeColor = Color.BLACK;
        inactiveColor = Color.LTGRAY;

        DisplayMetrics metrics = ColorShades.getDisplayMetrics();
        padding = (int) Math.ceil(ColorShades.dpToPx(metrics, 8.0f));
        radius = ColorShades.dpToPx(metrics, 5.0f);
        gap = ColorShades.dpToPx(metrics, 2.0f);
        float lineWidth = ColorShades.dpToPx(metrics, 2.5f);
        float textSize = ColorShades.dpToPx(metrics, 14.0f);

        // Paints start with the default colours; onDraw re-applies the current colours on every
        // draw, so later setColors calls take effect without rebuilding them.
        activeLinePaint = createActivePaint();
        activeLinePaint.setStrokeWidth(lineWidth);

        inactiveLinePaint = createInactivePaint();
        inactiveLinePaint.setStrokeWidth(lineWidth);

        activeTextPaint = createActivePaint();
        activeTextPaint.setTextSize(textSize);

        inactiveTextPaint = createInactivePaint();
        inactiveTextPaint.setTextSize(textSize);
    }

    private Paint createActivePaint() {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setColor(activeColor);
        p.setTextAlign(Paint.Align.LEFT);
        p.setAntiAlias(false);
        p.setStrokeWidth(0);
        return p;
    }

    private Paint createInactivePaint() {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setColor(inactiveColor);
        p.setTextAlign(Paint.Align.LEFT);
        p.setAntiAlias(false);
        p.setStrokeWidth(0);
        return p;
    }

    /**
     * Ignores any step whose value minus one is at or past the number of names, e.g. 4 with three
     * names; otherwise stores the value unchanged. Nothing is invalidated, so the change shows on
     * the next draw.
     */
    public void setCurrentStep(int step) {
        synchronized (stepNames) {
            int index = step - 1;

            if (index >= stepNames.size()) {
                return;
            }

            currentStep = step;
        }
    }

    /**
     * Column sizes are recomputed first because both onMeasure and onDraw read them.
     */
    public void setStepNames(List<String> names) {
        updateLayout(names);
        requestLayout();
        invalidate();
    }

    public void setColors(final int activeColor, final int inactiveColor) {
        // Posted to the view's thread; onDraw copies these fields into the paints.
        this.post(new Runnable() {
            @Override
            public void run() {
                StepProgressView.this.activeColor = activeColor;
                StepProgressView.this.inactiveColor = inactiveColor;

                invalidate();
            }
        });
    }

    /**
     * Every column gets the width of the widest label plus padding on each side, so all columns
     * are equal. Also resets currentStep to zero.
     */
    private void updateLayout(List<String> names) {
        maxLabelWidth = 0;
        circleTop = 0;
        currentStep = 0;

        Rect bounds = new Rect();
        Paint.FontMetrics metrics = activeTextPaint.getFontMetrics();
        // FontMetrics.top is negative, so negating it places the tallest glyph's top at y = 0.
        textBaseline = -metrics.top;

        // Widths are measured from a private copy so the lock is held only while the list contents
        // are swapped.
        List<String> cloneList = new ArrayList<>(names);

        synchronized (stepNames) {
            stepNames.clear();
            stepNames.addAll(cloneList);
        }

        for (String name : cloneList) {
            activeTextPaint.getTextBounds(name, 0, name.length(), bounds);
            maxLabelWidth = Math.max(bounds.width(), maxLabelWidth);
        }

        halfLabelWidth = maxLabelWidth / 2;
        // Circles start below the lowest descender; the total height adds the gap and one circle
        // diameter.
        circleTop = textBaseline + metrics.bottom;

        stepWidth = padding + padding + maxLabelWidth;
        totalHeight = circleTop + gap + radius + radius;

        centerX = stepWidth / 2;
        // Example: stepWidth 76 and radius 5 give centerX 38 and lineLength 33, so a line runs
        // from the column edge to the circle's edge.
        lineLength = centerX - radius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int totalSteps;

        synchronized (stepNames) {
            totalSteps = stepNames.size();
        }

        int sizeX = ColorShades.getSpecSize(widthMeasureSpec), sizeY = ColorShades.getSpecSize(heightMeasureSpec);
        int modeX = MeasureSpec.getMode(widthMeasureSpec), modeY = MeasureSpec.getMode(heightMeasureSpec);

        // Fewer than two steps, or a zero offered size, collapses the view; onDraw also draws
        // nothing for fewer than two steps.
        if (sizeX == 0 || sizeY == 0 || totalSteps < 2) {
            setMeasuredDimension(0, 0);
            return;
        }

        int minWidth = (int) Math.ceil(stepWidth * totalSteps);
        int minHeight = (int) Math.ceil(totalHeight);

        // Takes the offered size when the mode is EXACTLY or it is smaller than needed, else the
        // content size. Example: stepWidth 76 and 3 steps need 228, so AT_MOST 200 gives 200 and
        // AT_MOST 300 gives 228.
        int resultX = (modeX == MeasureSpec.EXACTLY || minWidth > sizeX) ? sizeX : minWidth;
        int resultY = (modeY == MeasureSpec.EXACTLY || minHeight > sizeY) ? sizeY : minHeight;

        setMeasuredDimension(resultX, resultY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int totalSteps;

        synchronized (stepNames) {
            totalSteps = stepNames.size();

            if (totalSteps < 2) {
                return;
            }

            activeLinePaint.setColor(activeColor);
            activeTextPaint.setColor(activeColor);

            inactiveLinePaint.setColor(inactiveColor);
            inactiveTextPaint.setColor(inactiveColor);

            int lastStep = totalSteps - 1;

            for (int index = 0; index < totalSteps; index++) {
                String name = stepNames.get(index);
                // With currentStep 1 and three steps: circles 0 and 1 are active, only label 1 is
                // active, and column 1's left line is active but its right line inactive, so the
                // coloured line ends at the current circle.
                StepState circleState = index <= currentStep ? StepState.ACTIVE : StepState.INACTIVE;
                StepState textState = index == currentStep ? StepState.ACTIVE : StepState.INACTIVE;
                StepState leftLineState = index <= currentStep ? StepState.ACTIVE : StepState.INACTIVE;
                StepState rightLineState = index < currentStep ? StepState.ACTIVE : StepState.INACTIVE;

                if (index == 0) {
                    leftLineState = StepState.HIDDEN;
                }

                if (index == lastStep) {
                    rightLineState = StepState.HIDDEN;
                }

                canvas.save();
                // Moves the origin to this column so drawStep and drawLines work in column-local
                // coordinates; restore undoes it.
                canvas.translate(index * stepWidth, 0);
                drawStep(canvas, name, circleState, textState, leftLineState, rightLineState);
                canvas.restore();
            }
        }
    }

    private void drawStep(Canvas canvas, String name, StepState circleState, StepState textState, StepState leftLineState, StepState rightLineState) {
        // Measured with the active paint for either state; both text paints share the same size
        // and alignment.
        activeTextPaint.getTextBounds(name, 0, name.length(), textBounds);

        float centerX = 0 + this.centerX;
        // Subtracting textBounds.left removes the glyphs' side bearing, so the visible ink is
        // centred on the circle.
        float left = centerX - (textBounds.width() / 2) - textBounds.left;
        float top = 0 + textBaseline;

        if (textState == StepState.ACTIVE) {
            canvas.drawText(name, left, top, activeTextPaint);
        } else {
            canvas.drawText(name, left, top, inactiveTextPaint);
        }

        top = 0 + circleTop;
        float centerY = top + gap + radius;

        if (circleState == StepState.ACTIVE) {
            // The text paints use FILL_AND_STROKE, so the circle comes out filled.
            canvas.drawCircle(centerX, centerY, radius, activeTextPaint);
        } else {
            canvas.drawCircle(centerX, centerY, radius, inactiveTextPaint);
        }

        drawLines(canvas, leftLineState, rightLineState, centerY);
    }

    private void drawLines(Canvas canvas, StepState leftLineState, StepState rightLineState, float centerY) {
        float left = 0;
        float right = left + lineLength;

        // HIDDEN matches no case, so nothing is drawn for it.
        switch (leftLineState) {
            case ACTIVE: {
                canvas.drawLine(left, centerY, right, centerY, activeLinePaint);
                break;
            }

            case INACTIVE: {
                canvas.drawLine(left, centerY, right, centerY, inactiveLinePaint);
                break;
            }
        }

        // The right line starts one diameter past the left line's end, at the circle's right edge,
        // and ends at the column's right edge (43 to 76 in the earlier example), meeting the next
        // column's left line.
        left = 0 + right + radius + radius;
        right = left + lineLength;

        switch (rightLineState) {
            case ACTIVE: {
                canvas.drawLine(left, centerY, right, centerY, activeLinePaint);
                break;
            }

            case INACTIVE: {
                canvas.drawLine(left, centerY, right, centerY, inactiveLinePaint);
                break;
            }
        }
    }

    /**
     * Reads each colour from the plugin configuration by two keys with a fallback, colours the
     * step view and sets the bar's background.
     */
    public static void applyTheme(StepProgressView stepProgressView, View bar) {
        PluginConfig config = PluginConfig.getInstance();

        stepProgressView.setColors(
                config.getColor("apply_nav_font_color_prim", "nav_font_Color_prim", Color.BLACK),
                config.getColor("apply_nav_font_color_sec", "nav_font_Color_sec", Color.LTGRAY));

        bar.setBackgroundColor(config.getColor("apply_nav_bg_color", "nav_font_Color_bg", Color.GRAY));
    }
}
