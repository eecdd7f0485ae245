/*
 * Declares native entry points that feed RGB frames to local and FCP detection, read a generation
 * counter and set FCP sensitivity. The class only loads the native library and cannot be
 * instantiated.
 */
package com.velsavo.adas;

/** Frame-input and detection natives from libL1Detect. */
public final class GpuYuvInput {
    static { System.loadLibrary("L1Detect"); }
    private GpuYuvInput() {}

    /** Native generation counter. */
    public static native long generation();
    /** Evaluates one local detection frame. */
    public static native int detectLocal(int detectorKind, byte[] rgb,
                                         int frameWidth, int frameHeight,
                                         float bumperHash, boolean bumperReady,
                                         long timestamp);
    /** Evaluates FCP into {@code output}. */
    public static native int detectFcp(byte[] rgb, int frameWidth, int frameHeight,
                                       byte[] output, float sensitivity,
                                       long timestamp);
    /** Sets the FCP sensitivity. */
    public static native int setFcpSensitivity(int value);
}
