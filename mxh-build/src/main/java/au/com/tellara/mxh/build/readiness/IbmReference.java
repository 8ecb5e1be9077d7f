/*
 * Indexes IBM's release metadata for a list of releases and answers whether a name, object, field
 * or Java class belongs to IBM and whether it remains at the target release. The constructor reads
 * each release's config.json once and records, per kind and upper-cased name, the releases that
 * shipped it and the row from the last such release; ibm, atTarget, removed, lastSeen and row are
 * lookups on that index. Object and field questions instead read per-object files lazily through
 * the same resource function and cache the answers, while the class checks are static and need no
 * metadata.
 */
package au.com.tellara.mxh.build.readiness;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Lookups against the IBM-shipped release metadata. A name is IBM's when a release ships it;
 * removed when it is an IBM name but does not exist at the target.
 */
public final class IbmReference {

    /**
     * Class name prefixes that mark a Java implementation as IBM-owned. Anything else is
     * someone else's code. {@code com.ibm.*} is not a bare prefix; only these product
     * namespaces count.
     */
    public static final List<String> IBM_CLASS_ROOTS =
            List.of("psdi.", "com.ibm.tivoli.", "com.ibm.ism.", "com.ibm.iot.", "com.ibm.cloudsmart.");

    /**
     * Kind to upper-cased name to the releases that shipped it, in the order the releases were
     * passed; lastSeen depends on that order.
     */
    private final Map<String, Map<String, List<String>>> seen = new LinkedHashMap<>();
    /**
     * Kind to upper-cased name to its row; each later release overwrites, so the row kept is from
     * the last release in the list that has the name.
     */
    private final Map<String, Map<String, JsonNode>> latest = new LinkedHashMap<>();
    private final List<String> releases;
    private final String target;
    private final Function<String, JsonNode> resource;
    /**
     * Cache of ibmObject answers by upper-cased object name.
     */
    private final Map<String, Boolean> objectSeen = new HashMap<>();
    /**
     * Upper-cased attribute names per upper-cased object, merged over all releases; filled by
     * loadFields.
     */
    private final Map<String, Set<String>> fieldsSeen = new HashMap<>();

    public IbmReference(List<String> releases, String target, Function<String, JsonNode> resource) {
        this.releases = List.copyOf(releases);
        this.target = target;
        this.resource = resource;
        for (String r : releases) {
            // A release without config.json adds nothing to the index; if it is the target,
            // atTarget answers false for every name.
            JsonNode cfg = resource.apply("mxh/metadata/" + r + "/config.json");
            if (cfg == null) {
                continue;
            }
            Iterator<Map.Entry<String, JsonNode>> k = cfg.path("kinds").fields();
            while (k.hasNext()) {
                Map.Entry<String, JsonNode> kind = k.next();
                Map<String, List<String>> names = seen.computeIfAbsent(kind.getKey(), x -> new LinkedHashMap<>());
                Map<String, JsonNode> rows = latest.computeIfAbsent(kind.getKey(), x -> new LinkedHashMap<>());
                Iterator<Map.Entry<String, JsonNode>> e = kind.getValue().path("entities").fields();
                while (e.hasNext()) {
                    Map.Entry<String, JsonNode> ent = e.next();
                    // Names are upper-cased here and in every lookup, so matching ignores case;
                    // kind keys are not, so kind must match exactly.
                    String key = ent.getKey().toUpperCase(Locale.ROOT);
                    names.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
                    rows.put(key, ent.getValue());
                }
            }
        }
    }

    public String target() {
        return target;
    }

    /** A reference-metadata resource by path, or null when it is absent. */
    public JsonNode resource(String path) {
        return resource.apply(path);
    }

    public List<String> releases() {
        return releases;
    }

    /** True when {@code name} is a name IBM ships, at any release. */
    public boolean ibm(String kind, String name) {
        return !releasesOf(kind, name).isEmpty();
    }

    /** True when the name IBM ships exists at the target release (case-insensitive). */
    public boolean atTarget(String kind, String name) {
        // With releases 7.6 and 8.11, target 8.11 and a name shipped only in 7.6, this is false.
        return releasesOf(kind, name).contains(target);
    }

    /** True when this is an IBM name that no longer exists at the target: removed upstream. */
    public boolean removed(String kind, String name) {
        // For that same name this is true and lastSeen gives 7.6.
        return ibm(kind, name) && !atTarget(kind, name);
    }

