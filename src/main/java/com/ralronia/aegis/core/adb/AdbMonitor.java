/*
 * Polls the global adb setting on the main thread and reports it to a listener. start stores the
 * listener and schedules the first check; each run checks once and reschedules itself while a
 * listener is still set. stop clears the listener and drops pending runs, which ends the loop.
 */
package com.ralronia.aegis.core.adb;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

public final class AdbMonitor implements Runnable {
  private final Context context;
  private final int pollIntervalMs;
  private final Handler handler; // posting on main thread
  private final Random random;

  private Listener listener;

  public AdbMonitor(Context context) {
    this.context = context;
    this.pollIntervalMs = 3 * 1000;

    this.handler = new Handler(Looper.getMainLooper());
    this.random = new Random();
  }

  public interface Listener {
    void onAdbEnabled();
  }

  public void start(Listener l) {
    this.listener = l;
    handler.postDelayed(this, pollIntervalMs);
  }

  @Override
  public void run() {
    // The listener is told on every poll while adb stays on, not only when it first turns on.
    if (AdbUtils.isAdbEnabled(context)) {
      if (listener != null) {
        listener.onAdbEnabled();
      }
    }
    if (listener != null) { // listener may be set to null by onAdbEnabled impl
      // nextInt(4) gives 0 to 3, so the next check comes 3000, 4000, 5000 or 6000 ms later.
      int randomDelay = random.nextInt(4) * 1000;
      int delayMs = pollIntervalMs + randomDelay;
      handler.postDelayed(this, delayMs);
    }
  }

  public void stop() {
    this.listener = null;
    handler.removeCallbacks(this);
  }

}
