/*
 * Tests the self-update command against a release site laid out in a temporary folder and reached
 * through a file URI, so no network is used. The release helper writes latest.json naming the
 * version, then the jar and a SHA256SUMS line carrying whatever hash the caller chooses. The first
 * test checks for an update, installs it, then shows that a running jar outside the home folder is
 * refused. The second lists a hash the jar can't match, so the install must fail and leave the
 * running jar as it was.
 */
package au.com.tellara.mxh.build.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateTest {

    @TempDir
    Path tmp;

    /** A release folder as the publisher lays it out: latest.json, v<version>/SHA256SUMS and the jar. */
    private String release(String version, byte[] jar, String listedHash) throws Exception {
        // The jar sits in releases/v<version>, latest.json one level up in releases, and the
        // returned base URI is that releases folder.
        Path rel = Files.createDirectories(tmp.resolve("releases").resolve("v" + version));
        Files.writeString(rel.getParent().resolve("latest.json"), "{\"version\":\"" + version + "\"}");
        Files.write(rel.resolve("mxh.jar"), jar);
        // Two spaces between hash and name follow the sha256sum output format.
        Files.writeString(rel.resolve("SHA256SUMS"), listedHash + "  mxh.jar\n");
        return rel.getParent().toUri().toString();
    }

    @Test
    void checksThenInstallsAndSwitches() throws Exception {
        byte[] jar = "the 1.1.0 jar".getBytes(StandardCharsets.UTF_8);
        // Listing the jar's true SHA-256 lets the checksum pass.
        String base = release("1.1.0", jar, Json.sha256(jar));
        Path home = Files.createDirectories(tmp.resolve("home"));
        Path running = Files.writeString(home.resolve("mxh.jar"), "the 1.0.0 jar");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(out, true, StandardCharsets.UTF_8);

        // With --check only the availability line is printed; no versions folder appears, so
        // nothing is installed.
        assertEquals(0, Update.run(Map.of("check", List.of()), ps, base, home, running, "1.0.0", false));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("mxh 1.1.0 is available"));
        assertFalse(Files.exists(home.resolve("versions")));

        // Without options the update installs: the jar is kept under versions/1.1.0 and
        // home/mxh.jar is replaced with its bytes.
        assertEquals(0, Update.run(Map.of(), ps, base, home, running, "1.0.0", false));
        assertEquals("the 1.1.0 jar", Files.readString(home.resolve("mxh.jar")));
        assertTrue(Files.isRegularFile(home.resolve("versions/1.1.0/mxh.jar")));

        Path outside = Files.writeString(tmp.resolve("mxh.jar"), "copied by hand");
        // The same update, with the running jar outside the home folder, returns 2 instead of
        // switching.
        assertEquals(2, Update.run(Map.of(), ps, base, home, outside, "1.0.0", false));
    }

    @Test
    void refusesAJarThatFailsItsChecksum() throws Exception {
        // Sixty-four zeros is a well-formed SHA-256 hex string that the tampered bytes do not
        // match.
        String base = release("1.1.0", "tampered".getBytes(StandardCharsets.UTF_8), "0".repeat(64));
        Path home = Files.createDirectories(tmp.resolve("home"));
        Path running = Files.writeString(home.resolve("mxh.jar"), "the 1.0.0 jar");
        PrintStream ps = new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8);
        HarnessException e = assertThrows(HarnessException.class,
                () -> Update.run(Map.of(), ps, base, home, running, "1.0.0", false));
        assertTrue(e.getMessage().contains("failed its checksum check"));
        // After the failed check neither the versioned copy nor the home jar has changed.
        assertFalse(Files.exists(home.resolve("versions/1.1.0/mxh.jar")));
        assertEquals("the 1.0.0 jar", Files.readString(home.resolve("mxh.jar")));
    }
}
