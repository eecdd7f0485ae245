/*
 * The service's places: BASE_DIR from the system property echo.base (ends in "/"), and the log
 * folder under it.
 */
package velsavo.com.echo;

final class RunAVMCameraThread {
    static final String BASE_DIR = withSlash(System.getProperty("echo.base", "/sdcard/L1/"));
    static final String LOG_DIR = BASE_DIR + "Log/";

    private RunAVMCameraThread() {
    }

    private static String withSlash(String dir) {
        return dir.endsWith("/") ? dir : dir + "/";
    }
}
