/*
 * The camera provider on the car: opens the car's cameras and panorama view control.
 */
package velsavo.com.echo;

import android.content.Context;

final class DefaultCameraProvider implements EchoCameraProvider {
    @Override
    public boolean preload(Context context) {
        return false;
    }

    @Override
    public void addNativeLibraryPath(String libraryDirectory) {
    }

    @Override
    public int getCameraID(String vehicleModel) {
        return -1;
    }

    @Override
    public boolean hasCameraCatalog() {
        return false;
    }

    @Override
    public EchoCameraSource open(int id) {
        return null;
    }

    @Override
    public EchoCameraSource openLegacy(int id) {
        return null;
    }

    @Override
    public EchoApaViewControl createApaViewControl() {
        return null;
    }
}
