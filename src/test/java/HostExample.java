/*
 * Walks through each plug-in job in turn under Robolectric and prints what each call returns. One
 * application context serves every step. The steps run in this order: install the SDK server
 * package and run the library update, call the native bridge, open the safe-mode camera and feed
 * it frames, bind the handle app's automation service and answer its commands, then run a process
 * destroy callback. The order matters because step 2 relies on native libraries that step 1
 * loaded.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.Looper;

import com.huawei.automation.IAutomationAidl;
import com.huawei.dfx.AidlClient;
import com.huawei.hvr.HvrProcessHolder;
import com.huawei.hvr.LibUpdateClient;
import com.huawei.hvr.StandIns;
import com.huawei.vrlab.HVRSafeModeCamera;
import com.huawei.vrhandle.automation.AidlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The start: does the engine scripts' part, calling each job of the plug-in on Android
 * (Robolectric) with the stand-ins of stubs/, and prints what each call returned.
 * Run with: mvn -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        // Routes Robolectric's captured log output to stdout, so log lines written during the
        // calls appear among the printed results.
        ShadowLog.stream = System.out;
        Application context = RuntimeEnvironment.getApplication();

        System.out.println("== 1. SDK library update, with the SDK server app installed");
        File apk = File.createTempFile("hvrsdkserverapp", ".apk");
        apk.deleteOnExit();
        // One empty classes.dex entry is enough for a server APK here. The try block closes the
        // zip before installServer reads the path.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
        }
        // Version 400 with StandIns.DIR as the native folder is the setup that LibUpdateClientTest
        // shows taking the 2.0 path.
        StandIns.installServer(context, StandIns.DIR, 400, apk.getPath());
        System.out.println("runUpdate() = " + new LibUpdateClient(context).runUpdate());
        System.out.println("getVrSdkLibPath() = " + LibUpdateClient.getVrSdkLibPath(context));

        System.out.println("== 2. Native bridge");
        // No StandIns.loadNative call is needed: the update above has already loaded the libraries
        // of StandIns.DIR.
        LibUpdateClient.loadClass(1, "engine scene");
        LibUpdateClient.NotifyEvent(2, 100L, 200L);

        System.out.println("== 3. Safe-mode camera, with a back camera");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Without a back-facing camera, openSafeModeCamera stays pending and the preview width
        // stays 0, so the frame below would be empty.
        ShadowCamera.addCameraInfo(0, back);
        HVRSafeModeCamera camera = new HVRSafeModeCamera();
        System.out.println("openSafeModeCamera() = " + camera.openSafeModeCamera());
        System.out.println("preview size = " + camera.getPreviewWidth() + "x" + camera.getPreviewHeight());
        // A frame holds width*height*3/2 bytes. At 640x360 that is 345600 bytes, the count the
        // native log reports in the camera test.
        byte[] frame = new byte[camera.getPreviewWidth() * camera.getPreviewHeight() * 3 / 2];
        camera.onPreviewFrame(frame, null);
        camera.onPreviewFrame(frame, null);
        System.out.println("isCameraDataReady() = " + camera.isCameraDataReady());
        camera.closeSafeModeCamera();
        System.out.println("after closeSafeModeCamera, isCameraDataReady() = " + camera.isCameraDataReady());

        System.out.println("== 4. Automation link to the handle app's service");
        IBinder binder = new AidlService().onBind(null);
        StandIns.serveHandleApp(context, binder);
        AidlClient client = new AidlClient();
        client.initConnection(context);
        // Robolectric posts the service connection to the main looper. Idling it delivers the
        // connection before the service sends anything.
        shadowOf(Looper.getMainLooper()).idle();
        IAutomationAidl service = IAutomationAidl.Stub.asInterface(binder);
        // No RegisterCallback is set yet, so the answer is the client's default: "getJSON "
        // followed by the JSON, as AidlClientTest asserts.
        System.out.println("service sends {\"cmd\":\"ping\"}, answer = " + service.getJSON("{\"cmd\":\"ping\"}"));
        client.registerJsonCallback(json -> "{\"engine\":\"ok\",\"got\":" + json + "}");
        System.out.println("service sends {\"cmd\":\"pose\"}, answer = " + service.getJSON("{\"cmd\":\"pose\"}"));
        client.unInit(context);
        // After unInit, exactly one connection should be listed as unbound.
        System.out.println("unInit: unbound connections = " + shadowOf(context).getUnboundServiceConnections().size());

        System.out.println("== 5. Process destroy callback");
        HvrProcessHolder.addDestroyCallback(() -> System.out.println("engine: destroy callback ran"));
        HvrProcessHolder.onDestroy();
    }
}
