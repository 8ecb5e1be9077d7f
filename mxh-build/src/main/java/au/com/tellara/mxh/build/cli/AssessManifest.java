/*
 * Reads an input package's manifest.yaml with a YAML-backed Jackson mapper and resolves each
 * surface it names against the package folder. A missing or blank key never fails: path gives null
 * for it, and paths gives an empty list.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.HarnessException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * An input package's manifest.yaml: where each of its surfaces lies, resolved against the package.
 * A surface the manifest does not name is null, or an empty list for code and javaJars.
 */
record AssessManifest(Path configuration, List<Path> code, Path presentation, Path launchPoints, Path dictionary,
                      List<Path> javaJars, Path security) {

    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());

    static AssessManifest read(Path packageDir) {
        Path file = packageDir.resolve("manifest.yaml");
        // A folder without the manifest stops the run instead of yielding an empty manifest.
        if (!Files.isRegularFile(file)) {
            throw new HarnessException(packageDir + " holds no manifest.yaml, so it is not an input package");
        }
        JsonNode m;
        try {
            m = YAML.readTree(file.toFile());
        } catch (Exception e) {
            throw new HarnessException("read " + file + ": " + e.getMessage(), e);
        }
        return new AssessManifest(path(packageDir, m.path("configuration")), paths(packageDir, m.path("code")),
                path(packageDir, m.path("presentation")), path(packageDir, m.path("launchPoints")),
                path(packageDir, m.path("dictionary")), paths(packageDir, m.path("javaJars")),
                path(packageDir, m.path("security")));
    }

    private static Path path(Path dir, JsonNode n) {
        // A number, map or missing key gives null; "src/../code" under package P becomes P/code.
        return n.isTextual() && !n.asText().isBlank() ? dir.resolve(n.asText()).normalize() : null;
    }

    /** One path or a list of them. */
    private static List<Path> paths(Path dir, JsonNode n) {
        List<Path> out = new ArrayList<>();
        // A lone text value is wrapped, so "code: src" and "code: [src, lib]" both work; blank or
        // non-text elements are dropped.
        for (JsonNode e : n.isArray() ? n : List.of(n)) {
            Path p = path(dir, e);
            if (p != null) out.add(p);
        }
        return out;
    }
}