    /** The last release that still shipped the name, for saying when it was removed. */
    public String lastSeen(String kind, String name) {
        List<String> r = releasesOf(kind, name);
        return r.isEmpty() ? null : r.get(r.size() - 1);
    }

    /** The latest row IBM ships for this name, or a missing node when there is none. */
    public JsonNode row(String kind, String name) {
        // Returns MissingNode rather than null so callers can chain path() without a null check.
        JsonNode n = latest.getOrDefault(kind, Map.of()).get(name.toUpperCase(Locale.ROOT));
        return n == null ? MissingNode.getInstance() : n;
    }

    /** The releases that shipped this name. */
    public List<String> releasesOf(String kind, String name) {
        // A null name yields no releases, so ibm, atTarget and removed all answer false for it.
        if (name == null) {
            return List.of();
        }
        return seen.getOrDefault(kind, Map.of()).getOrDefault(name.toUpperCase(Locale.ROOT), List.of());
    }

    /** File names of IBM's stock reports: the part of each report key after {@code '|'}. */
    public Set<String> reportFiles() {
        Set<String> out = new TreeSet<>();
        for (String k : names("report")) {
            // A key without '|' has indexOf -1, so the whole key is kept; A|b.rptdesign gives
            // b.rptdesign.
            out.add(k.substring(k.indexOf('|') + 1));
        }
        return out;
    }

    /**
     * Whether an object is IBM-owned: IBM's metadata for an object of the same name, in any
     * release of the baseline, has attributes or exists at all. The answer is cached.
     */
    public boolean ibmObject(String object) {
        String o = object.toUpperCase(Locale.ROOT);
        // An object whose metadata file exists but lists no attributes still counts, through
        // present(), which is only consulted on the first question for that object.
        return objectSeen.computeIfAbsent(o, x -> {
            loadFields(x);
            return !fieldsSeen.get(x).isEmpty() || present(x);
        });
    }

    /** Whether the field is one IBM ships on that object, anywhere in the baseline. */
    public boolean ibmField(String object, String attribute) {
        String o = object.toUpperCase(Locale.ROOT);
        // loadFields must run first so the get below finds a set; an object IBM never ships gives
        // an empty set and false.
        loadFields(o);
        return fieldsSeen.get(o).contains(attribute.toUpperCase(Locale.ROOT));
    }

    private boolean present(String o) {
        for (String r : releases) {
            if (resource.apply("mxh/metadata/" + r + "/" + o + ".json") != null) {
                return true;
            }
        }
        return false;
    }

    private void loadFields(String o) {
        // Unions the attribute names over every release's file, so a field shipped in any release
        // counts even if a later one dropped it.
        fieldsSeen.computeIfAbsent(o, x -> {
            Set<String> f = new HashSet<>();
            for (String r : releases) {
                JsonNode n = resource.apply("mxh/metadata/" + r + "/" + x + ".json");
                if (n != null) {
                    n.path("attributes").fieldNames().forEachRemaining(a -> f.add(a.toUpperCase(Locale.ROOT)));
                }
            }
            return f;
        });
    }

    /** Names of an IBM-shipped kind. */
    public Set<String> names(String kind) {
        return seen.getOrDefault(kind, Map.of()).keySet();
    }

    /**
     * Whether a Java class name is IBM-owned: one under {@link #IBM_CLASS_ROOTS}. A blank name
     * and the platform's {@code java.*} and {@code javax.*} classes also count as not foreign code.
     */
    public static boolean ibmClass(String cls) {
        if (cls == null || cls.isBlank()) {
            return true;
        }
        String c = cls.trim();
        if (c.startsWith("java.") || c.startsWith("javax.")) {
            return true; // the platform's own classes are not anyone's code either
        }
        // psdi.mbo.Mbo and com.ibm.tivoli.X match; com.ibm.other.X does not.
        for (String root : IBM_CLASS_ROOTS) {
            if (c.startsWith(root)) {
                return true;
            }
        }
        return false;
    }

    /** True when the value looks like a fully qualified Java class name. */
    public static boolean looksLikeClass(String s) {
        // Needs a lowercase first segment and at least two more dotted segments, so psdi.app.Foo
        // matches while Foo.Bar and a.Bar do not.
        return s != null && s.trim().matches("[a-z][a-z0-9_]*(\\.[a-zA-Z_][A-Za-z0-9_]*){2,}");
    }
}
