/*
 * Drives the flash LED through the camera2 torch API, choosing at construction the first camera id
 * that reports a flash and registering a callback that keeps torchOn in step with that camera.
 * turnOn and turnOff call setTorchMode only when the tracked state differs, so repeated calls do
 * no work. release unregisters the callback. When no flash camera is found the constructor throws
 * NullPointerException, which TorchController.getInstance catches.
 */
package today.app.musicstrobe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.crashlytics.android.Crashlytics;

public class Camera2TorchController extends TorchController {

    private static final String logTag = Camera2TorchController.class.getSimpleName() + ": ";

    private CameraManager.TorchCallback torchCallback;
    private String cameraId;
    /**
     * Local view of the torch state, changed both by turnOn and turnOff and by the system
     * callback.
     */
    private boolean torchOn = false;
    /**
     * Fetched from StrobeActivity.appContext, which must already be set when this controller is
     * built.
     */
    CameraManager cameraManager = null;

    @SuppressLint("WrongConstant")
    Camera2TorchController() {
        cameraManager = (CameraManager) StrobeActivity.appContext.getSystemService(Context.CAMERA_SERVICE);

        cameraId = null;
        try {
            for (String id : cameraManager.getCameraIdList()) {
                // Picks the first camera that reports a flash. The registered callback keeps
                // torchOn in step with torch changes made outside this class to that camera.
                if (cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                    cameraId = id;
                    torchCallback = new CameraManager.TorchCallback() {
                        @Override
                        public void onTorchModeChanged(String cameraId, boolean enabled) {
                            super.onTorchModeChanged(cameraId, enabled);
                            if (cameraId.equals(Camera2TorchController.this.cameraId)) {
                                torchOn = enabled;
                            }
                        }

                        @Override
                        public void onTorchModeUnavailable(String cameraId) {
                            super.onTorchModeUnavailable(cameraId);
                        }
                    };
                    cameraManager.registerTorchCallback(torchCallback, null);
                    break;
                } else {
                    StrobeHelper.logDebug();
                }
            }
        } catch (CameraAccessException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        // Also reached after a CameraAccessException, since cameraId is then still null.
        if (cameraId == null) {
            throw new NullPointerException("Couldn't find LED with camera2");
        }
    }

    @Override
    final void turnOn() throws CameraAccessException {
        if (!torchOn) {
            cameraManager.setTorchMode(cameraId, true);
            torchOn = true;
        }
    }

    @Override
    final void turnOff() throws CameraAccessException {
        if (torchOn) {
            cameraManager.setTorchMode(cameraId, false);
            torchOn = false;
        }
    }

    @Override
    final void release() {
        // Only unregisters the callback; the torch keeps whatever state it had.
        cameraManager.unregisterTorchCallback(torchCallback);
    }

}
