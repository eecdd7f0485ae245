/*
 * Factory for camera sources: maps a vehicle model to a camera id, opens sources by id or through
 * the legacy path, and creates EchoApaViewControl instances.
 */
package velsavo.com.echo;

import android.content.Context;

public interface EchoCameraProvider {
    boolean preload(Context context);

    void addNativeLibraryPath(String libraryDirectory);

    int getCameraID(String vehicleModel);

    boolean hasCameraCatalog();

    EchoCameraSource open(int id);

    EchoCameraSource openLegacy(int id);

    EchoApaViewControl createApaViewControl();
}
