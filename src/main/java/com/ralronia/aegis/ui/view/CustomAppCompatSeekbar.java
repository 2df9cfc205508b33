/*
 * Seek bar that draws a marker at each chapter's start time over the track and forwards its own
 * seek callbacks to one ChapterSeekListener. setChapters stores the chapters, converts the
 * duration to whole seconds and loads the marker drawable, which dispatchDraw then uses on every
 * redraw. Key presses are also turned into seek start and stop events, and losing focus is
 * reported to the same listener.
 */
package com.ralronia.aegis.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.res.ResourcesCompat;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.playback.Chapter;

import java.util.List;

public class CustomAppCompatSeekbar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    /**
     * Each constructor registers the view as its own change listener through super, so progress
     * and touch events reach the forwarding methods below.
     */
    public CustomAppCompatSeekbar(Context context) {
        super(context);
        super.setOnSeekBarChangeListener(this);
    }

    public CustomAppCompatSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(this);
    }

    public CustomAppCompatSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnSeekBarChangeListener(this);
    }

    private List<Chapter> chapters;
    private Drawable markerDrawable;
    private long durationSeconds;

    /**
     * Chapter start times are parsed as seconds, so the duration is cut to whole seconds to match;
     * for example 600500 ms becomes 600. The marker drawable is loaded here, so it must be called
     * before any markers can be drawn.
     */
    public void setChapters(List<Chapter> chapters, long durationMillis) {
        this.chapters = chapters;
        this.durationSeconds = durationMillis/1000;
        this.markerDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_chapter_marker, getContext().getTheme());
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // With no chapters the bar draws as a plain seek bar.
        if (chapters == null || chapters.isEmpty()) {
            return;
        }
        drawChapterMarkers(canvas);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused && null != listener) {
            listener.onFocusLost();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Center, Enter and Space report a seek stop at the current progress; any other key
        // reports a seek start. The key is still passed to super afterwards, which moves the
        // progress for keys the platform seek bar handles.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            onStopTrackingTouch(this);
        } else {
            onStartTrackingTouch(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (null != listener) {
            listener.onSeekProgress(this, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (null != listener) {
            listener.onSeekStart(this, this.getProgress());
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (null != listener) {
            listener.onSeekStop(this, this.getProgress());
        }
    }

    /**
     * Receives the forwarded seek events with the seek bar itself, and is told when the bar loses
     * focus.
     */
    interface ChapterSeekListener {

        void onSeekStart(CustomAppCompatSeekbar seekbar, int progress);

        void onSeekProgress(CustomAppCompatSeekbar seekBar, int progress, boolean fromUser);

        void onSeekStop(CustomAppCompatSeekbar seekbar, int progress);

        void onFocusLost();

    }

    private ChapterSeekListener listener;

    public void setSeekBarChangeListener(ChapterSeekListener listener) {
        this.listener = listener;
    }

    /**
     * Markers are placed at startTime * usableWidth / durationSeconds from the start padding. For
     * example, with 300 px usable width, a 600 s duration and starts "0", "120" and "300", the
     * markers land at 0, 60 and 150 px past the padding. A single chapter draws no marker.
     */
    void drawChapterMarkers(Canvas canvas) {
        if(null == chapters) return;
        int size = chapters.size();
        if (size <= 1) {
            return;
        }

        // marker should be drawn at chapter.startTime positions
        int markerWidth = markerDrawable.getIntrinsicWidth();
        int markerHeight = markerDrawable.getIntrinsicHeight();
        // An intrinsic size of -1 means the drawable has no size of its own, so a half size of 1
        // px is used instead.
        int markerHalfWidth = markerWidth >= 0 ? markerWidth / 2 : 1;
        int markerHalfHeight = markerHeight >= 0 ? markerHeight / 2 : 1;
        // The bounds are centered on the origin, so each translate below moves the marker's center
        // onto the chapter's position on the vertical middle line.
        markerDrawable.setBounds(
                -markerHalfWidth, -markerHalfHeight, markerHalfWidth, markerHalfHeight);

        float usableWidth = getWidth() - getPaddingStart() - getPaddingEnd();
        float markerStart = (Long.parseLong(chapters.get(0).getStartTime()) * usableWidth / durationSeconds + getPaddingStart());

        // The translations build on each other, so the canvas is restored afterwards to keep them
        // from affecting later drawing.
        int save = canvas.save();
        canvas.translate(markerStart, getHeight() / 2f);
        // The loop draws a marker and then moves by the time gap to the next chapter. It draws
        // size - 1 markers, and the last chapter's marker is drawn after the loop.
        for (int i = 1; i < size; i++) {
            markerDrawable.draw(canvas);
            long gap = Long.parseLong(chapters.get(i).getStartTime()) - Long.parseLong(chapters.get(i-1).getStartTime());
            canvas.translate(gap * usableWidth / durationSeconds, 0);
        }
        markerDrawable.draw(canvas);
        canvas.restoreToCount(save);
    }
}
