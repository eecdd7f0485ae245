/*
 * Maps the vehicle's feature ids to event names, and event names to the dotted keys that the
 * vehicle source's get and subscribe use.
 */
package velsavo.com.echo;

import android.hardware.bydauto.BYDAutoFeatureIds;

/**
 * Translates in two steps through one table whose rows hold a feature id, an event name and a
 * dotted key: nameOf turns an id into a name, and toKey turns a name into a key. Chaining the two
 * gives the key for an id, for example 201 to Speed to vehicle.speedKph.
 */
final class EventKeyMapper {
    /**
     * Rows are searched from the top and the first match wins, so the row order decides any
     * repeated id or name.
     */
    private static final Object[][] TABLE = {
        {BydBodyworkDevice.VIN, "VIN", "vehicle.vin"},
        {BydBodyworkDevice.MODEL_CODE, "ModelName", "vehicle.modelCode"},
        {BydSpeedDevice.SPEED, "Speed", "vehicle.speedKph"},
        {BydSpeedDevice.BRAKE, "Brake", "vehicle.brakeDepth"},
        {BydSpeedDevice.ACCELERATOR, "Accelerate", "vehicle.acceleratorDepth"},
        {BydSpeedDevice.GEAR, "Gear", "vehicle.gear"},
        {BydLightDevice.TURN_LEFT, "LT", "vehicle.turn.left"},
        {BydLightDevice.TURN_RIGHT, "RT", "vehicle.turn.right"},
        {BydLightDevice.LOW_BEAM, "LowBeam", "vehicle.light.low"},
        {BydLightDevice.HIGH_BEAM, "HighBeam", "vehicle.light.high"},
        {BydAcDevice.MAIN_TEMPERATURE, "AcTemperature", "vehicle.ac.mainTemperature"},
        {BYDAutoFeatureIds.SET_NAVI_SCREEN_STATUS_SET, "NaviScreen", "vehicle.navigationScreen.status"},
        {BYDAutoFeatureIds.Instrument.INSTRUMENT_NAVI_TYPE_SET, "NaviType", "vehicle.navigationScreen.typeValue"},
    };

    private EventKeyMapper() {
    }

    static String nameOf(int featureId) {
        for (Object[] row : TABLE) {
            if ((int) row[0] == featureId) return (String) row[1];
        }
        // An unknown id becomes a name such as Feature999, which toKey then hands back unchanged
        // as the key.
        return "Feature" + featureId;
    }

    static String toKey(String name) {
        for (Object[] row : TABLE) {
            if (row[1].equals(name)) return (String) row[2];
        }
        // A name not in the table passes through as its own key.
        return name;
    }
}
