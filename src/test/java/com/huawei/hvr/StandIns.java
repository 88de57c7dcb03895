package com.huawei.hvr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Puts the stand-ins of stubs/ where the plug-in finds them on a device. */
public final class StandIns {
    /** The native runtime stand-in's folder, where the build makes it from stubs/vr_runtime_stub.c. */
    public static final String DIR = System.getProperty("stub.lib.dir");

    public static void loadNative() {
        // DIR comes from the stub.lib.dir property; unset, the path starts with "null/".
        LibUpdateClient.loadSo(DIR + "/libvrruntimestub.so");
    }

    /** What the native side has logged in this test. */
    public static List<String> nativeCalls() {
        List<String> calls = new ArrayList<>();
        // Robolectric clears ShadowLog between tests, so each test sees only its own native calls.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VrRuntimeStub")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Installs the SDK server app with the given native library folder, version and APK. */
    public static void installServer(Context context, String libDir, int versionCode, String apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.huawei.hvrsdkserverapp";
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nativeLibraryDir = libDir;
        // Both fields point to the same APK, so either one gives it.
        info.applicationInfo.sourceDir = apk;
        info.applicationInfo.publicSourceDir = apk;
        // Installing the same package again replaces it, which lets a test move from version 310
        // to 311.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Serves the given binder as the handle app's automation service. */
    public static void serveHandleApp(Application context, IBinder binder) {
        ComponentName name = new ComponentName("com.huawei.vrhandle", "com.huawei.vrhandle.automation.AidlService");
        // Only a bind whose Intent names this component receives the binder.
        shadowOf(context)
                .setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
    }
}
