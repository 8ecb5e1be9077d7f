package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.Releases;
import au.com.tellara.mxh.build.report.Closure;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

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

    /**
     * The upgraded system as verify-closure reads it: its data-dictionary export, the files under
     * its code folders, the class files in its jars and the BIRT records supplied. It takes no
     * screens.
     */
    public static final class Upgraded implements Closure.Estate {

        private final String to;
        private final String exported;
        /** Null when no export was supplied. */
        private Set<String> objects;
        /** {@code OBJECT.ATTRIBUTE} to its declaration; null when no export was supplied. */
        private Map<String, Closure.Estate.Attr> attributes;
        /** {@code PARENT|NAME}; null when the export carries no MAXRELATIONSHIP.csv. */
        private Set<String> relationships;
        private final Set<String> packObjects;
        private int addedAtTarget;
        private int addedPresent;
        private final List<String> texts = new ArrayList<>();
        private final Set<String> covered = new TreeSet<>();
        private final List<String> codeRead = new ArrayList<>();
        private final List<Path> read = new ArrayList<>();
        private Map<String, JsonNode> birt;

        private Upgraded(Path export, List<Path> codeDirs, List<Path> javaJars, String from, String to, Path root) {
            this.to = to;
            this.exported = export == null ? null : cite(export, root);
            if (export != null) {
                objects = new TreeSet<>();
                for (Map<String, String> r : csv(export.resolve("MAXOBJECT.csv"), read, "OBJECTNAME"))
                    objects.add(r.get("OBJECTNAME").toUpperCase(Locale.ROOT));
                attributes = new TreeMap<>();
                for (Map<String, String> r : csv(export.resolve("MAXATTRIBUTE.csv"), read, "OBJECTNAME", "ATTRIBUTENAME"))
                    attributes.put(r.get("OBJECTNAME").toUpperCase(Locale.ROOT) + "." + r.get("ATTRIBUTENAME").toUpperCase(Locale.ROOT),
                            new Closure.Estate.Attr(r.getOrDefault("MAXTYPE", r.getOrDefault("TYPE", "")),
                                    number(r.get("LENGTH")), number(r.get("SCALE")), flag(r.get("REQUIRED")),
                                    flag(r.get("PERSISTENT"))));
                Path rel = export.resolve("MAXRELATIONSHIP.csv");
                if (Files.isRegularFile(rel)) {
                    relationships = new TreeSet<>();
                    for (Map<String, String> r : csv(rel, read, "PARENT", "NAME"))
                        relationships.add(r.get("PARENT").toUpperCase(Locale.ROOT) + "|" + r.get("NAME").toUpperCase(Locale.ROOT));
                }
            }
            Map<String, ObjectMeta> target = readPack(to);
            Map<String, ObjectMeta> before = readPack(from);
            packObjects = target.keySet();
            for (ObjectMeta o : target.values()) {
                ObjectMeta old = before.get(o.object());
                for (String a : o.attributes().keySet()) {
                    if (old != null && old.knows(a)) continue;
                    addedAtTarget++;
                    if (attributes != null && attributes.containsKey(o.object() + "." + a)) addedPresent++;
                }
            }

            for (Path dir : codeDirs) {
                if (!Files.isDirectory(dir)) throw new HarnessException("--code " + dir + " is not a directory");
                int start = read.size();
                try (Stream<Path> w = Files.walk(dir)) {
                    for (Path p : w.filter(Files::isRegularFile).sorted().toList()) {
                        texts.add(new String(Assess.read(p), StandardCharsets.UTF_8));
                        covered.add(cite(p, root));
                        read.add(p);
                    }
                } catch (HarnessException e) {
                    throw e;
                } catch (Exception e) {
                    throw new HarnessException("read " + dir + ": " + e.getMessage(), e);
                }
                codeRead.add((read.size() - start) + " file(s) under " + cite(dir, root));
            }
            for (Path jar : javaJars) {
                int classes = 0;
                try (ZipFile z = new ZipFile(jar.toFile())) {
                    for (ZipEntry e : Collections.list(z.entries())) {
                        if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                        try (InputStream in = z.getInputStream(e)) {
                            texts.add(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
                        }
                        covered.add(e.getName());
                        classes++;
                    }
                } catch (Exception e) {
                    throw new HarnessException("read jar " + jar + ": " + e.getMessage(), e);
                }
                read.add(jar);
                codeRead.add(classes + " class(es) in " + cite(jar, root));
            }
        }

        /** The target-execution records, by lower-cased report name. */
        public void birt(Map<String, JsonNode> records) {
            this.birt = records;
        }

        /** The attributes the target's pack has and the from release's pack lacks. */
        public int addedAtTarget() {
            return addedAtTarget;
        }

        /** How many of those the export declares. */
        public int addedPresent() {
            return addedPresent;
        }

        /** Every file this run read from the upgraded system. */
        public List<Path> read() {
            return read;
        }

        @Override public boolean dictionarySupplied() { return objects != null; }

        @Override public JsonNode birtExecution(String report) {
            return birt == null ? null : birt.get(report.toLowerCase(Locale.ROOT));
        }

        @Override public boolean birtEvidenceSupplied() { return birt != null; }

        /** Whole when the export declares every object the target's pack ships. */
        @Override public boolean dictionaryWhole() {
            return objects != null && !packObjects.isEmpty() && objects.containsAll(packObjects);
        }

        @Override public String dictionaryScale() {
            long shipped = packObjects.stream().filter(objects::contains).count();
            return objects.size() + " objects, " + attributes.size() + " attributes"
                    + (relationships == null ? "" : ", " + relationships.size() + " relationships")
                    + "; " + shipped + " of the " + packObjects.size() + " objects the " + to + " pack ships";
        }

        @Override public String description() {
            List<String> parts = new ArrayList<>();
            if (objects != null)
                parts.add("dictionary export " + exported + " (" + (dictionaryWhole() ? "whole" : "scoped")
                        + ": " + dictionaryScale() + ")");
            parts.addAll(codeRead);
            if (birt != null) parts.add("BIRT records for " + birt.size() + " report(s)");
            return String.join("; ", parts);
        }

        @Override public boolean declaresObject(String object) {
            return objects != null && objects.contains(object.toUpperCase(Locale.ROOT));
        }

        @Override public Closure.Estate.Attr attribute(String object, String column) {
            return attributes == null ? null
                    : attributes.get(object.toUpperCase(Locale.ROOT) + "." + column.toUpperCase(Locale.ROOT));
        }

        @Override public boolean relationshipsSupplied() { return relationships != null; }

        @Override public boolean declaresRelationship(String object, String attribute) {
            return relationships != null && relationships.contains(
                    object.toUpperCase(Locale.ROOT) + "|" + attribute.toUpperCase(Locale.ROOT));
        }

        @Override public boolean codeSupplied() { return !codeRead.isEmpty(); }

        @Override public boolean screensSupplied() { return false; }

        @Override public Set<String> coveredFiles() { return covered; }

        /** By its simple name, so an import, a fully qualified use and a class file's reference all count. */
        @Override public boolean namesType(String type) {
            return names(type.substring(type.lastIndexOf('.') + 1), false);
        }

        /** A text scan cannot tell which object a column is read through, so the column's name decides. */
        @Override public boolean namesAttribute(String object, String column) { return names(column, true); }

        @Override public boolean namesObject(String object) { return names(object, true); }

        @Override public boolean namesRelationship(String relationship) { return names(relationship, true); }

        @Override public boolean namesConfig(String line) { return names(line, true); }

        @Override public Set<String> screenProblems() { return Set.of(); }

        @Override public Set<String> screenPathsNotFollowed() { return Set.of(); }

        /** The name as a whole word in any file scanned. */
        private boolean names(String name, boolean ignoreCase) {
            if (name == null || name.isBlank()) return false;
            Pattern p = Pattern.compile("(?<![A-Za-z0-9_$])" + Pattern.quote(name) + "(?![A-Za-z0-9_$])",
                    ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
            return texts.stream().anyMatch(t -> p.matcher(t).find());
        }
    }

    /** The upgraded system from its export folder, code folders and jars, read against the from and to packs. */
    public static Upgraded upgraded(Path export, List<Path> codeDirs, List<Path> javaJars, String from, String to,
                                    Path root) {
        return new Upgraded(export, codeDirs, javaJars, from, to, root);
    }

    /** The rows of a CSV file with a header line, by upper-cased column name; quoted fields may hold commas,
        quotes ("") and line breaks. */
    private static List<Map<String, String>> csv(Path file, List<Path> read, String... needed) {
        if (!Files.isRegularFile(file)) throw new HarnessException("the export has no " + file.getFileName() + " (" + file + ")");
        String text = new String(read(file), StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c != '"') field.append(c);
                else if (i + 1 < text.length() && text.charAt(i + 1) == '"') field.append(text.charAt(++i));
                else quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                row.add(field.toString());
                field.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                row.add(field.toString());
                field.setLength(0);
                if (!(row.size() == 1 && row.get(0).isEmpty())) rows.add(row);
                row = new ArrayList<>();
            } else {
                field.append(c);
            }
        }
        row.add(field.toString());
        if (!(row.size() == 1 && row.get(0).isEmpty())) rows.add(row);
        if (rows.isEmpty()) throw new HarnessException(file + " is empty: it needs a header line");
        List<String> header = rows.get(0).stream().map(h -> h.strip().toUpperCase(Locale.ROOT)).toList();
        for (String n : needed)
            if (!header.contains(n)) throw new HarnessException(file + " has no " + n + " column");
        List<Map<String, String>> out = new ArrayList<>();
        for (List<String> r : rows.subList(1, rows.size())) {
            Map<String, String> m = new TreeMap<>();
            for (int i = 0; i < header.size(); i++) m.put(header.get(i), i < r.size() ? r.get(i).strip() : "");
            out.add(m);
        }
        read.add(file);
        return out;
    }

    private static int number(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.strip());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 1, Y, YES and TRUE, in any case. */
    private static boolean flag(String s) {
        return s != null && List.of("1", "Y", "YES", "TRUE").contains(s.strip().toUpperCase(Locale.ROOT));
    }
}
