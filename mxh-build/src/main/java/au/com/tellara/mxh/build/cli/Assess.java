package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.Releases;
import au.com.tellara.mxh.build.report.Closure;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

/** What the commands share: the engine's version, the shipped resources and packs, and the run's files. */
public final class Assess {

    private Assess() {}

    /** The jar's Implementation-Version; the project version when run from classes. */
    public static String engineVersion() {
        String v = Assess.class.getPackage().getImplementationVersion();
        if (v != null) return v;
        try (InputStream in = Assess.class.getResourceAsStream("/mxh/version.properties")) {
            Properties p = new Properties();
            if (in != null) p.load(in);
            return p.getProperty("version", "unknown");
        } catch (Exception e) {
            return "unknown";
        }
    }

    /** A classpath JSON resource as a tree; null when absent or not JSON. */
    public static JsonNode resource(String path) {
        try (InputStream in = Assess.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : Json.MAPPER.readTree(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** The releases whose metadata pack ships in the jar. */
    public static List<String> shippedVersions() {
        return Releases.SHIPPED.stream().filter(v -> resource("mxh/metadata/" + v + "/index.json") != null).toList();
    }

    /** The shipped dictionary of a release, by upper-case object name; empty when it has no pack. */
    public static Map<String, ObjectMeta> readPack(String release) {
        Map<String, ObjectMeta> out = new TreeMap<>();
        JsonNode index = resource("mxh/metadata/" + release + "/index.json");
        if (index == null) return out;
        for (JsonNode o : index.path("objects")) {
            JsonNode meta = resource("mxh/metadata/" + release + "/" + o.asText() + ".json");
            if (meta != null) out.put(o.asText().toUpperCase(Locale.ROOT), ObjectMeta.read(meta));
        }
        return out;
    }

    /** A file's bytes. */
    public static byte[] read(Path path) {
        try {
            return Files.readAllBytes(path);
        } catch (Exception e) {
            throw new HarnessException("read " + path + ": " + e.getMessage(), e);
        }
    }

    /** A path as a record cites it: relative to root with / when under it, else absolute. */
    public static String cite(Path path, Path root) {
        Path p = path.toAbsolutePath().normalize();
        Path r = root.toAbsolutePath().normalize();
        return p.startsWith(r) ? r.relativize(p).toString().replace('\\', '/') : p.toString();
    }

    /** The pack's signature when it has one, else the sha256 of its canonical form. */
    public static String packIdentity(JsonNode pack) {
        String sig = pack.path("signature").asText("");
        return sig.isBlank() ? Json.sha256(Json.canonical(pack)) : sig;
    }

    /** Every file now in out, with its sha256, under the lock's outputs; the lock itself is not one. */
    public static void sealOutputs(ObjectNode lock, Path out) {
        ObjectNode outputs = lock.putObject("outputs");
        try (Stream<Path> w = Files.walk(out)) {
            for (Path p : w.filter(Files::isRegularFile).sorted().toList()) {
                String name = out.relativize(p).toString().replace('\\', '/');
                if (!name.equals("mxh.lock.json")) outputs.put(name, Json.sha256(read(p)));
            }
        } catch (HarnessException e) {
            throw e;
        } catch (Exception e) {
            throw new HarnessException("seal outputs in " + out + ": " + e.getMessage(), e);
        }
    }

    /** The upgraded system as verify-closure reads it. */
    public abstract static class Upgraded implements Closure.Estate {

        public abstract void birt(Map<String, JsonNode> records);

        public abstract int addedAtTarget();

        public abstract int addedPresent();

        public abstract List<Path> read();
    }

    public static Upgraded upgraded(Path export, List<Path> codeDirs, List<Path> javaJars, String from, String to,
                                    Path root) {
        throw new UnsupportedOperationException("issue 6: Assess.upgraded");
    }
}
