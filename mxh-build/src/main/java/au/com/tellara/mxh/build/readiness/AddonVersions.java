/*
 * Works out which update scripts a Manage add-on runs between two of its versions, and turns the
 * changes those scripts make into planning tasks. The harvested JSON is read through a
 * caller-supplied resource function, and each add-on's version deltas are replayed into full
 * script sets. Each endpoint is placed as a Side, either by a harvested version or by a database
 * stamp. The scripts in the target set but not in the source set are grouped by kind of change and
 * handed to UpdateScripts, which builds the tasks. assess finds the source from an extract's
 * products.json or MAXVARS and summarises each add-on's move as one drift action. fixes plans a
 * move that is named explicitly.
 */
package au.com.tellara.mxh.build.readiness;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.model.MaxVersion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Places Manage add-ons at the versions an extract shows, derives the update
 * scripts between two versions from the harvested {@code addon-versions.json},
 * and lifts the changes those scripts make into their own tasks.
 *
 * <p>Each harvested version is stored as what it drops from and adds to the
 * previous version's script list, as indexes into the add-on's {@code scripts}
 * table; the full lists are rebuilt by applying those deltas in order.
 * <p>
 * An instance is placed either by a version that names a harvested version, or
 * by a database stamp: then the release scripts numbered at or below the stamp
 * count as run, and every hotfix script counts as still to run. The destination
 * is the version IBM's operator catalog ships with the target Manage, else the
 * newest harvested version, stated as an assumption.
 */
public final class AddonVersions {
    private AddonVersions() {}

