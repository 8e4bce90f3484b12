/*
 * Reports fingerprint unlock as available only for a non-null Context, a READY_FOR_USE device
 * status and an enabled stored setting, checked in that order.
 */
package com.obralix.lock.themes.device;

import android.content.Context;

import com.obralix.lock.themes.ThemeManager;

public class FingerprintUnlock {
  public static boolean isAvailable(Context context) {
      if (context == null) {
          return false;
      }
    FingerprintStatus status = FingerprintHelper.getStatus(context);
      if(status != FingerprintStatus.READY_FOR_USE) {
          return false;
      }
    return ThemeManager.getInstance().isFingerprintEnabled(context);
  }

}
