/*
 * Draws up to four text watermarks, each as a single-line layout, and moves them on a timer.
 * setWms replaces the labels and posts each one's runnable on the view's message queue. Every run
 * toggles the label's visibility, picks a new offset, redraws the view and reposts itself after
 * the visible or hidden delay. A label whose x and y percentages are both nonzero keeps a fixed
 * place; otherwise it jumps to a random place each time it appears. clearLabels stops the
 * reposting loop by removing the callbacks.
 */
package com.ralronia.aegis.core.watermark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

import com.ralronia.aegis.core.util.VdoUtils;

import java.util.Locale;

public class WatermarkView extends View {

    /**
     * Only read back by getWmDimensionDp; the text size of each label comes from its own spec.
     */
    private float dimensionPx = 0;
    private Label[] labels = new Label[4];

    public WatermarkView(Context context) {
        super(context);
    }

    public int getWmDimensionDp() {
        // Adding 0.5 before the int cast rounds to the nearest dp.
        return (int) ((dimensionPx / getResources().getDisplayMetrics().density) + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Label label : labels) {
            if (label != null && label.visible) {
                canvas.save();
                // Each layout draws with its top-left corner at the label's offset.
                canvas.translate(label.offsetX, label.offsetY);
                label.layout.draw(canvas);
                canvas.restore();
            }
        }
    }

    public void setWmDimensionDp(int wmDimensionDp) {
        this.dimensionPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, wmDimensionDp, getResources().getDisplayMetrics());
        VdoUtils.logDebug("VO", "dim px = " + dimensionPx);
        invalidate();
    }

    public void setWms(WatermarkSpec[] specs) {
        VdoUtils.logDebug("VO", "setting wms");
        clearLabels();
        // Specs beyond the fourth are ignored; with fewer specs the remaining slots stay null.
        for (int i = 0; i < labels.length && i < specs.length; i++) {
            labels[i] = new Label(specs[i]);
        }
        for (Label label : labels) {
            if (label != null) {
                label.schedule();
            }
        }
    }


    // random value strictly between lower and upper, or lower + 1 if the range is too narrow
    private static int randomInRange(int lower, int upper) {
        // Example: lower 10 and upper 20 give minDistance 9, so the result lies from 11 to 19.
        // Before layout, a view of width 0 can make upper smaller than lower, and then lower + 1
        // is returned.
        final int MIN_RANGE_WIDTH = 2;
        if (upper - lower < MIN_RANGE_WIDTH) {
            return lower + 1;
        }
        int minDistance = upper - lower - 1;
        return 1 + lower + (int) (Math.random() * minDistance);
    }

    /**
     * A "%" sign is stripped and a negative value counts back from 100, so "-20%" gives 80.
     * Unparsable or null input gives 0, which makes the label use random placement.
     */
    public static int parsePercent(String value) {
        try {
            int percent = Integer.parseInt(value.replace("%", ""));
            if (percent < 0) {
                percent = 100 + percent;
            }
            return percent;
        } catch (Exception e) {
            return 0;
        }
    }

    public void clearLabels() {
        VdoUtils.logDebug("VO", "cleanUp");
        for (Label label : labels) {
            if (label != null) {
                label.cancel();
            }
        }
        // A fresh array drops every old label, so none of them can be drawn again.
        labels = new Label[4];
        invalidate();
    }

    /**
     * Each label is a Runnable that keeps reposting itself on the view until it is cancelled.
     */
    private class Label implements Runnable {

        private int offsetX = 0;
        private int offsetY = 0;
        private boolean visible;
        private int visibleDelayMs;
        private int hiddenDelayMs;

        private final String text;
        private final int color;
        private final int alpha;
        private final int sizeDp;
        private int percentX = 0;
        private int percentY = 0;

        private final float textSizePx;
        private final float textHeight;
        private final float lineWidth;

        private final TextPaint paint = new TextPaint();
        private StaticLayout layout;

        @Override
        public void run() {
            // This local shadows the field; it is the value updatePosition just stored.
            boolean visible = updatePosition();
            invalidate();
            postDelayed(this, visible ? visibleDelayMs : hiddenDelayMs);
        }

        private Label(WatermarkSpec spec) {
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setTextAlign(Paint.Align.LEFT);

            text = spec.text;
            color = spec.color;
            alpha = spec.alpha;
            sizeDp = spec.sizeDp;
            textSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, getResources().getDisplayMetrics());
            VdoUtils.logDebug("VO", sizeDp + " -> " + textSizePx + " px");
            paint.setTextSize(textSizePx);
            paint.setColor(color);
            paint.setAlpha(alpha);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            VdoUtils.logDebug("VO", String.format(Locale.US, "tadbl [%f, %f, %f, %f, %f]",
                    metrics.top,
                    metrics.ascent,
                    metrics.descent,
                    metrics.bottom,
                    metrics.leading));

            visibleDelayMs = spec.visibleDelayMs;
            hiddenDelayMs = spec.hiddenDelayMs;
            // one line as wide as the text, whatever the view's size now
            layout = new StaticLayout(text, paint, (int) Math.ceil(paint.measureText(text)), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            lineWidth = layout.getLineWidth(0);
            textHeight = layout.getHeight();
            percentX = parsePercent(spec.xPercent);
            percentY = parsePercent(spec.yPercent);
        }

        private boolean updatePosition() {
            // Flips visibility on each run, but a hiddenDelayMs of zero or less keeps the label
            // always shown. The first run turns it on.
            visible = !visible || hiddenDelayMs <= 0;
            int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();

            int rightMost = (int) (getPaddingLeft() + contentWidth - lineWidth);
            // Layouts draw downward from their offset, so the top limit sits one text size below
            // the padding.
            int topMost = (int) (getPaddingTop() + textSizePx);
            int bottomMost = (int) (getPaddingTop() + contentHeight - textHeight);

            // In random mode the position changes only when the label becomes visible, so a hidden
            // label keeps its last spot.
            if (percentX == 0 || percentY == 0) {
                if (visible) {
                    offsetX = randomInRange(getPaddingLeft(), rightMost);
                    offsetY = randomInRange(topMost, bottomMost);
                }
            } else {
                // Example: with no padding, a content width of 1000 and a lineWidth of 200,
                // rightMost is 800, and percentX 50 gives offsetX 400.
                offsetX = getPaddingLeft() + (rightMost - getPaddingLeft()) * percentX / 100;
                offsetY = topMost + (bottomMost - topMost) * percentY / 100;
            }
            return visible;
        }

        void schedule() {
            // Posting runs the first update on the UI thread instead of inside setWms.
            post(this);
        }

        void cancel() {
            // Removes any pending run, which ends the reposting loop started by schedule.
            removeCallbacks(this);
        }

    }
}