    /**
     * Matches a script file name such as V7620_95 or HF7620_3 by its start only: the prefix, a 3
     * to 5 digit series, an underscore and a sequence number. Later text in the name is ignored.
     */
    private static final Pattern SCRIPT =
            Pattern.compile("^(V|HF)(\\d{3,5})_(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * A whole database stamp, such as V7620-96: a series and a sequence number joined by a hyphen.
     */
    private static final Pattern STAMP =
            Pattern.compile("^V(\\d{3,5})-(\\d+)$", Pattern.CASE_INSENSITIVE);
    /**
     * A move range is a stamp or a dotted version, then a hyphen, then a dotted version. For
     * V7620-96-9.2.45, group 1 is V7620-96 and group 2 is 9.2.45. For 8.1.17-9.2.45, group 1 is
     * 8.1.17.
     */
    private static final Pattern MOVE =
            Pattern.compile("^(V\\d{3,5}-\\d+|[0-9][0-9.]*)-([0-9][0-9.]*)$", Pattern.CASE_INSENSITIVE);

    /** A placed instance: its display label, its cumulative scripts, how it was placed. */
    public record Side(String label, Set<String> applied, String how) {}

    /** The harvested add-on data, as the resource loader returns it. */
    public static JsonNode doc(Function<String, JsonNode> resource) {
        // Returns whatever the loader gives. Callers treat a null result as no harvest at all.
        return resource.apply("mxh/changes/addon-versions.json");
    }

    /**
     * The add-on ids under the harvest's addons object, sorted. The set is empty when there is no
     * harvest.
     */
    public static Set<String> known(Function<String, JsonNode> resource) {
        Set<String> out = new TreeSet<>();
        JsonNode d = doc(resource);
        if (d != null) d.path("addons").fieldNames().forEachRemaining(out::add);
        return out;
    }

    /**
     * Falls back to the id when the add-on records no name.
     */
    public static String name(JsonNode addon, String id) { return addon.path("name").asText(id); }

    // versions are stored as deltas against the previous one; a sameAs version
    // takes the set of the version it names, if that one came earlier
    static Map<String, Set<String>> scriptSets(JsonNode addon) {
        // Drop and add entries are indexes into this list, so its order must stay as harvested.
        List<String> paths = new ArrayList<>();
        addon.path("scripts").forEach(p -> paths.add(p.asText()));
        Map<String, Set<String>> out = new LinkedHashMap<>();
        // Carries the running set from one version to the next, so each delta applies on top of
        // every earlier one.
        Set<String> cur = new TreeSet<>();
        for (JsonNode v : addon.path("versions")) {
            if (v.has("sameAs")) {
                // A sameAs target that comes later, or does not exist, yields an empty set. Either
                // way the running set is left alone, so the next delta still applies to the last
                // real version.
                out.put(v.path("v").asText(), out.getOrDefault(v.path("sameAs").asText(), Set.of()));
                continue;
            }
            v.path("drop").forEach(i -> cur.remove(paths.get(i.asInt())));
            v.path("add").forEach(i -> cur.add(paths.get(i.asInt())));
            // Each stored set is an immutable snapshot, so later deltas to cur do not change it.
            out.put(v.path("v").asText(), Set.copyOf(cur));
        }
        return out;
    }

    private static JsonNode version(JsonNode addon, String v) {
        for (JsonNode x : addon.path("versions")) if (x.path("v").asText().equals(v)) return x;
        return null;
    }

    /** The harvested version a spec names, in dotted form, or null. */
    public static String resolve(JsonNode addon, String spec) {
        if (spec == null || spec.isBlank()) return null;
        String s = spec.trim();
        for (JsonNode v : addon.path("versions")) if (v.path("v").asText().equals(s)) return s;
        // a product string recorded for a version names that version directly
        for (JsonNode v : addon.path("versions"))
            if (!v.path("product").asText().isEmpty() && s.equals(v.path("product").asText()))
                return v.path("v").asText();
        String trimmed = s.replaceAll("(\\.0)+$", "");
        for (JsonNode v : addon.path("versions"))
            if (v.path("v").asText().replaceAll("(\\.0)+$", "").equals(trimmed)) return v.path("v").asText();
        return null;
    }

    /** The version a spec or stamp names, with how it was derived; fails, listing what is known. */
    public static Side side(JsonNode addon, String id, String spec, String stamp) {
        // The spec wins when it resolves. A stamp is used only when the spec is blank or names no
        // harvested version.
        String name = name(addon, id);
        Map<String, Set<String>> sets = scriptSets(addon);
        String v = (spec == null || spec.isBlank()) ? null : resolve(addon, spec);
        if (v != null)
            return new Side(v, sets.get(v), "harvested image " + addon.path("repository").asText()
                    + ":" + version(addon, v).path("v").asText());
        if (stamp != null && STAMP.matcher(stamp.trim()).matches()) {
            // a stamp is not a version name, so it is compared against the release scripts
            Set<String> all = new TreeSet<>();
            sets.values().forEach(all::addAll);
            Set<String> applied = new TreeSet<>();
            // Every script of every version is tested against the stamp. This also covers scripts
            // that later versions drop.
            for (String p : all) if (atOrBelow(p, stamp.trim())) applied.add(p);
            // With both a spec and a stamp, the label keeps the unresolved spec and shows the
            // stamp that actually placed it.
            String label = (spec == null || spec.isBlank())
                    ? "the level stamped " + stamp.trim()
                    : spec.trim() + " (stamped " + stamp.trim() + ")";
            return new Side(label, applied,
                    "database stamp " + stamp.trim() + ": the release scripts numbered at or below it"
                    + " have run; the stamp does not track hotfix (HF) scripts, so every one is counted"
                    + " as still to run");
        }
        // Reached when the spec does not resolve and there is no well-formed stamp. The message
        // lists the first and last harvested versions and how many there are.
        throw new HarnessException(name + " has no harvested version " + spec + ". Known versions: "
                + versionList(addon));
    }

    /** A release script has run when it is labelled and numbered at or below the stamp. */
    public static boolean atOrBelow(String script, String stamp) {
        Matcher m = SCRIPT.matcher(script.substring(script.lastIndexOf('/') + 1));
        Matcher s = STAMP.matcher(stamp);
        if (!m.find() || !s.matches()) return false;
        if (!m.group(1).equalsIgnoreCase("V")) return false; // a hotfix outlives the stamp
        int n = Integer.parseInt(m.group(3));
        int sn = Integer.parseInt(s.group(2));
        int c = MaxVersion.parse(series(m.group(2))).compareTo(MaxVersion.parse(series(s.group(1))));
        return c < 0 || (c == 0 && n <= sn);
    }

    private static String series(String digits) {
        // V75210 reads as 7.5.2.10; anything else is read digit by digit
        return digits.length() == 5
                ? "" + digits.charAt(0) + "." + digits.charAt(1) + "." + digits.charAt(2) + "." + digits.substring(3)
                : String.join(".", digits.split(""));
    }

    static String versionList(JsonNode addon) {
        List<String> v = new ArrayList<>();
        addon.path("versions").forEach(x -> v.add(x.path("v").asText()));
        // Assumes the harvested order runs oldest to newest, and reports its ends, for example
        // 8.1.17 to 9.2.45 (40).
        return v.isEmpty() ? "none" : v.get(0) + " to " + v.get(v.size() - 1) + " (" + v.size() + ")";
    }

    /** The add-on version the operator catalog ships with the target Manage, and the Manage
     * level it is listed under, or null. Without an exact entry, the newest entry of the same
     * {@code X.Y} line not above the target is used; an unparseable target or unknown line
     * returns null. */
    public static String[] shipsWith(JsonNode addon, String target) {
        JsonNode sw = addon.path("shipsWith");
        // An exact key wins. The second element then equals the target, which assess uses to word
        // its evidence.
        if (sw.has(target)) return new String[]{sw.path(target).asText(), target};
        String best = null;
        MaxVersion t;
        // A target that MaxVersion cannot parse means there is no catalog answer. The caller then
        // falls back to the newest harvested version.
        try { t = MaxVersion.parse(target); } catch (RuntimeException e) { return null; }
        int[] tp = t.parts();
        for (Iterator<String> it = sw.fieldNames(); it.hasNext(); ) {
            String p = it.next();
            int[] pp = MaxVersion.parse(p).parts();
            boolean sameLine = pp.length >= 2 && tp.length >= 2
                    && pp[0] == tp[0] && pp[1] == tp[1];
            // With a two-part target such as 9.1, every 9.1.x entry qualifies. With 9.1.5 and
            // entries 9.1.2, 9.1.4 and 9.2.0, the 9.2 line is excluded, and 9.1.4 wins as the
            // newest entry not above the target.
            if (sameLine && (tp.length <= 2 || MaxVersion.parse(p).compareTo(t) <= 0)
                    && (best == null || MaxVersion.parse(p).compareTo(MaxVersion.parse(best)) > 0))
                best = p;
        }
        return best == null ? null : new String[]{sw.path(best).asText(), best};
    }

    /** The sub-changes between two placed versions, as their own release. */
    static UpdateScripts.Level level(JsonNode addon, Side from, Side to) {
        // Only scripts the destination has and the source lacks are counted. Scripts the source
        // has run but the destination drops are not undone or reported.
        Set<String> run = new TreeSet<>(to.applied());
        run.removeAll(from.applied());
        // Keyed by kind of change, in order of first appearance. Scripts are visited in sorted
        // order, so rows within a kind follow the script names.
        Map<String, List<JsonNode>> ch = new LinkedHashMap<>();
        JsonNode changes = addon.path("changes");
        for (String p : run) {
            Iterator<Map.Entry<String, JsonNode>> it = changes.path(p).fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                List<JsonNode> rows = ch.computeIfAbsent(e.getKey(), k -> new ArrayList<>());
                // Each row is copied before being tagged with its script, so the harvested
                // document is not changed. This assumes every change row is a JSON object.
                for (JsonNode r : e.getValue()) rows.add(((ObjectNode) r.deepCopy()).put("script", p));
            }
        }
        return new UpdateScripts.Level(to.label(), run.size(), ch, 0);
    }

