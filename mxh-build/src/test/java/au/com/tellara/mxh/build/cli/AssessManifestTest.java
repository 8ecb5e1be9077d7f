/*
 * Checks that AssessManifest.read turns a package folder's manifest.yaml into paths resolved under
 * that folder, and that it refuses a folder that has none.
 */
package au.com.tellara.mxh.build.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.tellara.mxh.kernel.HarnessException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssessManifestTest {

    @Test
    void pathsResolveAgainstThePackage(@TempDir Path pkg) throws Exception {
        // code is given as one path and javaJars as a list, yet both come back as lists; the empty
        // security string reads as absent, the same as configuration, which the YAML omits.
        Files.writeString(pkg.resolve("manifest.yaml"),
                "code: scripts\njavaJars: [lib/a.jar, lib/b.jar]\nlaunchPoints: lp/launch.json\nsecurity: ''\n");
        AssessManifest m = AssessManifest.read(pkg);
        assertEquals(List.of(pkg.resolve("scripts")), m.code());
        assertEquals(List.of(pkg.resolve("lib/a.jar"), pkg.resolve("lib/b.jar")), m.javaJars());
        assertEquals(pkg.resolve("lp/launch.json"), m.launchPoints());
        assertNull(m.configuration());
        assertNull(m.security());
    }

    @Test
    void aFolderWithNoManifestIsRefused(@TempDir Path dir) {
        // The refusal is a HarnessException, the kind the command line prints before exiting 2.
        HarnessException e = assertThrows(HarnessException.class, () -> AssessManifest.read(dir));
        assertTrue(e.getMessage().contains("no manifest.yaml"));
    }
}
