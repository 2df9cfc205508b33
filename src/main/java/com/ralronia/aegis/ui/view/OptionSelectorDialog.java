/*
 * Bottom sheet that fetches the download options for a video and lets the user pick one video
 * track to go with the first audio track. onViewCreated shows a progress layout and starts the
 * request on a background HandlerThread. When options arrive, the progress layout is swapped for
 * the track list, the first audio track is preselected, and each video track gets a radio button
 * labelled with the combined audio and video bitrate and estimated size. Checked buttons add their
 * track index to selectedTrackIndexes. On download, the sorted indexes go to the callback together
 * with the options.
 */
package com.ralronia.aegis.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.bottomsheet.OptionSelectorBottomSheetBinding;
import com.ralronia.aegis.core.feedback.FormatUtils;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.OptionsDownloader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OptionSelectorDialog extends BottomSheetDialogFragment implements CompoundButton.OnCheckedChangeListener {

    public interface OptionsSelectedListener {

        void onOptionsSelected(DownloadOptions options, int[] selectedTrackIndexes);

    }

    /**
     * Receives the chosen options and the sorted track indexes once the user confirms a download.
     */
    private OptionsSelectedListener callback;

    /**
     * These are kept from the constructor until onViewCreated starts the fetch.
     */
    String videoId;
    String otp;
    String playbackInfo;

    private DownloadOptions options;

    /**
     * This is the media duration from the received options. It is used only for the size estimate
     * in the track labels.
     */
    private long duration;

    OptionSelectorBottomSheetBinding binding;

    /**
     * Holds indexes into options.availableTracks. The first audio index is added when the tracks
     * are populated, and video indexes are added or removed as buttons are checked.
     */
    private final List<Integer> selectedTrackIndexes = new ArrayList<>();

    OptionSelectorDialog(String videoId, String otp, String playbackInfo, OptionsSelectedListener callback) {
        this.callback = callback;
        this.videoId = videoId;
        this.otp = otp;
        this.playbackInfo = playbackInfo;
    }

    /**
     * Both callbacks return early if the fragment has been detached, because requireContext and
     * dismiss would fail on a fragment that is no longer added.
     */
    private void requestOptions(String videoId, String otp, String playbackInfo) {
        OptionsDownloader optionsDownloader = new OptionsDownloader();
        optionsDownloader.downloadOptionsWithOtp(otp, playbackInfo, null, new OptionsDownloader.Callback() {
            @Override
            public void onOptionsNotReceived(ErrorDescription error) {
                if (!isAdded()) return; // closed before the options came
                final String message = "onOptionsNotReceived : " + error.toString();
                Log.e("OptionSelectorDialog", message);
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
                dismiss();
            }

            @Override
            public void onOptionsReceived(DownloadOptions options) {
                Log.i("OptionSelectorDialog", "onOptionsReceived");
                if (!isAdded()) return; // closed before the options came
                // The scroll view is shown and the progress layout hidden before the buttons are
                // added into the content.
                binding.scrollView.setVisibility(View.VISIBLE);
                binding.progressLayout.setVisibility(View.GONE);
                showOptions(options, options.mediaInfo.duration);
            }
        });
    }

    void fetchOptions(String videoId, String otp, String playbackInfo) {
        // A new thread is started for each fetch. quitSafely still lets the already posted request
        // run before the looper stops, so the thread ends once the request finishes.
        HandlerThread thread = new HandlerThread("OptionSelectorDialog");
        thread.start();
        new Handler(thread.getLooper()).post(() -> requestOptions(videoId, otp, playbackInfo));
        thread.quitSafely();
    }

    @Override
    public int getTheme() {
        return R.style.NoBackgroundDialogTheme;
    }

    /**
     * Each button's tag is its boxed track index, so remove takes the List.remove(Object) overload
     * and removes that value, not the element at that position. The contains check keeps an index
     * from being added twice.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (compoundButton instanceof RadioButton) {
            final RadioButton cb = (RadioButton) compoundButton;
            final Integer trackIndex = (Integer) cb.getTag();
            if (!cb.isChecked())
                selectedTrackIndexes.remove(trackIndex);
            else {
                if (!selectedTrackIndexes.contains(trackIndex))
                    selectedTrackIndexes.add(trackIndex);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The sheet opens fully expanded rather than at its peek height.
        BottomSheetDialog bsd = new BottomSheetDialog(requireContext(), getTheme());
        bsd.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        return bsd;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = OptionSelectorBottomSheetBinding.inflate(inflater, container, false);
        // The sheet's root gets the activity's layout direction, so right-to-left screens lay out
        // the track list the same way.
        final int layoutFlag = requireActivity().getWindow().getDecorView().getLayoutDirection();
        binding.getRoot().setBackgroundResource(R.drawable.rounded_dialog);
        binding.getRoot().setLayoutDirection(layoutFlag);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.progressLayout.setVisibility(View.VISIBLE);
        binding.scrollView.setVisibility(View.GONE);

        binding.closeButton.setOnClickListener(this::onCancelClicked);
        binding.downloadButton.setOnClickListener(this::onDownloadClicked);

        fetchOptions(videoId, otp, playbackInfo);
    }

    private void onDownloadClicked(View unused) {
        confirmDownload();
    }

    /**
     * Because the audio index is preselected, the count reaches two only once a video button is
     * checked. The indexes are sorted before they are handed over; for example, audio at 3 and
     * video at 1 go out as [1, 3].
     */
    private void confirmDownload() {
        // select atleast audio + some video tracks
        List<Integer> selected = selectedTrackIndexes;
        if (selected.size() < 2) {
            Toast.makeText(requireContext(), getResources().getString(R.string.select_any_one_track_to_download), Toast.LENGTH_LONG).show();

        } else {
            int[] iArray = new int[selected.size()];
            for (int i = 0; i < selected.size(); i++) {
                iArray[i] = selected.get(i);
            }
            Arrays.sort(iArray);
            callback.onOptionsSelected(this.options, iArray);
            dismiss();
        }
    }

    void showOptions(DownloadOptions options, long duration) {
        this.options = options;
        // Duration must be set before populateTracks, because addTrackButtons reads it when it
        // builds each label.
        this.duration = duration;

        populateTracks(binding.contentLayout, requireContext(), this.options.availableTracks);
    }

    private void onCancelClicked(View view) {
        cancelSelection();
    }

    private void populateTracks(ViewGroup viewGroup, Context context, Track[] tracks) {
        // This resolves the theme's selectable item background to a resource id for the buttons.
        // The TypedArray is recycled once the id has been read.
        final TypedArray a = context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.selectableItemBackground });
        final int backgroundResId = a.getResourceId(0, 0);
        a.recycle();

        // first preselect the first audio track
        int[] audioTracks = findTrackIndexes(tracks, Track.TYPE_AUDIO);
        Log.i("OptionSelectorDialog", audioTracks.length + " audio tracks at " + Arrays.toString(audioTracks));
        if (audioTracks.length == 0) {
            // a download takes one audio and one video track
            Toast.makeText(context, "No audio track to download", Toast.LENGTH_LONG).show();
            dismiss();
            return;
        }
        // The audio track gets no button. It is always the first audio index, and its bitrate is
        // added to every video label.
        selectedTrackIndexes.add(audioTracks[0]);
        Track selectedAudioTrack = tracks[audioTracks[0]];

        // add video track options
        int[] videoTracks = findTrackIndexes(tracks, Track.TYPE_VIDEO);
        Log.i("OptionSelectorDialog", videoTracks.length + " video tracks at " + Arrays.toString(videoTracks));
        addTrackButtons(binding.videoGroup, backgroundResId, tracks, videoTracks, selectedAudioTrack);
    }

    private void addTrackButtons(ViewGroup group, int backgroundResId, Track[] allTracks, int[] subTracks, Track audioTrack) {
        // Each button's tag stores the video track's index into allTracks, and onCheckedChanged
        // reads it back from there.
        for (int subTrack : subTracks) {
            final Track track = allTracks[subTrack];
            final RadioButton button = new RadioButton(requireContext());
            button.setText(buildTrackLabel(requireContext(), track, audioTrack, duration));
            button.setBackgroundResource(backgroundResId);
            button.setTag(subTrack);
            button.setPadding(10, 10, 10, 10);
            button.setOnCheckedChangeListener(this);
            group.addView(button);
        }
    }

    /**
     * Returns the positions of the tracks of the given type, in ascending order, or an empty array
     * if none match. For example, types [video, audio, video] with TYPE_VIDEO give [0, 2].
     */
    private static int[] findTrackIndexes(Track[] tracks, int type) {
        List<Integer> subtracks = new ArrayList<>();
        for (int i = 0; i < tracks.length; i++) {
            if (type == tracks[i].type) {
                subtracks.add(i);
            }
        }
        int[] subtracksInt = new int[subtracks.size()];
        for (int i = 0; i < subtracks.size(); i++) {
            subtracksInt[i] = subtracks.get(i);
        }
        return subtracksInt;
    }

    private static String buildTrackLabel(Context context, Track video, Track audio, long duration) {
        // The label covers the audio and video together. For example, 1024000 + 131072 divided by
        // 1024 shows as 1128 kbps, and the same summed bitrate with the duration feeds the size
        // estimate.
        String bitrate = "Bitrate: " +
                (video.bitrate + audio.bitrate)/1024 +
                " kbps";
        String size = "Size: " +
                FormatUtils.INSTANCE.formatFileSize(context, video.bitrate + audio.bitrate, duration);
        return bitrate + ", " + size;
    }

    private void cancelSelection() {
        // The selection is cleared so that nothing stays selected after the sheet closes without a
        // download.
        selectedTrackIndexes.clear();
        dismiss();
    }
}
