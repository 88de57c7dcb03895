/*
 * Tests HVRSafeModeCamera on Robolectric's camera shadow. It picks the back camera, uses the
 * closest listed preview size, sets white balance, flash and focus, and forwards frames to the
 * native side until close. With no back camera, or when the preview texture is refused, open still
 * returns true, the camera stays pending and no native call is made. When the device lists no
 * flash modes, flash is left unset.
 */
package com.huawei.vrlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.huawei.hvr.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HVRSafeModeCameraTest {

    @Before
    public void setUp() {
        // Each test loads the native library so its calls are logged, and clears camera info so
        // cameras from an earlier test do not carry over.
        StandIns.loadNative();
        ShadowCamera.clearCameraInfo();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void opensBackCameraAtClosestSizeAndFeedsFramesToNative() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Camera 1 is opened only to set the sizes and focus modes HVRSafeModeCamera will see. The
        // assertions below rely on the shadow keeping these parameters when id 1 is opened again.
        Camera device = Camera.open(1);
        Camera.Parameters listed = device.getParameters();
        // Clears the default size list, so only the two sizes added next are offered.
        shadowOf(listed).initSupportedPreviewSizes();
        shadowOf(listed).addSupportedPreviewSize(640, 360);
        shadowOf(listed).addSupportedPreviewSize(800, 480);
        shadowOf(listed).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED, Camera.Parameters.FOCUS_MODE_AUTO);
        // Starting at FIXED lets the later check show that the camera switched focus to AUTO.
        listed.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);
        device.release();

        HVRSafeModeCamera camera = new HVRSafeModeCamera();
        assertTrue(camera.openSafeModeCamera());
        // false means opening has finished and the camera is no longer pending.
        assertFalse(camera.getOpeningCameraStatus());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // 640x360 is chosen over 800x480.
        assertEquals(640, camera.getPreviewWidth());
        assertEquals(360, camera.getPreviewHeight());
        // No frame has arrived yet, so data is not ready.
        assertFalse(camera.isCameraDataReady());

        // 640*360*3/2 = 345600 bytes, the figure in the dataProcess log line.
        camera.onPreviewFrame(new byte[640 * 360 * 3 / 2], null);
        assertTrue(camera.isCameraDataReady());
        camera.closeSafeModeCamera();
        // Closing clears the ready flag and logs dataDestroy after init and one process call.
        assertFalse(camera.isCameraDataReady());
        assertEquals(Arrays.asList("dataInit 640x360", "dataProcess 345600 bytes 640x360", "dataDestroy"),
                StandIns.nativeCalls());

        // Reopens the camera to read the parameters the safe-mode camera applied.
        Camera.Parameters used = Camera.open(1).getParameters();
        assertEquals(640, used.getPreviewSize().width);
        assertEquals(360, used.getPreviewSize().height);
        assertEquals(Camera.Parameters.WHITE_BALANCE_AUTO, used.getWhiteBalance());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, used.getFlashMode());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, used.getFocusMode());
    }

    @Test
    public void withoutBackCameraOpenReturnsTrueAndStaysPending() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);

        HVRSafeModeCamera camera = new HVRSafeModeCamera();
        assertTrue(camera.openSafeModeCamera());
        // Only a front camera exists, so opening stays pending with a preview width of 0. Closing
        // then makes no native call.
        assertTrue(camera.getOpeningCameraStatus());
        assertEquals(0, camera.getPreviewWidth());
        camera.closeSafeModeCamera();
        assertEquals(Collections.emptyList(), StandIns.nativeCalls());
    }

    @Test
    public void flashIsLeftAloneWhenTheDeviceListsNoFlashModes() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera device = Camera.open(0);
        // Called with no arguments, it lists no flash modes at all.
        shadowOf(device.getParameters()).setSupportedFlashModes();
        device.release();

        HVRSafeModeCamera camera = new HVRSafeModeCamera();
        assertTrue(camera.openSafeModeCamera());
        assertFalse(camera.getOpeningCameraStatus());
        // The flash mode stays null, showing that no flash mode was set.
        assertNull(Camera.open(0).getParameters().getFlashMode());
        camera.closeSafeModeCamera();
    }

    /** A camera that opens but refuses the preview texture. */
    @Implements(Camera.class)
    public static class ShadowTextureRefusingCamera extends ShadowCamera {
        /**
         * Holds the shadow that refused the texture, so the test can check whether that camera was
         * released.
         */
        static ShadowTextureRefusingCamera opened;

        @Implementation
        protected void setPreviewTexture(SurfaceTexture texture) throws IOException {
            opened = this;
            throw new IOException("texture refused");
        }
    }

    @Test
    @Config(shadows = ShadowTextureRefusingCamera.class)
    public void cameraIsReleasedWhenThePreviewTextureIsRefused() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);

        HVRSafeModeCamera camera = new HVRSafeModeCamera();
        assertTrue(camera.openSafeModeCamera());
        assertTrue(camera.getOpeningCameraStatus());
        // The opened camera is released after the texture is refused. Opening stays pending and
        // the native side is never initialised.
        assertTrue(ShadowTextureRefusingCamera.opened.isReleased());
        assertEquals(Collections.emptyList(), StandIns.nativeCalls());
    }
}
