package au.com.tellara.mxh.build.readiness;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

/**
 * What an input package supplies, as the readiness checks read it: the automation scripts and Java
 * sources under its code folders, the classes in its jars, its launch points, and its configuration
 * tables and products.
 */
public record PackageView(Map<String, Script> scripts, Map<String, String> javaClasses,
                          List<Map<String, String>> launchPoints, Map<String, List<Map<String, String>>> tables,
                          JsonNode products, List<String> read) {

    /** An automation script and its source. */
    public record Script(String name, String source) {}

    /** The file endings of automation script sources; the name is the file name without it. */
    private static final Pattern SCRIPT = Pattern.compile("(.+)\\.(py|jy|js)$");
    private static final Pattern PACKAGE = Pattern.compile("(?m)^\\s*package\\s+([\\w.]+)\\s*;");

    /** The rows of one configuration table, by its lower-case name; empty when not supplied. */
    public List<Map<String, String>> table(String name) {
        return tables.getOrDefault(name.toLowerCase(Locale.ROOT), List.of());
    }

    public static PackageView read(Path configuration, List<Path> code, Path presentation, Path launchPoints,
                                   Path dictionary) {
        return read(configuration, code, presentation, launchPoints, dictionary, List.of(), null);
    }

    /** Reads each surface that is supplied; a null path or an empty list is a surface not supplied. What
        was read is named by file name, so the same package reads the same wherever it lies. */
    public static PackageView read(Path configuration, List<Path> code, Path presentation, Path launchPoints,
                                   Path dictionary, List<Path> javaJars, Path security) {
        Map<String, Script> scripts = new TreeMap<>();
        Map<String, String> classes = new TreeMap<>();
        List<Map<String, String>> lps = new ArrayList<>();
        Map<String, List<Map<String, String>>> tables = new TreeMap<>();
        JsonNode products = null;
        List<String> read = new ArrayList<>();
        try {
            for (Path dir : code == null ? List.<Path>of() : code) {
                int s = scripts.size(), c = classes.size();
                try (Stream<Path> w = Files.walk(dir)) {
                    for (Path p : w.filter(Files::isRegularFile).sorted().toList()) {
                        String file = p.getFileName().toString();
                        Matcher m = SCRIPT.matcher(file);
                        if (m.matches()) {
                            scripts.put(m.group(1), new Script(m.group(1), Files.readString(p)));
                        } else if (file.endsWith(".java")) {
                            Matcher pk = PACKAGE.matcher(Files.readString(p));
                            String simple = file.substring(0, file.length() - 5);
                            classes.put(pk.find() ? pk.group(1) + "." + simple : simple, "source " + p);
                        }
                    }
                }
                read.add("code " + dir.getFileName() + ": " + (scripts.size() - s) + " script(s), " + (classes.size() - c) + " Java source(s)");
            }
            for (Path jar : javaJars == null ? List.<Path>of() : javaJars) {
                int c = classes.size();
                try (ZipFile z = new ZipFile(jar.toFile())) {
                    z.stream().map(e -> e.getName())
                            .filter(n -> n.endsWith(".class") && !n.contains("$") && !n.endsWith("module-info.class"))
                            .forEach(n -> classes.putIfAbsent(n.substring(0, n.length() - 6).replace('/', '.'), "jar " + jar));
                }
                read.add("java jar " + jar.getFileName() + ": " + (classes.size() - c) + " class(es)");
            }
            if (launchPoints != null) {
                lps.addAll(rows(Json.MAPPER.readTree(Files.readString(launchPoints))));
                read.add("launch points " + launchPoints.getFileName() + ": " + lps.size() + " row(s)");
            }
            if (configuration != null) {
                try (Stream<Path> files = Files.list(configuration)) {
                    for (Path p : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                        String name = p.getFileName().toString().replaceAll("\\.json$", "").toLowerCase(Locale.ROOT);
                        JsonNode n = Json.MAPPER.readTree(Files.readString(p));
                        if (name.equals("products")) products = n;
                        else tables.put(name, rows(n));
                    }
                }
                read.add("configuration " + configuration.getFileName() + ": " + tables.size() + " table(s)"
                        + (products == null ? "" : " and products.json"));
            }
        } catch (Exception e) {
            throw new HarnessException("read the package: " + e.getMessage(), e);
        }
        // the readiness checks take nothing from these surfaces; they are named as supplied
        if (presentation != null) read.add("presentation " + presentation.getFileName() + ": supplied, not read by the readiness checks");
        if (dictionary != null) read.add("dictionary " + dictionary.getFileName() + ": supplied, not read by the readiness checks");
        if (security != null) read.add("security " + security.getFileName() + ": supplied, not read by the readiness checks");
        return new PackageView(scripts, classes, lps, tables, products, read);
    }

    /** The rows of an exported table: an envelope with "data" or "rows", or the array itself; values as text. */
    private static List<Map<String, String>> rows(JsonNode n) {
        JsonNode data = n.has("data") ? n.path("data") : n.has("rows") ? n.path("rows") : n;
        List<Map<String, String>> out = new ArrayList<>();
        for (JsonNode row : data) {
            Map<String, String> m = new LinkedHashMap<>();
            row.fields().forEachRemaining(e -> m.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().asText()));
            out.add(m);
        }
        return out;
    }
}
