package com.ralronia.aegis.core.analytics;

import android.util.Pair;

public class CoverageTracker {

  private final int totalPositions;
  private final int[] counts;

  public CoverageTracker(int totalPositions) {
    this.totalPositions = totalPositions;
    // Ceiling division into blocks of 20 positions, so 45 positions gives 2 + 1 = 3 blocks.
    int totalBlocks = totalPositions / 20 + (totalPositions % 20 == 0 ? 0 : 1);
    this.counts = new int[totalBlocks];
  }

  /**
   * updates coverage counts using new seek position
   * @param position 1 - totalPositions
   * @return (block, count) - the block-index updated and its new count
   */
  public Pair<Integer, Integer> track(int position) {
    if (position < 1 || position > totalPositions) {
      throw new IllegalArgumentException("Invalid position: " + position);
    }
    // Positions are 1-based: 1 to 20 map to block 0, and 21 maps to block 1.
    int block = (position - 1) / 20;
    counts[block] += 1;
    return Pair.create(block, counts[block]);
  }

  /**
   * Returns the live array, not a copy.
   */
  public int[] getCounts() {
    return counts;
  }
}
