/*
 * Runs BsdProfileCacheProbe in a child JVM and checks its exit code and output. Exit 0 comes only
 * with the native library folder, the profile, the hash of its bytes and size, and the size 416 x
 * 416. A wrong size, a missing size, or a folder without the library each give exit 1.
 */
package velsavo.com.echo;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BsdProfileCacheProbeTest {
    @Test
    public void probeAcceptsOnlyAMatchingProfile() throws Exception {
        File profile = File.createTempFile("bsd", ".profile");
        byte[] content = "profile-v1".getBytes();
        Files.write(profile.toPath(), content);
        String lib = new File("target/native").getAbsolutePath();
        // The hash covers the profile bytes followed by width and height, both 416.
        String hash = fnv(content, 416, 416);

        assertEquals("0 BSD_CURRENT_CACHE_READY", probe(lib, profile.getPath(), hash, "416", "416"));
        assertEquals("1 BSD_CURRENT_CACHE_UNAVAILABLE", probe(lib, profile.getPath(), hash, "352", "352"));
        assertEquals("1 BSD_CURRENT_CACHE_UNAVAILABLE", probe(lib, profile.getPath(), hash));
        // The profile's temporary folder holds no native library.
        assertEquals("1 BSD_CURRENT_CACHE_UNAVAILABLE", probe(profile.getParent(), profile.getPath(), hash, "416", "416"));
    }

    private static String probe(String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = "target/classes";
        cmd[3] = BsdProfileCacheProbe.class.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        // stderr is merged into the output. All output is read before waitFor, so a full pipe
        // cannot block the child.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        return p.waitFor() + " " + out;
    }

    private static String fnv(byte[] data, int w, int h) {
        // FNV-1a 64-bit runs over the data, then the 8 size bytes: XOR each byte, then multiply by
        // the prime. The result is printed as 16 zero-padded hex digits.
        long hash = 0xcbf29ce484222325L;
        byte[] size = new byte[8];
        IntCodec.write(w, size, 0);
        IntCodec.write(h, size, 4);
        for (byte[] part : new byte[][]{data, size}) {
            for (byte b : part) hash = (hash ^ (b & 0xff)) * 0x100000001b3L;
        }
        return String.format("%016x", hash);
    }
}
