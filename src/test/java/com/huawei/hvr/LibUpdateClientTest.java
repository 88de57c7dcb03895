/*
 * Tests LibUpdateClient against a server package installed through StandIns. A usable native
 * folder takes the 2.0 path, which loads libraries without writing classes.dex. A 32-bit folder
 * falls back to the 1.0 path: it extracts the APK's classes.dex into SdkLibs and, for version 310
 * but not 311, starts a VERSIONCHECK activity. With no server installed, the update fails. The
 * tests also cover getVrSdkLibPath and the native bridge, whose effects show up as log lines.
 */
package com.huawei.hvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LibUpdateClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();

    /** Writes the server's APK as a zip of the given entry names and contents. */
    private String serverApk(String... entries) throws IOException {
        // TemporaryFolder.newFile throws if base.apk already exists, so each test may call this at
        // most once.
        File apk = tmp.newFile("base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Arguments come in name/content pairs. For example, ("classes.dex", "dex") writes one
            // entry; an odd count would read past the array's end.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return apk.getPath();
    }

    private String sdkLibs() {
        // This is the folder getVrSdkLibPath returns when no server is installed.
        return context.getDir("SdkLibs", 0).getAbsolutePath();
    }

    @Test
    public void runUpdateLoadsTheServerLibrariesByThe20Path() throws Exception {
        StandIns.installServer(context, StandIns.DIR, 400, serverApk("classes.dex", "dex"));

        assertTrue(new LibUpdateClient(context).runUpdate());
        assertFalse(new File(sdkLibs(), "classes.dex").exists());
        LibUpdateClient.NotifyEvent(1, 2, 3);
        // NotifyEvent reaches the native side only because the update loaded the library from
        // StandIns.DIR.
        assertEquals(Arrays.asList("setEvent type=1 lp=2 lp2=3"), StandIns.nativeCalls());
    }

    @Test
    public void runUpdateFallsBackTo10WithTheDexOfTheServerApk() throws Exception {
        // Two entries whose names climb out with ../ surround the plain one. The check below
        // expects SdkLibs/classes.dex to hold "dex", the plain entry's content.
        String apk = serverApk("../a/classes.dex", "bad", "classes.dex", "dex", "../b/classes.dex", "bad");
        // a 32-bit server folder on the 64-bit runtime fails the 2.0 path
        String armDir = tmp.newFolder("lib", "arm").getPath();

        StandIns.installServer(context, armDir, 310, apk);
        assertTrue(new LibUpdateClient(context).runUpdate());
        assertEquals("dex", new String(Files.readAllBytes(new File(sdkLibs(), "classes.dex").toPath()),
                StandardCharsets.UTF_8));
        // Version 310 makes the client start a VERSIONCHECK activity aimed at its own package.
        Intent check = shadowOf(context).getNextStartedActivity();
        assertEquals("com.huawei.android.vr.VERSIONCHECK", check.getAction());
        assertEquals(context.getPackageName(), check.getPackage());

        StandIns.installServer(context, armDir, 311, apk);
        assertTrue(new LibUpdateClient(context).runUpdate());
        // At version 311, no activity is started.
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void runUpdateWithoutServerAppFails() {
        // Without a server package installed, the update fails.
        assertFalse(new LibUpdateClient(context).runUpdate());
    }

    @Test
    public void vrSdkLibPathIsTheServerFolderOrTheAppSdkLibs() {
        // A null context gives null rather than a path.
        assertNull(LibUpdateClient.getVrSdkLibPath(null));
        assertEquals(sdkLibs(), LibUpdateClient.getVrSdkLibPath(context));

        // A null APK is fine here: only the native folder is read.
        StandIns.installServer(context, StandIns.DIR, 400, null);
        assertEquals(StandIns.DIR, LibUpdateClient.getVrSdkLibPath(context));
    }

    @Test
    public void nativeBridgeHandsObjectsAndEventsToTheRuntime() {
        // No update runs in this test, so the library is loaded directly.
        StandIns.loadNative();
        LibUpdateClient.loadClass(3, "scene");
        LibUpdateClient.NotifyEvent(4, 10L, 20L);
        // The log keeps call order: setClass comes before setEvent.
        assertEquals(Arrays.asList("setClass type=3 object=scene", "setEvent type=4 lp=10 lp2=20"),
                StandIns.nativeCalls());
    }
}
