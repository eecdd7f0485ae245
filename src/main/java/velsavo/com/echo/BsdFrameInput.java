/*
 * The left and right BSD inputs cut from camera frames.
 */
package velsavo.com.echo;

final class BsdFrameInput {
}
