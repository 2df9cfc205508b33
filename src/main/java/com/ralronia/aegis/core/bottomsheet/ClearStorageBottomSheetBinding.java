/*
 * Binds the clear-storage bottom-sheet layout, whose LinearLayout root holds four image views, one
 * inner LinearLayout and eleven text views. inflate builds the view tree and hands it to bind.
 * bind looks up all sixteen required children in a fixed order and returns a binding holding them,
 * or throws for the first one that is absent. The binding only stores references, so callers reach
 * the views through its public final fields.
 */
package com.ralronia.aegis.core.bottomsheet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralronia.aegis.R;

public final class ClearStorageBottomSheetBinding implements ViewBinding {
  /**
   * Root of the bound tree. bind casts the passed view to LinearLayout, so a root of any other
   * type fails there with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView closeIcon;

  @NonNull
  public final AppCompatImageView deleteAllIcon;

  @NonNull
  public final AppCompatImageView deleteLast7Icon;

  @NonNull
  public final AppCompatImageView deleteLastMonthIcon;

  /**
   * Container view that bind requires as strictly as the leaf views. If ll_statistics is dropped
   * from the layout, every bind of this layout fails, even if no caller uses this field.
   */
  @NonNull
  public final LinearLayout statisticsLayout;

  @NonNull
  public final AppCompatTextView deleteAllVideosText;

  @NonNull
  public final AppCompatTextView filesCountText;

  @NonNull
  public final AppCompatTextView lastMonthCountText;

  @NonNull
  public final AppCompatTextView lastSevenDaysCountText;

  @NonNull
  public final AppCompatTextView savedFilesCountText;

  @NonNull
  public final AppCompatTextView subtitleText;

  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final AppCompatTextView totalSizeText;

  @NonNull
  public final AppCompatTextView videoSize7Text;

  @NonNull
  public final AppCompatTextView videoSizeAllText;

