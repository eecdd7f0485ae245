/*
 * The camera provider: opens the car's cameras (CarCamera) and its panorama view control.
 */
package velsavo.com.echo;

import android.content.Context;

import com.app.log.Logger;

/**
 * Opens cameras only through CarCamera. Because hasCameraCatalog always answers true, getCameraID
 * always asks CarCamera for the model's id. open gives null for an id CarCamera reports as absent,
 * and openLegacy behaves exactly like open. preload always succeeds, and the library path is only
 * logged.
 */
final class DefaultCameraProvider implements EchoCameraProvider {
    @Override
    public boolean preload(Context context) {
        return true;
    }

    @Override
    public void addNativeLibraryPath(String libraryDirectory) {
        Logger.get("L1BG_Camera").info("Camera library path : " + libraryDirectory);
    }

    @Override
    public int getCameraID(String vehicleModel) {
        return hasCameraCatalog() ? CarCamera.cameraIdFor(vehicleModel) : -1;
    }

    @Override
    public boolean hasCameraCatalog() {
        return true;
    }

    @Override
    public EchoCameraSource open(int id) {
        return CarCamera.exists(id) ? new CarCamera(id) : null;
    }

    @Override
    public EchoCameraSource openLegacy(int id) {
        return open(id);
    }

    @Override
    public EchoApaViewControl createApaViewControl() {
        return new RealEchoApaViewControl();
    }
}
