/*
 * Forwards setup, per-frame processing and teardown to static native functions. HVRSafeModeCamera
 * calls them in that order: dataInit once, dataProcess for each frame, then dataDestroy.
 */
package com.huawei.vrlab;

public class HVRSafeModeNative {

    public HVRSafeModeNative() {

    }

    public void dataInit(int width, int height) {
        nativeDataInit(width, height);
    }

    public void dataProcess(byte[] buffer, int width, int height) {
        nativeDataProcess(buffer, width, height);
    }

    public void dataDestroy() {
        nativeDataDestroy();
    }

    private static native void nativeDataInit(int width, int height);
    private static native void nativeDataProcess(byte[] buffer, int width, int height);
    private static native void nativeDataDestroy();
}
