/*
 * System properties and settings of the host, and a value printed by a shell command.
 */
package velsavo.com.echo;

import android.app.ActivityThread;
import android.app.Application;
import android.os.SystemProperties;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reads host values in three ways: a system property with a fallback, a setting from the current
 * application's resolver, and the first output line of a shell command.
 */
final class DefaultSystemValueSource implements EchoSystemValueSource {
    @Override
    public String getProperty(String key, String defaultValue) {
        return SystemProperties.get(key, defaultValue);
    }

    @Override
    public String getSetting(String key, String defaultValue) {
        Application app = ActivityThread.currentApplication();
        String value = app == null ? null : Settings.Global.getString(app.getContentResolver(), key);
        // The Global table is tried before the System table; with no current application, neither
        // is read and defaultValue is returned.
        if (value == null && app != null) value = Settings.System.getString(app.getContentResolver(), key);
        return value != null ? value : defaultValue;
    }

    @Override
    public String getPropertyFromCommand(String command) {
        try {
            Process process = new ProcessBuilder("sh", "-c", command).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line = reader.readLine();
                // Waits for the process only after its first line is read. Empty output gives
                // null, and so does any failure to start the command or read its output.
                process.waitFor();
                return line == null ? null : line.trim();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
