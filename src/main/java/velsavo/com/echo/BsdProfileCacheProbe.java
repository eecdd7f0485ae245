/*
 * Command-line probe that loads libL1Detect.so from the directory in args[0] and passes a profile
 * path, expected hash, width and height to check. It prints a ready marker and exits 0 only when
 * check returns 1. Any other argument count, a bad number or a load error gives exit code 1.
 */
package velsavo.com.echo;

public final class BsdProfileCacheProbe {
    private static native int check(String profilePath, String expectedHash, int width, int height);

    public static void main(String[] args) {
        int exitCode = 1;
        try {
            if (args.length == 5) {
                System.load(args[0] + "/libL1Detect.so");
                if (check(args[1], args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4])) == 1) {
                    exitCode = 0;
                }
            }
        } catch (Throwable ignored) {
            exitCode = 1;
        }
        System.out.println(exitCode == 0 ? "BSD_CURRENT_CACHE_READY" : "BSD_CURRENT_CACHE_UNAVAILABLE");
        System.exit(exitCode);
    }
}