    /**
     * assess removes this exact text from the front of each task's found text, so both places must
     * build it the same way.
     */
    static String head(String name, Side from, Side to, UpdateScripts.Level l) {
        return name + " update scripts from " + from.label() + " to " + to.label()
                + " (" + Checks.plural(l.scripts(), "script", "scripts") + ")";
    }

    /** The change-level tasks for moving an add-on between two placed versions. */
    public static List<Action> tasks(JsonNode addon, String id, Side from, Side to) {
        UpdateScripts.Level l = level(addon, from, to);
        String name = name(addon, id);
        String head = head(name, from, to, l);
        List<Action> out = new ArrayList<>();
        // The last argument is passed as true to UpdateScripts.tasks.
        for (Action a : UpdateScripts.tasks(List.of(l), head, true)) {
            List<String> ev = new ArrayList<>(a.evidence());
            // The placement notes go first, ahead of the evidence UpdateScripts gives.
            ev.add(0, "from: " + from.how());
            ev.add(1, "to: " + to.how());
            // the id is prefixed with the add-on's, with a leading "ibm-" dropped
            out.add(new Action("addon-" + id + "-"
                    + a.id().replaceFirst("^ibm-", ""), a.bucket(), name + ": " + a.title(),
                    a.found(), a.why(), a.todo(), a.doneWhen(), a.owner(), a.when(), ev, a.sources()));
        }
        return out;
    }

