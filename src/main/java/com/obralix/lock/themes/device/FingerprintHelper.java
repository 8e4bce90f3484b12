/*
 * Classifies fingerprint readiness: not supported below Android M or without hardware, not yet
 * ready when no finger is enrolled, and ready for use otherwise.
 */
package com.obralix.lock.themes.device;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

public class FingerprintHelper {

  public static int maxAttempts = 5;

  public static FingerprintStatus getStatus(Context context) {
    // FingerprintManager exists only from API 23, so older devices report no support without
    // touching it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      FingerprintManager FP = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
      // the service is absent on devices without fingerprint hardware
      if (FP == null || !FP.isHardwareDetected()) {
        return FingerprintStatus.NOT_SUPPORT;
      } else if (!FP.hasEnrolledFingerprints()) {
        return FingerprintStatus.NOT_YET_READY;
      } else {
        return FingerprintStatus.READY_FOR_USE;
      }
    } else {
      return FingerprintStatus.NOT_SUPPORT;
    }
  }

}
