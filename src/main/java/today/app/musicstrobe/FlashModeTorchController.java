package today.app.musicstrobe;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class FlashModeTorchController extends TorchController {

    private static final String logTag = FlashModeTorchController.class.getSimpleName() + ": ";
    private Camera.Parameters params;
    private Camera camera2;

    FlashModeTorchController() {
        offParams = camera2.getParameters();
        offParams.setFlashMode("off");
    }

    /**
     * Each call sets flash "on", applies it, then re-reads the parameters and sets "off", giving
     * one on-off pulse per call.
     */
    public final void turnOn() {
        camera2.cancelAutoFocus();
        params.setFlashMode("on");
        camera2.setParameters(params);
        params = camera2.getParameters();
        params.setFlashMode("off");
        camera2.setParameters(params);
    }

}
