/*
 * Sizes a FrameLayout so its box matches a width-to-height ratio given through setAspectRatio.
 * onMeasure first lets FrameLayout measure normally. When a positive ratio is set and the result
 * is off by more than 1%, it recomputes only the side the parent did not fix exactly, then
 * measures again with both sizes forced to EXACTLY. The initial ratio of 0 leaves plain
 * FrameLayout sizing in place.
 */
package com.ralronia.aegis.core.playback2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralronia.aegis.core.util.VdoUtils;

public class AutoSizeFrameLayout extends FrameLayout {
    private float aspectRatio;

    public AutoSizeFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public AutoSizeFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoSizeFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // currently no attributes from layout resource
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String measureSpecStr = View.MeasureSpec.toString(widthMeasureSpec).replace("MeasureSpec: ", "")
                + " x " + View.MeasureSpec.toString(heightMeasureSpec).replace("MeasureSpec: ", "");
        VdoUtils.logDebug("AutoSFL", "provided: " + measureSpecStr);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (aspectRatio <= 0) {
            // no aspect ratio available
            return;
        }
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int measuredHeight = getMeasuredHeight();

        VdoUtils.logDebug("AutoSFL", "measured: " + measuredWidth + " x " + measuredHeight);

        float viewAspectRatio = (float) measuredWidth / measuredHeight;
        // This is the relative gap between the wanted ratio and the current one. With ratio 2 and
        // a 1000 x 1000 measure it is 2 / 1 - 1 = 1, far past the 0.01 tolerance.
        float aspectDeformation = aspectRatio / viewAspectRatio - 1;
        if (Math.abs(aspectDeformation) <= 0.01f) {
            // already good
            VdoUtils.logDebug("AutoSFL", "skip measure");
            return;
        }
        // When the parent fixes both sizes exactly, nothing changes, and the second measure
        // repeats the first sizes.
        if (widthMode != View.MeasureSpec.EXACTLY || heightMode != View.MeasureSpec.EXACTLY) {
            if (heightMode != View.MeasureSpec.EXACTLY) {
                // Example: width EXACTLY 1080, height AT_MOST, ratio 16/9 gives height 1080 /
                // 1.778 = 607 after the int cast.
                if (widthMode == View.MeasureSpec.EXACTLY) {
                    // adjust height according to aspectRatio (condition: width is exact)
                    measuredHeight = (int) (measuredWidth / aspectRatio);
                }
                else {
                    // adjust width or height according to aspectRatio
                    if (measuredWidth > (measuredHeight * aspectRatio)) {
                        // adjust width according to aspectRatio (condition: aspectRatio < widthHeightRatio)
                        measuredWidth = (int) (measuredHeight * aspectRatio);
                    }
                    else {
                        // adjust height according to aspectRatio (condition: aspectRatio >= widthHeightRatio)
                        measuredHeight = (int) (measuredWidth / aspectRatio);
                    }
                }
            }
            else {
                // adjust width according to aspectRatio (condition: height is exact)
                measuredWidth = (int) (measuredHeight * aspectRatio);
            }
        }
        VdoUtils.logDebug("AutoSFL", "final " + measuredWidth + " x " + measuredHeight);
        // The second pass forces both computed sizes, so children are laid out inside the
        // corrected box.
        super.onMeasure(
                View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY)
        );
    }

    /**
     * requestLayout runs only when the value actually changes, so setting the same ratio again
     * triggers no layout pass.
     */
    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }
}
