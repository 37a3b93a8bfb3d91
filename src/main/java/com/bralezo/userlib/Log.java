/*
 * Thin wrappers over android.util.Log that give every message one fixed tag and prefix the calling
 * thread's id in brackets; debug output can be switched off, while info and error always log.
 */
package com.bralezo.userlib;

public class Log {
  static String TAGJAVA = "TARKIN-USERLIB";
  /**
   * When true, Debug and Debugf return without logging.
   */
  static boolean bHideDebug = false;
  static {
    bHideDebug = "".equals( "shipping");
  }

  private static String TID()
  {
    return "[" + Thread.currentThread().getId() + "] ";
  }

  // All the log shortcuts
  public static void Debug(String msg) { if (!bHideDebug) {android.util.Log.d(TAGJAVA, TID() + msg);} }
  public static void Debugf(String msg, Object ... params) { if (!bHideDebug) { android.util.Log.d(TAGJAVA, TID() + String.format(msg, params)); } }
  public static void Info(String msg) { android.util.Log.i(TAGJAVA, TID() + msg); }
  public static void Infof(String msg, Object ... params) { android.util.Log.i(TAGJAVA, TID() + String.format(msg, params)); }
  public static void Error(String msg) { android.util.Log.e(TAGJAVA, TID() + msg); }
  public static void Error(String msg, Throwable t) { android.util.Log.e(TAGJAVA, TID() + msg, t); }
  public static void Errorf(String msg, Object ... params) { android.util.Log.e(TAGJAVA, TID() + String.format(msg, params)); }

}
