/*
 * Binds the option-selector bottom-sheet layout. Its LinearLayout root holds an image button, a
 * button, two RadioGroups, a ScrollView, two inner LinearLayouts and four text views. inflate
 * builds the tree and hands it to bind. bind looks up all eleven required children in a fixed
 * order and returns them as public final fields, or throws naming the first one absent. The
 * binding only stores references, and callers change the views through it.
 */
package com.ralronia.aegis.core.bottomsheet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralronia.aegis.R;

public final class OptionSelectorBottomSheetBinding implements ViewBinding {
  /**
   * The outer view passed to bind, returned by getRoot. It is a separate object from
   * contentLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageButton closeButton;

  @NonNull
  public final AppCompatButton downloadButton;

  @NonNull
  public final LinearLayout progressLayout;

  @NonNull
  public final RadioGroup audioGroup;

  @NonNull
  public final RadioGroup videoGroup;

  /**
   * Found through R.id.root. findChildViewById never matches the root view itself, so the layout
   * needs a descendant carrying that ID, and this field never refers to rootView.
   */
  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final AppCompatTextView audioTracksText;

  @NonNull
  public final AppCompatTextView messageText;

  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final AppCompatTextView videoTracksText;

  /**
   * Private, so instances come only from bind after all eleven views have been found. The argument
   * order matches the lookup order.
   */
  private OptionSelectorBottomSheetBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageButton closeButton, @NonNull AppCompatButton downloadButton,
      @NonNull LinearLayout progressLayout, @NonNull RadioGroup audioGroup,
      @NonNull RadioGroup videoGroup, @NonNull LinearLayout contentLayout,
      @NonNull ScrollView scrollView, @NonNull AppCompatTextView audioTracksText,
      @NonNull AppCompatTextView messageText, @NonNull AppCompatTextView titleText,
      @NonNull AppCompatTextView videoTracksText) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.downloadButton = downloadButton;
    this.progressLayout = progressLayout;
    this.audioGroup = audioGroup;
    this.videoGroup = videoGroup;
    this.contentLayout = contentLayout;
    this.scrollView = scrollView;
    this.audioTracksText = audioTracksText;
    this.messageText = messageText;
    this.titleText = titleText;
    this.videoTracksText = videoTracksText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OptionSelectorBottomSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets parent supply layout parameters while leaving
    // attachment to the check below. bind sees the same root in both cases.
    View root = inflater.inflate(R.layout.vdo_fragment_bottomsheet_option_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OptionSelectorBottomSheetBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before searching, so a break leaves the failing ID behind. If rg_audio is
    // missing, the message names rg_audio, and rg_video and every later ID are never looked up.
    missingId: {
      id = R.id.btn_close;
      AppCompatImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.btn_download;
      AppCompatButton downloadButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.llProgress;
      LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.rg_audio;
      RadioGroup audioGroup = ViewBindings.findChildViewById(rootView, id);
      if (audioGroup == null) {
        break missingId;
      }

      id = R.id.rg_video;
      RadioGroup videoGroup = ViewBindings.findChildViewById(rootView, id);
      if (videoGroup == null) {
        break missingId;
      }

      // Despite its ID name, this lookup is a normal child search like the others. A layout that
      // puts the ID only on the outer LinearLayout fails here.
      id = R.id.root;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tv_audio_tracks;
      AppCompatTextView audioTracksText = ViewBindings.findChildViewById(rootView, id);
      if (audioTracksText == null) {
        break missingId;
      }

      id = R.id.tv_msg;
      AppCompatTextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.tv_title;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.tv_video_tracks;
      AppCompatTextView videoTracksText = ViewBindings.findChildViewById(rootView, id);
      if (videoTracksText == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view. The root is cast to LinearLayout, so a
      // layout with a different root type fails with a ClassCastException.
      return new OptionSelectorBottomSheetBinding((LinearLayout) rootView, closeButton,
          downloadButton, progressLayout, audioGroup, videoGroup, contentLayout, scrollView,
          audioTracksText, messageText, titleText, videoTracksText);
    }
    // getResourceName turns the int ID into package:type/entry form, so the NullPointerException
    // names the missing view, for example one ending in id/tv_msg.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
