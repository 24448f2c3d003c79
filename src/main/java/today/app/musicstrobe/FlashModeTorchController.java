/*
 * Flashes on cameras without a torch mode by setting flash mode on and straight back off on each
 * turnOn; turning off uses the base class's off parameters.
 */
package today.app.musicstrobe;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class FlashModeTorchController extends TorchController {

    private static final String logTag = FlashModeTorchController.class.getSimpleName() + ": ";

    FlashModeTorchController() {
        // Relies on TorchController.getInstance having opened the camera first.
        offParams = camera.getParameters();
        offParams.setFlashMode("off");
    }

    public final void turnOn() {
        camera.cancelAutoFocus();
        parameters.setFlashMode("on");
        camera.setParameters(parameters);
        parameters = camera.getParameters();
        parameters.setFlashMode("off");
        camera.setParameters(parameters);
    }

}