    /** The change-level add-on drift to the target Manage, off the harvest alone. */
    public static List<Action> assess(Function<String, JsonNode> resource, PackageView pkg, String target) {
        // With no source level, the suggested command shows a placeholder for the Manage level.
        return assess(resource, pkg, null, target);
    }

    public static List<Action> assess(Function<String, JsonNode> resource, PackageView pkg, String source, String target) {
        JsonNode d = doc(resource);
        List<Action> out = new ArrayList<>();
        // Without a harvest there is nothing to compare, so the list is empty rather than an
        // error.
        if (d == null) return out;
        Map<String, String[]> stated = new TreeMap<>(); // id -> {version, stamp, how}
        JsonNode prods = pkg.products() == null ? null : pkg.products().path("products");
        Map<String, String> vars = new TreeMap<>();
        for (Map<String, String> v : pkg.table("maxvars"))
            vars.put(v.getOrDefault("varname", "").toUpperCase(Locale.ROOT), v.getOrDefault("varvalue", ""));
        for (Iterator<Map.Entry<String, JsonNode>> it = d.path("addons").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            String id = e.getKey(), name = name(e.getValue(), id);
            String dbvar = e.getValue().path("dbmaxvarname").asText("");
            if (prods != null)
                for (Iterator<Map.Entry<String, JsonNode>> p = prods.fields(); p.hasNext(); ) {
                    Map.Entry<String, JsonNode> pe = p.next();
                    String key = pe.getKey().toLowerCase(Locale.ROOT).replaceAll("\\.xml$", "");
                    // A product matches by its key, lower-cased and without .xml, or by display
                    // name. If several products match, the last one read overwrites the rest.
                    if (key.equals(id) || pe.getValue().path("name").asText().equalsIgnoreCase(name))
                        stated.put(id, new String[]{pe.getValue().path("version").asText(""),
                                pe.getValue().path("dbversion").asText(""), "products.json " + pe.getKey()});
                }
            // without a products.json entry, the add-on's own DBMAXVARNAME still places it,
            // with the database stamp standing for the version
            if (!stated.containsKey(id) && !dbvar.isEmpty() && vars.containsKey(dbvar.toUpperCase(Locale.ROOT)))
                stated.put(id, new String[]{"", vars.get(dbvar.toUpperCase(Locale.ROOT)),
                        "MAXVARS " + dbvar});
        }
        for (Map.Entry<String, String[]> s : stated.entrySet()) {
            String id = s.getKey(), name = name(d.path("addons").path(id), id);
            JsonNode addon = d.path("addons").path(id);
            String[] v = s.getValue();
            Side from;
            // Only add-ons the extract names reach this point, so an add-on that is installed but
            // cannot be placed just yields no action.
            try { from = side(addon, id, v[0], v[1]); }
            catch (HarnessException e) { continue; } // not placeable: nothing to plan on
            String[] ships = shipsWith(addon, target);
            final String toVersion, toWhy;
            if (ships != null) {
                toVersion = ships[0];
                toWhy = "IBM's operator catalog ships " + name + " " + ships[0] + " with Manage "
                        + ships[1] + (ships[1].equals(target) ? "" : " (the newest " + target + " patch it covers)");
            } else {
                // no catalog entry for the target's line: the newest harvested version is
                // used, and the evidence says it is an assumption
                List<String> vs = new ArrayList<>(scriptSets(addon).keySet());
                // The last key of the LinkedHashMap, so the last version in the harvested list.
                toVersion = vs.get(vs.size() - 1);
                toWhy = "assumed: IBM's operator catalog names no " + name + " image for Manage "
                        + target + ", so the newest harvested version (" + toVersion + ") is used";
            }
            // A catalog version that was never harvested cannot be placed, so the add-on is
            // skipped.
            if (resolve(addon, toVersion) == null) continue;
            Side to = side(addon, id, toVersion, null);
            List<Action> parts = tasks(addon, id, from, to);
            UpdateScripts.Level l = level(addon, from, to);
            String head = head(name, from, to, l);
            // The command names the source by its harvested version if the product version
            // resolves, else by the stamp, as parseMove expects.
            String fromSpec = resolve(addon, v[0]) != null ? resolve(addon, v[0]) : v[1];
            List<String> ev = new ArrayList<>();
            ev.add("from: " + v[2] + (v[0].isEmpty() ? "" : " version " + v[0])
                    + (v[1].isEmpty() ? "" : " stamp " + v[1]) + "; placed by " + from.how());
            ev.add("to: " + toWhy);
            Action.Bucket bucket = Action.Bucket.CHECK; // a check unless a part must be fixed
            for (Action a : parts) {
                // A single MUST_FIX part raises the whole drift action. Otherwise it stays a
                // check.
                if (a.bucket() == Action.Bucket.MUST_FIX) bucket = Action.Bucket.MUST_FIX;
                // Part found texts start with the shared head, which is cut so each evidence line
                // keeps only what is specific to that part.
                String f = a.found().startsWith(head) ? a.found().substring(head.length()).trim() : a.found();
                ev.add(a.title().substring(name.length() + 2) + ": " + f);
            }
            out.add(new Action("addon-drift-" + id,
                    bucket,
                    name + " moves from " + from.label() + " to " + toVersion + " with Manage " + target,
                    name + "'s own update scripts run during the upgrade too: "
                    + Checks.plural(l.scripts(), "script", "scripts") + " the target's " + name
                    + " carries and yours has not run, across "
                    + Checks.plural(parts.size(), "kind of change", "kinds of change") + ".",
                    "The Manage upgrade moves the add-on with it. Its scripts delete and rewrite its own"
                    + " records, change its security options and properties, and remove or change its"
                    + " objects and attributes, and a dictionary comparison that folds the add-on into"
                    + " both sides sees none of that.",
                    "Run " + Checks.code(command(source, target, id, fromSpec, toVersion))
                    + " for the task list, and check each change against your use of " + name + ".",
                    "Every change on the list is checked against your " + name
                    + " records, scripts, screens and reports, and the ones you use are tested on the"
                    + " upgraded system.",
                    "Add-on owner / Maximo technical lead", "Design phase",
                    ev, List.of()));
        }
        return out;
    }

