/*
 * Collects subtitle cues in the order they are added; getCues returns the backing list itself, so
 * a caller that changes that list changes this object.
 */
package com.ralronia.aegis.core.subtitle;

import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;

import java.util.ArrayList;
import java.util.List;

public class SubtitleCueList {

  private List<SubtitleCue> cues;

  public SubtitleCueList() {
    this.cues = new ArrayList<>();
  }

  public void add(SubtitleCue cue) {
    cues.add(cue);
  }

  public List<SubtitleCue> getCues() {
    return cues;
  }
}
