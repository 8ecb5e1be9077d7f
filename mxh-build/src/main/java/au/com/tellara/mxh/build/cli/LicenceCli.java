package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.licence.Packs;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** The packs as doctor reads them: from the jar, or from a folder named with --dir. */
final class LicenceCli {

    private LicenceCli() {}

    static Path readRoot(Map<String, List<String>> o) {
        throw new UnsupportedOperationException("issue 3: LicenceCli.readRoot");
    }

    static List<String> readVersions(Path root, Map<String, List<String>> o) {
        throw new UnsupportedOperationException("issue 3: LicenceCli.readVersions");
    }

    static Packs.Manifest manifest(Path root, String release) {
        throw new UnsupportedOperationException("issue 3: LicenceCli.manifest");
    }

    static List<String> integrity(Path root, String release) {
        throw new UnsupportedOperationException("issue 3: LicenceCli.integrity");
    }
}
