/*
 * Holds the settings for one watermark label as read by WatermarkView. Opacity is given on a 0 to
 * 1 scale and stored as 0 to 255; the position percentages stay as strings and are parsed later.
 */
package com.ralronia.aegis.core.watermark;

public class WatermarkSpec {
    final String text;
    final int color;
    final int alpha;
    final int sizeDp;
    final int visibleDelayMs;
    final int hiddenDelayMs;
    final String xPercent;
    final String yPercent;
    public WatermarkSpec(String text, int color, double alpha, int dimensionDp,
                         int visibleDelayMs, int hiddenDelayMs, String xppc, String yppc) {
        this.text = text;
        this.color = color;
        // Example: 0.5 becomes 127 because the cast truncates 127.5. Values outside 0 to 1, and
        // NaN, make the label fully opaque.
        if (alpha >= 0 && alpha <= 1.0) {
            this.alpha = (int) (alpha * 255);
        } else {
            this.alpha = 255;
        }
        this.sizeDp = dimensionDp;
        this.visibleDelayMs = visibleDelayMs;
        this.hiddenDelayMs = hiddenDelayMs;
        this.xPercent = xppc;
        this.yPercent = yppc;
    }
}
