/*
 * Process-wide registry for the camera, vehicle signal and system value sources, starting with
 * default implementations. Fetching any source through camera, vehicle or system marks the sources
 * as used. After that, installSources refuses any replacement, so custom sources must be installed
 * before the first lookup. notifyVehicle converts the key through EventKeyMapper and passes it to
 * the shared dispatcher with the value and the current time.
 */
package velsavo.com.echo;

public final class EchoHardware {
    private static final EchoHardware INSTANCE = new EchoHardware();
    private final EventDispatcher events = new EventDispatcher();
    private boolean sourcesUsed;
    private EchoCameraProvider cameras = new DefaultCameraProvider();
    private EchoVehicleSignalSource vehicleSignals = new DefaultVehicleSignalSource();
    private EchoSystemValueSource systemValues = new DefaultSystemValueSource();

    private EchoHardware() {
    }

    public static EchoHardware inst() {
        return INSTANCE;
    }

    /**
     * Shares the lock with installSources, so a lookup never sees a partly replaced set of
     * sources.
     */
    public synchronized EchoCameraProvider camera() {
        sourcesUsed = true;
        return cameras;
    }

    public synchronized EchoVehicleSignalSource vehicle() {
        sourcesUsed = true;
        return vehicleSignals;
    }

    public synchronized EchoSystemValueSource system() {
        sourcesUsed = true;
        return systemValues;
    }

    EventDispatcher events() {
        return events;
    }

    public synchronized void installSources(EchoCameraProvider cameraProvider, EchoVehicleSignalSource vehicleSource, EchoSystemValueSource systemSource) {
        if (sourcesUsed) {
            throw new IllegalStateException("Hardware sources already in use");
        }
        if (cameraProvider == null || vehicleSource == null || systemSource == null) {
            throw new IllegalArgumentException("null hardware source");
        }
        cameras = cameraProvider;
        vehicleSignals = vehicleSource;
        systemValues = systemSource;
    }

    /**
     * Needs no lock because it only uses the final dispatcher.
     */
    public void notifyVehicle(String key, Object value) {
        events.dispatch(EventKeyMapper.toKey(key), value, System.currentTimeMillis());
    }
}
