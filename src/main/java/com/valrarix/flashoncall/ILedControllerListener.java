package com.valrarix.flashoncall;

/**
 * Told by LEDController how the camera's torch behaves.
 */
public interface ILedControllerListener {
    /**
     * From the constructor, when looking up a camera throws.
     */
    void cameraStartFailed(Exception e);

    void cameraStartSuccess();

    /**
     * From the constructor, when no camera has a flash.
     */
    void cameraNull();

    void cameraFailed(Exception e);
}
