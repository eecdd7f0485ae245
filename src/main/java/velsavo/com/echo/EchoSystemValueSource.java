/*
 * Reads system properties and settings by key with a caller default, or a property through a
 * command string.
 */
package velsavo.com.echo;

public interface EchoSystemValueSource {
    String getProperty(String key, String defaultValue);

    String getSetting(String key, String defaultValue);

    String getPropertyFromCommand(String command);
}
