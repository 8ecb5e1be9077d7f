package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.Releases;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.licence.Packs;
import au.com.tellara.mxh.model.MaxVersion;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** The packs as doctor reads them: from the jar, or from a folder named with --dir. */
final class LicenceCli {

    private LicenceCli() {}

    /** The folder named with --dir, or null for the packs in the jar. */
    static Path readRoot(Map<String, List<String>> o) {
        String dir = Main.one(o, "dir", null);
        return dir == null ? null : Path.of(dir);
    }

    /** The releases, oldest first: the jar's shipped ones, or root's folders named like a release. */
    static List<String> readVersions(Path root, Map<String, List<String>> o) {
        if (root == null) return Releases.SHIPPED;
        if (!Files.isDirectory(root)) throw new HarnessException("--dir " + root + " is not a folder");
        try (Stream<Path> s = Files.list(root)) {
            return s.filter(d -> d.getFileName().toString().matches("\\d+(\\.\\d+)+") && Files.isDirectory(d))
                    .map(d -> d.getFileName().toString())
                    .sorted(Comparator.comparing(MaxVersion::parse))
                    .toList();
        } catch (Exception e) {
            throw new HarnessException("read " + root + ": " + e.getMessage(), e);
        }
    }

    /** The release's pack.json, or null when it has none. */
    static Packs.Manifest manifest(Path root, String release) {
        if (root == null) {
            var pack = Assess.resource("mxh/metadata/" + release + "/pack.json");
            return pack == null ? null : Packs.read(pack);
        }
        Path file = root.resolve(release).resolve("pack.json");
        if (!Files.isRegularFile(file)) return null;
        try {
            return Packs.read(Json.MAPPER.readTree(Assess.read(file)));
        } catch (HarnessException e) {
            throw e;
        } catch (Exception e) {
            throw new HarnessException(file + " is not JSON: " + e.getMessage(), e);
        }
    }

    /** The files of the release's manifest that are missing or whose sha256 differs; empty when whole. */
    static List<String> integrity(Path root, String release) {
        Packs.Manifest m = manifest(root, release);
        List<String> bad = new ArrayList<>();
        if (m == null) return bad;
        m.files().forEach((name, sha) -> {
            byte[] bytes = bytes(root, release, name);
            if (bytes == null || !Json.sha256(bytes).equals(sha)) bad.add(name);
        });
        return bad;
    }

    /** A pack file's bytes, or null when it is not there. */
    private static byte[] bytes(Path root, String release, String name) {
        if (root != null) {
            Path file = root.resolve(release).resolve(name);
            return Files.isRegularFile(file) ? Assess.read(file) : null;
        }
        try (InputStream in = LicenceCli.class.getClassLoader()
                .getResourceAsStream("mxh/metadata/" + release + "/" + name)) {
            return in == null ? null : in.readAllBytes();
        } catch (Exception e) {
            throw new HarnessException("read mxh/metadata/" + release + "/" + name + ": " + e.getMessage(), e);
        }
    }
}
