/*
 * Holds one shared HVRSafeModeNative instance in a public static field.
 */
package com.huawei.vrlab;

public class HVRPlugin {
    public static HVRSafeModeNative mSafeModeNative = new HVRSafeModeNative();
}
