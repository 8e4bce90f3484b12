/*
 * Callbacks for following passcode entry progress, text and special-activity events.
 */
package com.obralix.lock.themes.custom;

public interface IndicatorListener {
  void onProgress(int length);

  void onText(String name);

  void isSpecialActivity();
}
