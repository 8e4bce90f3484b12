/*
 * Whether fingerprint unlock is unsupported, not yet ready, or ready.
 */
package com.obralix.lock.themes.device;

public enum FingerprintStatus {
    NOT_SUPPORT,
    NOT_YET_READY,
    READY_FOR_USE
}
