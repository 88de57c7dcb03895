/*
 * Opens the first back-facing camera and streams its preview frames into the native safe-mode
 * processor. openSafeModeCamera creates a placeholder SurfaceTexture, finds the back camera, opens
 * it with this object as the preview callback, picks a preview size and starts the preview. It
 * then passes that size to the native side through dataInit. Each frame in onPreviewFrame goes to
 * dataProcess at the same size and sets the readiness flag read by isCameraDataReady.
 * closeSafeModeCamera stops callbacks, releases the camera, calls dataDestroy and releases the
 * texture; open and close are synchronized on the instance, but the frame callback is not.
 */
package com.huawei.vrlab;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.List;

public class HVRSafeModeCamera implements Camera.PreviewCallback{

    private static final String TAG = "SafeModeCamera";

    private Camera mCamera;
    /**
     * Set only after a successful connect; it makes repeated open calls return early and makes
     * close skip camera teardown when nothing was opened.
     */
    private boolean cameraOpenFlag = false;
    private int cameraIdx = -1;
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;
    private boolean isPreviewDataReady = false;
    private Thread mOpenCameraThread = null;
    private boolean mOpenCameraThreadStatus = false;

    // Dummy id is used to create Surfacetexture  which has no real meaning here
    private static final int SURFACE_TEXTURE_ID = 1234;
    private SurfaceTexture surfacetexture = null;

    /**
     * initCamera must run before connectCamera, because connectCamera opens the index that
     * initCamera stores in cameraIdx. dataInit is called only after a successful connect, so it
     * receives the chosen preview size.
     */
    public synchronized boolean openSafeModeCamera(){
        if(cameraOpenFlag) return true;

        // A texture left by an earlier failed open is released before it is replaced.
        if (surfacetexture != null) surfacetexture.release();
        try{
            surfacetexture = new SurfaceTexture(SURFACE_TEXTURE_ID);
        }catch(Surface.OutOfResourcesException e){
            Log.e(TAG, "Failed to create SurfaceTexture");
            e.printStackTrace();
            return false;
        }

        // Read through getOpeningCameraStatus; it is cleared only on the successful path below.
        mOpenCameraThreadStatus = true;

        if (initCamera()) {
            if (connectCamera()) {
                cameraOpenFlag = true;
                mOpenCameraThreadStatus = false;

                if (HVRPlugin.mSafeModeNative != null) {
                    HVRPlugin.mSafeModeNative.dataInit(mPreviewWidth, mPreviewHeight);
                }

            }
        }

        return true;
    }


    public synchronized void closeSafeModeCamera() {
        if (cameraOpenFlag) {
            // Cleared first so callers polling isCameraDataReady see false before the camera is
            // torn down.
            isPreviewDataReady = false;

            // The preview callback is removed here, before dataDestroy below, so no later frame
            // reaches dataProcess after native teardown.
            disconnectCamera();

            if (HVRPlugin.mSafeModeNative != null) {
                HVRPlugin.mSafeModeNative.dataDestroy();
            }

            cameraOpenFlag = false;
        }

        // Runs even when no camera was open, so a texture left by an open that did not finish is
        // still released.
        if (surfacetexture != null) surfacetexture.release();
        surfacetexture = null;
    }

    public boolean getOpeningCameraStatus(){
        return this.mOpenCameraThreadStatus;
    }

    private boolean initCamera(){
        cameraIdx = findBackCamera();
        if(cameraIdx == -1){
            Log.e(TAG, "initCamera failed");
            return false;
        }
        return true;
    }


    /**
     * Returns the lowest id whose facing is back, or -1 when there is none, including on a device
     * that reports zero cameras.
     */
    private int findBackCamera(){
        int camId = 0;
        Camera.CameraInfo caminfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for(camId=0; camId < cameraCount; camId++){
            Camera.getCameraInfo(camId, caminfo);
            if(caminfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
                return camId;
            }
        }
        return -1;
    }

    /**
     * The callback and texture must be attached before startPreview at the end; any open or
     * texture failure releases the camera and returns false before parameters are touched.
     */
    private boolean connectCamera(){
        try{
            //open mCamera
            mCamera = Camera.open(cameraIdx);
            //set call back function
            mCamera.setPreviewCallback(this);
            //set dummy surfacetexture
            mCamera.setPreviewTexture(surfacetexture);

        }catch(RuntimeException e){
            Log.e(TAG, "Failed to open camera");
            e.printStackTrace();
            if (mCamera != null) { mCamera.release(); mCamera = null; }
            return false;
        }
        catch(IOException e){
            Log.e(TAG, "Failed to setPreviewTexture");
            e.printStackTrace();
            if (mCamera != null) { mCamera.release(); mCamera = null; }
            return false;
        }
        Camera.Parameters params = mCamera.getParameters();

        //Find the closest size.
        int w = 640, h = 480;
        mPreviewWidth  = w;
        mPreviewHeight = h;
        // Sizes whose distance |w-640|+|h-480| exceeds 12000 are never chosen; if no size
        // qualifies, the 640x480 preset is kept.
        int bestSum = 12000;
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        for(int i=0; i<sizes.size(); i++){
            Camera.Size cursize = sizes.get(i);
            int curSum = Math.abs(cursize.width-w)+ Math.abs(cursize.height-h);
            // For example, with 1280x720, 640x480 and 320x240 the distances are 880, 0 and 560, so
            // 640x480 wins. Because the test uses <=, a tie goes to the later entry in the list.
            if(curSum <= bestSum ){
                mPreviewWidth  = cursize.width;
                mPreviewHeight = cursize.height;
                bestSum = curSum;
            }
        }

        params.setPreviewSize(mPreviewWidth, mPreviewHeight);

        //set auto white balance
        String whitebalMode = Camera.Parameters.WHITE_BALANCE_AUTO;
        params.setWhiteBalance(whitebalMode);

        //set auto focus
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(
                Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        //turn off flash
        List<String> flashModes = params.getSupportedFlashModes();
        // As with focus, a device without a flash lists no flash modes and rejects this one.
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        //commit parameters to camera
        mCamera.setParameters(params);
        //start preview
        mCamera.startPreview();
        return true;
    }

    private void disconnectCamera(){
        if(cameraIdx != -1){
            //stop preview
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            //release camera source
            mCamera.release();
            mCamera = null;
        }

    }

    public boolean isCameraDataReady() {
        return isPreviewDataReady;
    }

    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    /**
     * Each buffer is passed with the size chosen in connectCamera, so the native side reads it at
     * that width and height. The ready flag turns true after the first processed frame and stays
     * true until closeSafeModeCamera.
     */
    @Override
    public void onPreviewFrame(byte[] buffer, Camera camera) {
        //process the buffer data, call jni dataProcess
        if (HVRPlugin.mSafeModeNative !=null) {
            HVRPlugin.mSafeModeNative.dataProcess(buffer, mPreviewWidth, mPreviewHeight);
            if (false == isPreviewDataReady) isPreviewDataReady = true;
        }
    }
}
