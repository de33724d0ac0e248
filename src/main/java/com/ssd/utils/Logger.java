/*
 * Static shortcuts to android.util.Log, one per level, each taking the caller's tag.
 */
package com.ssd.utils;

import android.util.Log;

/**
 * Writes the module's messages to Android's log.
 */
public final class Logger {
  private Logger() {
  }

  public static void i(String tag, String message) {
    Log.i(tag, message);
  }

  public static void d(String tag, String message) {
    Log.d(tag, message);
  }

  /**
   * String.valueOf logs the text "null" for an error without a message, and passing the error logs
   * its stack trace.
   */
  public static void d(String tag, Throwable error) {
    Log.d(tag, String.valueOf(error.getMessage()), error);
  }

  public static void w(String tag, String message) {
    Log.w(tag, message);
  }

  public static void e(String tag, String message) {
    Log.e(tag, message);
  }
}
