/*
 * Holds the id of the camera whose torch it switches, resolved once in the constructor, and
 * reports the outcome there through one listener callback when a listener is given:
 * cameraStartFailed, cameraNull or cameraStartSuccess. A failure in turnOnLED or turnOffLED marks
 * the controller broken, calls cameraFailed and is rethrown; isBroken never goes back to false, so
 * the owner has to build a new controller.
 */
package com.valrarix.flashoncall;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;

/**
 * Switches the camera's LED through the torch mode of CameraManager. Without a camera id the first
 * camera that has a flash is used; when there is none, or a switch fails, the controller is broken
 * and the owner makes a new one.
 */
public class LEDController {
    private static final String TAG = "LEDController";

    private CameraManager cameraManager;
    private ILedControllerListener listener;
    private String cameraId;
    /**
     * volatile so that a flag set on one thread is seen by another thread that calls isBroken.
     */
    private volatile boolean isBroken;

    public LEDController(Context context, ILedControllerListener listener, String cameraId) {
        this.listener = listener;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // A given id is used as is, without checking that it has a flash.
            this.cameraId = cameraId != null ? cameraId : findCameraWithFlash();
        } catch (CameraAccessException | RuntimeException e) {
            Log.d(TAG, "Camera start failed " + e);
            isBroken = true;
            if (listener != null) listener.cameraStartFailed(e);
            return;
        }
        if (this.cameraId == null) {
            Log.d(TAG, "No camera with a flash");
            isBroken = true;
            if (listener != null) listener.cameraNull();
        } else if (listener != null) {
            listener.cameraStartSuccess();
        }
    }

    private String findCameraWithFlash() throws CameraAccessException {
        for (String id : cameraManager.getCameraIdList()) {
            Boolean hasFlash = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // A missing FLASH_INFO_AVAILABLE value counts as no flash; the first id in
            // getCameraIdList order that has one wins.
            if (Boolean.TRUE.equals(hasFlash)) return id;
        }
        return null;
    }

    public void turnOnLED() throws CameraAccessException {
        setTorch(true);
    }

    public void turnOffLED() throws CameraAccessException {
        setTorch(false);
    }

    private void setTorch(boolean on) throws CameraAccessException {
        try {
            // A null id fails like a camera error, so callers handle one exception type.
            if (cameraId == null) throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "No camera with a flash");
            cameraManager.setTorchMode(cameraId, on);
        } catch (CameraAccessException | RuntimeException e) {
            isBroken = true;
            if (listener != null) listener.cameraFailed(e);
            throw e;
        }
    }

    public boolean isBroken() {
        return isBroken;
    }

    /**
     * Leaves the LED off.
     */
    public void destroy() {
        if (cameraId == null) return;
        // Errors here are only logged: the controller is not marked broken and the listener is not
        // told.
        try {
            cameraManager.setTorchMode(cameraId, false);
        } catch (CameraAccessException | RuntimeException e) {
            Log.d(TAG, "Turn off on destroy failed " + e);
        }
    }
}
