/*
 * Vehicle signals read from the car's devices through BYDInfos; commands run on BYDInfos and the
 * devices, and subscriptions go to the shared event dispatcher.
 */
package velsavo.com.echo;

import android.content.Context;
import android.hardware.bydauto.BYDAutoEventValue;

import java.util.Arrays;
import java.util.List;

/**
 * Answers dotted vehicle keys from the BYDInfos singleton. get maps each key to a device property,
 * and execute maps command names to BYDInfos calls or to the ac device. read wraps get with status
 * and type checks. initialize must succeed first; until then isAvailable is false and read reports
 * NOT_READY. Subscriptions are not kept here but in EchoHardware's shared event dispatcher.
 */
final class DefaultVehicleSignalSource implements EchoVehicleSignalSource {
    /**
     * The only keys isAvailable accepts; read answers any other key with NOT_SUPPORTED, even while
     * initialized.
     */
    private static final List<String> KEYS = Arrays.asList("vehicle.vin", "vehicle.modelCode", "vehicle.speedKph",
            "vehicle.brakeDepth", "vehicle.acceleratorDepth", "vehicle.gear", "vehicle.turn.left",
            "vehicle.turn.right", "vehicle.lightStates");
    /**
     * Volatile so that reads on other threads see the result of initialize.
     */
    private volatile boolean initialized;

    @Override
    public boolean initialize(Context context) {
        initialized = BYDInfos.Inst().Init(context);
        return initialized;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean isAvailable(String key) {
        return initialized && KEYS.contains(key);
    }

    @Override
    public Object get(String key, Object... arguments) {
        BYDInfos infos = BYDInfos.Inst();
        BydLightDevice light = infos.getBYDLight();
        switch (key) {
            case "vehicle.vin":
                return infos.getBYDBodywork().getString(BydBodyworkDevice.VIN);
            case "vehicle.modelCode":
                return infos.getBYDBodywork().get(BydBodyworkDevice.MODEL_CODE);
            case "vehicle.speedKph":
                // Speed arrives as text and is parsed, so non-numeric text throws
                // NumberFormatException; read reports that as FAILED.
                return Double.parseDouble(infos.getBYDSpeed().getString(BydSpeedDevice.SPEED));
            case "vehicle.brakeDepth":
                return infos.getBYDSpeed().get(BydSpeedDevice.BRAKE);
            case "vehicle.acceleratorDepth":
                return infos.getBYDSpeed().get(BydSpeedDevice.ACCELERATOR);
            case "vehicle.gear":
                return infos.getBYDSpeed().get(BydSpeedDevice.GEAR);
            case "vehicle.turn.left":
                return light.get(BydLightDevice.TURN_LEFT);
            case "vehicle.turn.right":
                return light.get(BydLightDevice.TURN_RIGHT);
            case "vehicle.lightStates":
                // Gives one line of four raw light values, for example LT:1,RT:0,LB:1,HB:0.
                return String.format("LT:%d,RT:%d,LB:%d,HB:%d", light.get(BydLightDevice.TURN_LEFT),
                        light.get(BydLightDevice.TURN_RIGHT), light.get(BydLightDevice.LOW_BEAM),
                        light.get(BydLightDevice.HIGH_BEAM));
            default:
                return null;
        }
    }

    @Override
    public Object execute(String command, Object... arguments) {
        BYDInfos infos = BYDInfos.Inst();
        switch (command) {
            case "vehicle.navigationScreen.on":
                return infos.SetNaviScreen();
            case "vehicle.navigationScreen.off":
                return infos.SetNaviScreenOff();
            case "vehicle.navigationScreen.keep":
                return infos.StartNaviKeepAlive();
            case "vehicle.navigationScreen.stop":
                return infos.StopNaviKeepAlive();
            case "vehicle.navigationScreen.type":
                return infos.GetNaviType();
            case "vehicle.ac.setMainTemperature20":
                // The value 20 goes into the event value's int field; the device's answer is
                // returned as text after a label.
                BYDAutoEventValue value = new BYDAutoEventValue();
                value.intValue = 20;
                return "SetMainTemperature:" + infos.getBYDAc().set(new int[]{BydAcDevice.MAIN_TEMPERATURE}, value);
            default:
                return null;
        }
    }

    @Override
    public <T> EchoHardwareValue<T> read(String key, Class<T> type, Object... arguments) {
        // Checks run in this order: not initialized, key not listed, get throwing, then a value of
        // the wrong type.
        if (!initialized) return EchoHardwareValue.failure(EchoHardwareValue.Status.NOT_READY, "not initialized");
        if (!isAvailable(key)) return EchoHardwareValue.failure(EchoHardwareValue.Status.NOT_SUPPORTED, key);
        Object value;
        try {
            value = get(key, arguments);
        } catch (RuntimeException e) {
            return EchoHardwareValue.failure(EchoHardwareValue.Status.FAILED, e.toString());
        }
        // The match is by instance: speedKph read as Double.class succeeds, but read as
        // Integer.class gives TYPE_MISMATCH because get boxes a double.
        if (!type.isInstance(value)) {
            return EchoHardwareValue.failure(EchoHardwareValue.Status.TYPE_MISMATCH, key + " is " + value.getClass().getSimpleName());
        }
        return EchoHardwareValue.ok(type.cast(value));
    }

    @Override
    public void subscribe(String key, Listener listener) {
        // Listeners go to the shared dispatcher, so they are held there whether or not this source
        // was ever initialized.
        EchoHardware.inst().events().add(key, listener);
    }

    @Override
    public void unsubscribe(String key, Listener listener) {
        EchoHardware.inst().events().remove(key, listener);
    }
}
