/*
 * Answers a socket query whose payload is a key name. It reads or executes that key on the vehicle
 * signal source, formats the result as text and writes it back. If the vehicle source is not
 * initialized it returns 0 and writes nothing; otherwise it returns the length of the reply
 * string.
 */
package velsavo.com.echo;

import android.annotation.SuppressLint;
import android.util.Log;

import com.util.log.Logs;

import java.net.Socket;

public final class EchoVehicleInfoHandler implements EchoMain.OnMsgHandler {
    private static final String TAG = "Echo_BYDInfos";

    @Override
    @SuppressLint("DefaultLocale")
    public int OnMsg(Socket socket, byte[] header, int payloadLength, byte[] payload, int remaining) {
        // Calling vehicle() also marks hardware sources as used, so installSources fails once the
        // first message has arrived.
        if (!EchoHardware.inst().vehicle().isInitialized()) {
            return 0;
        }

        // Decodes the whole payload array with the default charset, ignoring payloadLength, so the
        // array must hold exactly the key.
        String key = new String(payload);
        // An unknown key leaves ret empty, so the client gets an empty reply and the method
        // returns 0.
        String ret = "";
        EchoVehicleSignalSource vehicle = EchoHardware.inst().vehicle();
        if (key.equals("VIN")) {
            ret = (String) vehicle.get("vehicle.vin");
        } else if (key.equals("ModelName")) {
            // Numeric values go through Number.intValue, so 3.7 is sent as "3". A null or
            // non-numeric value throws here, before anything is sent.
            ret = String.format("%d", ((Number) vehicle.get("vehicle.modelCode")).intValue());
        } else if (key.equals("Speed")) {
            // One decimal place, so 42.56 becomes "42.6". No Locale is passed, so the decimal
            // separator follows the default locale.
            ret = String.format("%.1f", ((Number) vehicle.get("vehicle.speedKph")).doubleValue());
        } else if (key.equals("Brake")) {
            ret = String.format("%d", ((Number) vehicle.get("vehicle.brakeDepth")).intValue());
        } else if (key.equals("Accelerate")) {
            ret = String.format("%d", ((Number) vehicle.get("vehicle.acceleratorDepth")).intValue());
        } else if (key.equals("Gear")) {
            ret = String.format("%d", ((Number) vehicle.get("vehicle.gear")).intValue());
        } else if (key.equals("LT")) {
            ret = String.format("%d", ((Number) vehicle.get("vehicle.turn.left")).intValue());
        } else if (key.equals("RT")) {
            ret = String.format("%d", ((Number) vehicle.get("vehicle.turn.right")).intValue());
        } else if (key.equals("AT")) {
            ret = (String) vehicle.get("vehicle.lightStates");
        } else if (key.equals("Ver")) {
            // A fixed number, not read from the vehicle.
            ret = String.valueOf(10107);
        } else if (key.equals("NAVI_SCREEN")) {
            // The NAVI_* keys run commands instead of reads, so a query can change the screen
            // state; the reply is whatever string the command returns.
            ret = (String) vehicle.execute("vehicle.navigationScreen.on");
        } else if (key.equals("NAVI_SCREEN_OFF")) {
            ret = (String) vehicle.execute("vehicle.navigationScreen.off");
        } else if (key.equals("NAVI_SCREEN_KEEP")) {
            ret = (String) vehicle.execute("vehicle.navigationScreen.keep");
        } else if (key.equals("NAVI_SCREEN_STOP")) {
            ret = (String) vehicle.execute("vehicle.navigationScreen.stop");
        } else if (key.equals("NAVI_TYPE")) {
            ret = (String) vehicle.execute("vehicle.navigationScreen.type");
        } else if (key.equals("AC_SET_TEMP_20")) {
            ret = (String) vehicle.execute("vehicle.ac.setMainTemperature20");
        }

        Logs.of(TAG).printf("Query key : %s,ret : %s", key, ret);

        // A send failure is logged with its stack trace and not rethrown, and the reply length is
        // still returned.
        try {
            SocketMessageWriter.write(socket, ret.getBytes());
        } catch (Exception ex) {
            Logs.of(TAG).printf("BYDInfo send data error : %s", ex);
            Logs.of(TAG).print(Log.getStackTraceString(ex));
        }

        // The count is in chars, which differs from the bytes written when ret has non-ASCII
        // characters.
        return ret.length();
    }
}
