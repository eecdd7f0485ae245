/*
 * System properties and settings of the host.
 */
package velsavo.com.echo;

final class DefaultSystemValueSource implements EchoSystemValueSource {
    @Override
    public String getProperty(String key, String defaultValue) {
        return defaultValue;
    }

    @Override
    public String getSetting(String key, String defaultValue) {
        return defaultValue;
    }

    @Override
    public String getPropertyFromCommand(String command) {
        return null;
    }
}
