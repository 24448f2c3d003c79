/*
 * Picks and caches one flash controller per process. On Android M and later it uses the camera2
 * controller; earlier it opens a legacy camera with flash support, then uses the texture-preview
 * controller when torch mode is supported and the flash-mode controller otherwise. The legacy
 * camera and parameter sets are static and shared with subclasses, whose constructors need
 * getInstance to have opened the camera. release clears this state so the next getInstance starts
 * over; null is returned when no usable controller can be made.
 */
package today.app.musicstrobe;

import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.os.Build;

import com.crashlytics.android.Crashlytics;

import today.app.a.amusicstrobe.R;

@SuppressWarnings("deprecation")
abstract class TorchController {

    private static final String logTag = TorchController.class.getSimpleName() + ": ";
    private static TorchController instance;
    static Camera camera;
    static Camera.Parameters parameters;
    static Camera.Parameters offParams;
    private static Camera.Parameters savedParams;

    /**
     * Runs before each subclass constructor body; on pre-M it reads the static camera, so that
     * camera must already be open.
     */
    TorchController() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            savedParams = camera.getParameters();
        }
    }

    static TorchController getInstance() {
        if (instance == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    instance = new Camera2TorchController();
                    return instance;
                } catch (NullPointerException e) {
                    Crashlytics.logException(e);
                }
            } else {
                try {
                    if (camera == null) {
                        int cameraCount = Camera.getNumberOfCameras();

                        // first camera with a usable flash, else the default camera
                        Camera found = null;
                        int i = 0;
                        // A camera whose supported modes are null, empty or only off is released
                        // and the loop moves to the next index; the first one that passes stays
                        // open.
                        for (; i < cameraCount; i++) {
                            found = Camera.open(i);
                            Camera.Parameters params = found.getParameters();
                            if ((params.getFlashMode() != null)
                                    && (!((params.getSupportedFlashModes() == null)
                                    || (params.getSupportedFlashModes().isEmpty()) || ((params.getSupportedFlashModes().size() == 1)
                                    && (params.getSupportedFlashModes().get(0).equals("off")))))) {
                                break;
                            }
                            found.release();
                        }
                        // If no camera passed, found refers to the last released camera, so the
                        // default camera is opened instead; Camera.open() gives null on devices
                        // with no back camera.
                        if (i >= cameraCount) {
                            found = Camera.open();
                        }
                        camera = found;
                    }
                    if (camera == null) {
                        return null;
                    }
                    parameters = camera.getParameters();
                    if (parameters.getSupportedFlashModes() == null) {
                        StrobeHelper.logDebug();
                        return null;
                    }
                    // Torch support picks the texture-preview controller; its IOException reaches
                    // the outer catch below.
                    if (parameters.getSupportedFlashModes().contains("torch")) {
                        try {
                            instance = new TextureTorchController();
                            return instance;
                        } catch (NullPointerException e) {
                            Crashlytics.logException(e);
                            StrobeHelper.logDebug();
                        }
                        return null;
                    }
                    // No torch mode, so the flash-mode controller is used and the missing torch is
                    // reported with the device label.
                    instance = new FlashModeTorchController();

                    Analytics.sendResourceEvent(
                            R.string.ga_category_system,
                            R.string.ga_action_no_torch,
                            Analytics.getDeviceLabel()
                    );

                    return instance;
                } catch (Exception exc) {
                    Crashlytics.logException(exc);
                    return null;
                }
            }
        }
        return instance;
    }

    abstract void turnOn() throws CameraAccessException;

    /**
     * Of the subclasses shown, FlashModeTorchController is the one that inherits this off path.
     */
    void turnOff() throws CameraAccessException{
        if (instance != null) {
            camera.cancelAutoFocus();
            camera.setParameters(offParams);
        }
    }

    /**
     * The finally block runs after both the return and a caught exception, so the camera is always
     * released and all static state reset for the next getInstance.
     */
    void release() {
        if (instance != null) {
            try {
                savedParams = camera.getParameters();
                camera.stopPreview();
                camera.setPreviewDisplay(null);
                return;
            } catch (Exception e) {
                Crashlytics.logException(e);
            } finally {
                // Runs on both the success and failure paths, so the camera is released and the
                // next getInstance opens it again.
                camera.release();
                instance = null;
                camera = null;
                parameters = null;
                offParams = null;
                savedParams = null;
            }
        }
    }

}
