package com.huawei.hvr;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The native runtime stand-in that the build makes from stubs/vr_runtime_stub.c. */
public final class NativeStandIn {
    public static final String DIR = System.getProperty("stub.lib.dir");

    public static void load() {
        LibUpdateClient.loadSo(DIR + "/libvrruntimestub.so");
    }

    /** What the native side has logged in this test. */
    public static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VrRuntimeStub")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
