/*
 * Keeps one shared intent filter listing the library's broadcast actions and uses it to attach a
 * receiver to, or detach it from, the app-local broadcast manager of a context. register always
 * subscribes to the full set of actions. unregister accepts any object and acts only when it is a
 * BroadcastReceiver, so other callback types pass through with no effect.
 */
package uk.co.galnorio.thermalib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

class ThermaBroadcasts {
  /**
   * Built once in the static block and shared by every register call. Adding an action here is
   * what lets registered receivers hear it.
   */
  private static IntentFilter intentFilter = new IntentFilter();

  static {
    intentFilter.addAction("uk.co.galnorio.thermalib.dnew");
    intentFilter.addAction("uk.co.galnorio.thermalib.ddel");
    intentFilter.addAction("uk.co.galnorio.thermalib.dscncmplt");
    intentFilter.addAction("uk.co.galnorio.thermalib.dcnxchng");
    intentFilter.addAction("uk.co.galnorio.thermalib.dmsg");
    intentFilter.addAction("uk.co.galnorio.thermalib.dupd");
    intentFilter.addAction("uk.co.galnorio.thermalib.drfrcmplt");
    intentFilter.addAction("uk.co.galnorio.thermalib.dnot");
    intentFilter.addAction("uk.co.galnorio.thermalib.drssi");
    intentFilter.addAction("uk.co.galnorio.thermalib.dbat");
    intentFilter.addAction("uk.co.galnorio.thermalib.drdy");
    intentFilter.addAction("uk.co.galnorio.thermalib.unxdscn");

    intentFilter.addAction("uk.co.galnorio.thermalib.svrqcmpl");
    intentFilter.addAction("uk.co.galnorio.thermalib.dvrqaccmpl");
    intentFilter.addAction("uk.co.galnorio.thermalib.dvrvaccmpl");

    intentFilter.addAction("uk.co.galnorio.thermalib.remotesc");
    intentFilter.addAction("uk.co.galnorio.thermalib.cacheup");
    intentFilter.addAction("uk.co.galnorio.thermalib.cachefull");
  }

  static void register(Context context, final DeviceBroadcastReceiver deviceBroadcastReceiver) {
    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
    // Receivers hear only broadcasts sent through LocalBroadcastManager within the same app, not
    // system-wide ones.
    localBroadcastManager.registerReceiver(deviceBroadcastReceiver, intentFilter);
  }

  static void unregister(Context context, Object thermaCallback) {
    // Any other callback type is skipped, since only a BroadcastReceiver can have been registered
    // through register.
    if (thermaCallback instanceof BroadcastReceiver) {
      LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
      localBroadcastManager.unregisterReceiver((BroadcastReceiver)thermaCallback);
    }
  }
}
