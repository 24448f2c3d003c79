/*
 * Holds the flash on through the legacy Camera API: it starts a preview onto a SurfaceTexture,
 * then switches between prebuilt torch and off parameter sets. The camera comes from
 * TorchController.getInstance, which must open it first.
 */
package today.app.musicstrobe;

import android.graphics.SurfaceTexture;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class TextureTorchController extends TorchController {

    private static final String logTag = TextureTorchController.class.getSimpleName() + ": ";
    private final SurfaceTexture previewTexture = new SurfaceTexture(0);

    /**
     * An IOException from setPreviewTexture leaves getInstance's outer catch to return null.
     */
    TextureTorchController() throws IOException {
        camera.setPreviewTexture(previewTexture);
        camera.startPreview();
        parameters = camera.getParameters();
        parameters.setFlashMode("torch");
        offParams = camera.getParameters();
        offParams.setFlashMode("off");
    }

    public final void turnOn() {
        camera.setParameters(parameters);
    }

    public final void turnOff() {
        camera.setParameters(offParams);
    }

    /**
     * The base release runs first, stopping the preview that uses this texture before the texture
     * is freed.
     */
    @Override
    final void release() {
        super.release();
        previewTexture.release();
    }

}
