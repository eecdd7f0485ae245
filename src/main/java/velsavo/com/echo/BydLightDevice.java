/*
 * The project's wrapper of one of the car's devices.
 */
package velsavo.com.echo;

final class BydLightDevice {
}