    /** The command that produces the task list for an add-on move. */
    public static String command(String source, String target, String id, String from, String to) {
        // Builds the command a user can run to get the tasks behind a drift action. The add-on
        // move is written as id:from-to, the form parseMove reads back.
        return "mxh fixes --from " + (source == null || source.isBlank() ? "<your Manage level>" : source)
                + " --to " + target + " --add-ons " + id + ":" + from + "-" + to;
    }

    /** An explicit add-on move typed on the command line. */
    public static String[] parseMove(String entry) {
        // An entry with no colon is not a move and returns null. A colon with a bad range or an
        // empty id throws instead.
        int c = entry.indexOf(':');
        if (c < 0) return null;
        String id = entry.substring(0, c).trim().toLowerCase(Locale.ROOT);
        String range = entry.substring(c + 1).trim();
        Matcher m = MOVE.matcher(range);
        if (id.isEmpty() || !m.matches())
            throw new HarnessException("--add-ons " + entry
                    + ": write an add-on move as name:from-to, e.g. oilandgas:8.1.17-9.2.45,"
                    + " or from a database stamp, oilandgas:V7620-96-9.2.45");
        // Returns the lower-cased id, the source (a version or a stamp) and the destination
        // version.
        return new String[]{id, m.group(1), m.group(2)};
    }

    /** The change-level tasks for an explicitly-named add-on move. */
    public static List<Action> fixes(Function<String, JsonNode> resource, String id, String from, String to) {
        JsonNode d = doc(resource);
        if (d == null || !d.path("addons").has(id))
            throw new HarnessException("no harvested add-on " + id + ". Known: "
                    + String.join(", ", known(resource)));
        JsonNode addon = d.path("addons").path(id);
        // A source that is a whole stamp is placed by the stamp alone. Anything else is treated as
        // a version spec, and side fails on it if it is unknown.
        boolean stamp = STAMP.matcher(from.trim()).matches();
        Side a = side(addon, id, stamp ? null : from, stamp ? from.trim() : null);
        // The destination is always placed by version. A stamp there fails, listing the known
        // versions.
        Side z = side(addon, id, to, null);
        return tasks(addon, id, a, z);
    }
}
