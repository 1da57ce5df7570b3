/*
 * Callback for camera-detected events, of which BASIC_GESTURE is the only kind.
 */
package com.landato.trinus.camera;

public interface CameraConsumer {
    enum CameraEvent {
        BASIC_GESTURE
    }

    void cameraEvent(CameraEvent event);
}
