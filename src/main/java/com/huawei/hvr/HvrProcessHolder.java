/*
 * Holds at most one static destroy callback: adding one replaces the previous one, and onDestroy
 * forwards to it or only logs when none is set, so callers need not check first.
 */
package com.huawei.hvr;

import android.util.Log;

public class HvrProcessHolder {
    private static final String TAG = "HvrProcessHolder";
    private static Callback mCallback = null;

    public interface Callback {
        void onDestroy();
    }

    public static void addDestroyCallback(Callback callback) {
        mCallback = callback;
    }
    public static void removeDestroyCallback() {
        mCallback = null;
    }
    public static void onDestroy() {
        if (mCallback == null) {
            Log.i(TAG, "mCallback is null, do nothing");
            return;
        }
        Log.i(TAG, "onDestroy callback");
        mCallback.onDestroy();
    }
}
