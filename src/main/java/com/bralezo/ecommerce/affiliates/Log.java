/*
 * Wraps android.util.Log with one tag built from the uppercased app id. Every message is prefixed
 * with the current thread's id in brackets, e.g. "[12] loaded". Debug output is dropped when the
 * flavor is "shipping", while info and error output always prints.
 */
package com.bralezo.ecommerce.affiliates;

public class Log {
    static String TAGJAVA = "EXAMPLESTUDIO-" + Constants.BACKEND_APP_ID.toUpperCase();
    /**
     * Computed once when the class loads, from the build flavor.
     */
    static boolean bHideDebug = BuildConfig.FLAVOR.equals("shipping");


    private static String TID() {
        return "[" + Thread.currentThread().getId() + "] ";
    }

    public static void Debug(String message) {
        if (!bHideDebug)
            android.util.Log.d(TAGJAVA, TID() + message);
    }
    /**
     * Formats with String.format only when debug output is enabled; the other f variants always
     * format.
     */
    public static void Debugf(String message, Object... params) {
        if (!bHideDebug)
            android.util.Log.d(TAGJAVA,
                TID() + String.format(message, params));
    }

    public static void Info(String message) {
        android.util.Log.i(TAGJAVA, TID() + message);
    }
    public static void Infof(String message, Object... params) {
        android.util.Log.i(TAGJAVA, TID() + String.format(message, params));
    }

    public static void Error(String message) {
        android.util.Log.e(TAGJAVA, TID() + message);
    }
    public static void Error(String message, Throwable t) {
        android.util.Log.e(TAGJAVA, TID() + message, t);
    }
    public static void Errorf(String message, Object... params) {
        android.util.Log.e(TAGJAVA, TID() + String.format(message, params));
    }
}
