/*
 * RecyclerView adapter that lists subtitle cues as search results, showing each cue's text with
 * its start time. setCues and clearCues replace the adapter's own list and redraw every row. A tap
 * on a row hands that row's cue to the CueSelectedListener given at construction.
 */
package com.ralronia.aegis.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;

import java.util.ArrayList;
import java.util.List;

public class SubtitleSearchAdapter extends RecyclerView.Adapter<SubtitleSearchAdapter.SearchResultViewHolder> {

    // callback for when user selects a cue
    public interface CueSelectedListener {

        void onCueSelected(SubtitleCue cue);

    }

    /**
     * The adapter owns this list. setCues copies the given cues into it, so later changes to the
     * caller's list do not reach the adapter.
     */
    private final List<SubtitleCue> cues = new ArrayList<>();
    private final LayoutInflater inflater;
    private final CueSelectedListener listener;

    public SubtitleSearchAdapter(Context context,
                                 CueSelectedListener listener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void setCues(List<SubtitleCue> cues) {
        this.cues.clear();
        this.cues.addAll(cues);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.cues.size();
    }

    public void clearCues() {
        this.cues.clear();
        notifyDataSetChanged();
    }

    @Override
    public SearchResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.vdo_subtile_search_result_view, parent, false);
        return new SearchResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchResultViewHolder holder, int position) {
        SubtitleCue cue = cues.get(position);
        long startTimeMs = cue.getStartTime();
        // The start time in milliseconds is split into hour, minute and second fields. For
        // example, 3725000 ms gives 1, 2 and 5 and shows as 01:02:05, while 125000 ms has no hours
        // and shows as 02:05. Hours wrap at 24, so a cue at 25 hours shows 01.
        long seconds =(startTimeMs / 1000) % 60;
        long minutes = (startTimeMs / (1000 * 60)) % 60;
        long hours = (startTimeMs / (1000 * 60 * 60)) % 24;

        holder.subtitleView.setText(String.format("%s", cue.getText()));
        if ( hours > 0 ) {
            holder.startTimeView.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
        } else {
            holder.startTimeView.setText(String.format("%02d:%02d", minutes, seconds));
        }

        // The listener is set again on each bind, so a reused row always reports the cue it
        // currently shows.
        holder.rootLayout.setOnClickListener(view -> onCueClicked(cue, view));
    }

    private void onCueClicked(SubtitleCue cue, View view) {
        listener.onCueSelected(cue);
    }

    /**
     * Looks up the row's views once when the holder is created, so binding does not search the
     * layout again.
     */
    static class SearchResultViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView subtitleView;
        private final AppCompatTextView startTimeView;
        private final ConstraintLayout rootLayout;

        public SearchResultViewHolder(@NonNull View itemView) {
            super(itemView);
            startTimeView = itemView.findViewById(R.id.tv_start_time);
            subtitleView = itemView.findViewById(R.id.tv_subtitle);
            rootLayout = itemView.findViewById(R.id.ll_root);
        }
    }
}