  @NonNull
  public final AppCompatTextView videoSizeOneMonthText;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null.
   * The arguments follow the same order as the lookups in bind.
   */
  private ClearStorageBottomSheetBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView closeIcon, @NonNull AppCompatImageView deleteAllIcon,
      @NonNull AppCompatImageView deleteLast7Icon,
      @NonNull AppCompatImageView deleteLastMonthIcon, @NonNull LinearLayout statisticsLayout,
      @NonNull AppCompatTextView deleteAllVideosText, @NonNull AppCompatTextView filesCountText,
      @NonNull AppCompatTextView lastMonthCountText,
      @NonNull AppCompatTextView lastSevenDaysCountText,
      @NonNull AppCompatTextView savedFilesCountText, @NonNull AppCompatTextView subtitleText,
      @NonNull AppCompatTextView titleText, @NonNull AppCompatTextView totalSizeText,
      @NonNull AppCompatTextView videoSize7Text, @NonNull AppCompatTextView videoSizeAllText,
      @NonNull AppCompatTextView videoSizeOneMonthText) {
    this.rootView = rootView;
    this.closeIcon = closeIcon;
    this.deleteAllIcon = deleteAllIcon;
    this.deleteLast7Icon = deleteLast7Icon;
    this.deleteLastMonthIcon = deleteLastMonthIcon;
    this.statisticsLayout = statisticsLayout;
    this.deleteAllVideosText = deleteAllVideosText;
    this.filesCountText = filesCountText;
    this.lastMonthCountText = lastMonthCountText;
    this.lastSevenDaysCountText = lastSevenDaysCountText;
    this.savedFilesCountText = savedFilesCountText;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.totalSizeText = totalSizeText;
    this.videoSize7Text = videoSize7Text;
    this.videoSizeAllText = videoSizeAllText;
    this.videoSizeOneMonthText = videoSizeOneMonthText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ClearStorageBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false still lets parent supply layout parameters. Attachment
    // is then done by hand below, and bind receives the same root in both cases.
    View root = inflater.inflate(R.layout.vdo_fragment_bottomsheet_clear_storage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ClearStorageBottomSheetBinding bind(@NonNull View rootView) {
    // Holds the ID currently being searched. It must be set before each lookup so the error path
    // after the block can report the view that was actually missing.
    int id;
    // Labeled block: any failed lookup breaks out to one shared throw instead of repeating it
    // sixteen times. Reaching the return inside means every lookup succeeded.
    missingId: {
      id = R.id.ic_close;
      // findChildViewById searches the root's descendants but not the root itself. It returns null
      // instead of throwing when nothing matches, which the null check turns into the break.
      AppCompatImageView closeIcon = ViewBindings.findChildViewById(rootView, id);
      if (closeIcon == null) {
        break missingId;
      }

      id = R.id.ic_delete_all;
      AppCompatImageView deleteAllIcon = ViewBindings.findChildViewById(rootView, id);
      if (deleteAllIcon == null) {
        break missingId;
      }

      id = R.id.ic_delete_last_7;
      AppCompatImageView deleteLast7Icon = ViewBindings.findChildViewById(rootView, id);
      if (deleteLast7Icon == null) {
        break missingId;
      }

      id = R.id.ic_delete_last_one_month;
      AppCompatImageView deleteLastMonthIcon = ViewBindings.findChildViewById(rootView, id);
      if (deleteLastMonthIcon == null) {
        break missingId;
      }

      id = R.id.ll_statistics;
      LinearLayout statisticsLayout = ViewBindings.findChildViewById(rootView, id);
      if (statisticsLayout == null) {
        break missingId;
      }

      id = R.id.tv_delete_all_videos;
      AppCompatTextView deleteAllVideosText = ViewBindings.findChildViewById(rootView, id);
      if (deleteAllVideosText == null) {
        break missingId;
      }

      id = R.id.tv_files_count;
      AppCompatTextView filesCountText = ViewBindings.findChildViewById(rootView, id);
      if (filesCountText == null) {
        break missingId;
      }

      id = R.id.tv_last_month_count;
      AppCompatTextView lastMonthCountText = ViewBindings.findChildViewById(rootView, id);
      if (lastMonthCountText == null) {
        break missingId;
      }

      id = R.id.tv_last_seven_days_count;
      AppCompatTextView lastSevenDaysCountText = ViewBindings.findChildViewById(rootView, id);
      if (lastSevenDaysCountText == null) {
        break missingId;
      }

      id = R.id.tv_saved_files_count;
      AppCompatTextView savedFilesCountText = ViewBindings.findChildViewById(rootView, id);
      if (savedFilesCountText == null) {
        break missingId;
      }

      id = R.id.tv_subtitle;
      AppCompatTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.tv_title;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // Lookups stop at the first miss. If both tv_total_size and tv_video_size_7 are absent, only
      // tv_total_size is reported, and the later IDs are never searched.
      id = R.id.tv_total_size;
      AppCompatTextView totalSizeText = ViewBindings.findChildViewById(rootView, id);
      if (totalSizeText == null) {
        break missingId;
      }

      id = R.id.tv_video_size_7;
      AppCompatTextView videoSize7Text = ViewBindings.findChildViewById(rootView, id);
      if (videoSize7Text == null) {
        break missingId;
      }

      id = R.id.tv_video_size_all;
      AppCompatTextView videoSizeAllText = ViewBindings.findChildViewById(rootView, id);
      if (videoSizeAllText == null) {
        break missingId;
      }

      id = R.id.tv_video_size_one_month;
      AppCompatTextView videoSizeOneMonthText = ViewBindings.findChildViewById(rootView, id);
      if (videoSizeOneMonthText == null) {
        break missingId;
      }

      // All sixteen views were found, so each NonNull field is satisfied. The root is cast to
      // LinearLayout only now, after the child checks have passed.
      return new ClearStorageBottomSheetBinding((LinearLayout) rootView, closeIcon, deleteAllIcon,
          deleteLast7Icon, deleteLastMonthIcon, statisticsLayout, deleteAllVideosText,
          filesCountText, lastMonthCountText, lastSevenDaysCountText, savedFilesCountText,
          subtitleText, titleText, totalSizeText, videoSize7Text, videoSizeAllText,
          videoSizeOneMonthText);
    }
    // getResourceName turns the int ID into package:type/entry form, so a missing tv_subtitle
    // gives a message ending in id/tv_subtitle rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
