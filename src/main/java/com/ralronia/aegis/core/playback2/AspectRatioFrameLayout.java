package com.ralronia.aegis.core.playback2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralronia.aegis.core.util.VdoUtils;

/** Frame layout with resizing options.
 * Width and height of the view can be resized automatically on measure, using
 * aspect-ratio based resizing modes.
 */
public final class AspectRatioFrameLayout extends FrameLayout {
    /**
     * Modes: 1 keeps the width, 2 keeps the height, 3 never resizes, 4 enlarges one side, and any
     * other value (default 0) shrinks one side.
     */
    private int resizeMode = 0;
    /**
     * This is width divided by height. It stays 0 until set, and zero or negative disables
     * resizing.
     */
    private float aspectRatio;

    public AspectRatioFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public AspectRatioFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // currently no attributes from layout resource
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String measureSpecStr = View.MeasureSpec.toString(widthMeasureSpec).replace("MeasureSpec: ", "")
                + " x " + View.MeasureSpec.toString(heightMeasureSpec).replace("MeasureSpec: ", "");
        VdoUtils.logDebug("ARFL", "provided: " + measureSpecStr);
        // The first pass measures with the parent's specs to get the natural size. The second pass
        // below forces the corrected size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (resizeMode == 3 || aspectRatio <= 0) {
            // mode 3 or no aspect ratio - no need to resize
            return;
        }

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        // This is float division, so a zero height gives Infinity or NaN rather than throwing.
        float viewAspectRatio = (float) measuredWidth / measuredHeight;
        // Example: aspectRatio 16/9 = 1.778 in a 1080 x 1920 view gives 1.778 / 0.5625 - 1 = 2.16.
        // A positive result means the target is wider than the view.
        float aspectDeformation = aspectRatio / viewAspectRatio - 1;
        // The 1% tolerance avoids a second measure pass for rounding-level differences.
        if (Math.abs(aspectDeformation) <= 0.01f) {
            // already good
            VdoUtils.logDebug("ARFL", "skip measure");
            return;
        }
        // Continuing the example: the default mode gives height 1080 / 1.778 = 607, and mode 4
        // gives width 1920 * 1.778 = 3413. The int cast truncates.
        switch (resizeMode) {
            case 1:
                // keep width - adjust height according to aspectRatio
                measuredHeight = (int) (measuredWidth / aspectRatio);
                break;
            case 2:
                // keep height - adjust width according to aspectRatio
                measuredWidth = (int) (measuredHeight * aspectRatio);
                break;
            case 4:
                if (aspectDeformation > 0) {
                    // desired aspect ratio is wider than the view: keep height, enlarge width
                    measuredWidth = (int) (measuredHeight * aspectRatio);
                }
                else {
                    // desired aspect ratio is taller than the view: keep width, enlarge height
                    measuredHeight = (int) (measuredWidth / aspectRatio);
                }
                break;
            default:
                if (aspectDeformation > 0) {
                    // content view is too wide for desired aspect ratio
                    // choose width according to content, and reduce height
                    measuredHeight = (int) (measuredWidth / aspectRatio);
                } else {
                    // content view is too tall for desired aspect ratio
                    // choose height according to content, and reduce width
                    measuredWidth = (int) (measuredHeight * aspectRatio);
                }
                break;
        }
        VdoUtils.logDebug("ARFL", "final " + measuredWidth + " x " + measuredHeight);
        // EXACTLY specs make the children lay out at the corrected size. In mode 4 this can exceed
        // what the parent offered.
        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY)
        );
    }

    public int getResizeMode() {
        return resizeMode;
    }

    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            // Layout is requested only on an actual change, so repeated calls with the same value
            // cost nothing.
            requestLayout();
        }
    }

    public void setResizeMode(int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }
}
