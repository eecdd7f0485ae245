/*
 * The AVM settings kept in L1.json.
 */
package velsavo.com.echo;

final class AvmConfig {
    AvmConfig(String path, boolean create) {
    }
}
