/*
 * Reads the IBM fixes dataset through the given resource function and turns the entries between
 * two Manage levels into readiness tasks. between() filters the dataset's items to the span and
 * releases() filters its list of releases. tasks() calls both, then builds a task for the releases
 * when patch is set, one for security items, one per busy area of plain fixes plus catch-alls for
 * the remaining areas and for other MAS applications, and one each for stated behaviour changes
 * and deprecations. fixTask and noteTask format each group into an Action, and line and cmp supply
 * the comparison used when a bound is a two-part line such as 8.11.
 */
package au.com.tellara.mxh.build.readiness;

import au.com.tellara.mxh.model.MaxVersion;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Manage patches and the fixes IBM lists for them, between the two versions. Two uses:
 * <ul>
 *   <li>when a patch is the path, the patches are a checked task (with their readmes as the source) and
 *       the fixes IBM lists for them are what now behaves differently, grouped by area instead of
 *       one line per fix;</li>
 *   <li>otherwise the same fixes are read as what the move brings.</li>
 * </ul>
 * Security fixes are called out on their own in both uses.
 */
public final class IbmFixes {

    private IbmFixes() {}

    /** Areas that belong to other MAS applications rather than Manage; their fixes are grouped on their own. */
    private static final Set<String> SUITE = Set.of("MONITOR", "PREDICT", "HEALTH", "VISUAL_INSPECTION", "IOT",
            "MVI", "ASSIST", "OPTIMIZER", "AI", "AI_SERVICE", "MAS_CORE", "SUITE", "EDGE", "AIP", "PARTS_IDENTIFIER",
            "COLLABORATE");

    /** Maximo area to how a person names it, which is what the task headings show. */
    private static final Map<String, String> AREA_NAMES = new LinkedHashMap<>();

    static {
        // Only read through getOrDefault, so an area code missing here is shown as the code
        // lowercased with underscores as spaces, e.g. NEW_AREA reads new area.
        AREA_NAMES.put("GENERAL", "across Manage");
        AREA_NAMES.put("SECURITY", "security and sign-in");
        AREA_NAMES.put("INTEGRATION", "integration and the API");
        AREA_NAMES.put("WORK_ORDERS", "work orders");
        AREA_NAMES.put("WORK_EXECUTION", "work execution");
        AREA_NAMES.put("ASSETS", "assets and locations");
        AREA_NAMES.put("INVENTORY", "inventory");
        AREA_NAMES.put("PURCHASING", "purchasing");
        AREA_NAMES.put("SCHEDULER", "scheduling");
        AREA_NAMES.put("MOBILE", "Maximo Mobile");
        AREA_NAMES.put("INSPECTIONS", "inspections");
        AREA_NAMES.put("REPORTING", "reports");
        AREA_NAMES.put("APPLICATION_DESIGNER", "screens and Application Designer");
        AREA_NAMES.put("DATABASE_CONFIGURATION", "database configuration");
        AREA_NAMES.put("MIGRATION", "Migration Manager");
        AREA_NAMES.put("INSTALLATION", "install and update");
        AREA_NAMES.put("AUTOMATION_SCRIPTS", "automation scripts");
        AREA_NAMES.put("WORKFLOW", "workflow");
    }

    /** One row of the IBM pages dataset. */
    public record Item(String kind, String level, String area, String url, String id, List<String> names) {}

    /** Items on the IBM pages whose level is in (from, to]. */
    public static List<Item> between(Function<String, JsonNode> resource, String from, String to) {
        // A missing dataset yields an empty list, which in turn makes tasks() produce no tasks at
        // all.
        JsonNode doc = resource.apply("mxh/changes/ibm-fixes.json");
        List<Item> out = new ArrayList<>();
        if (doc == null) {
            return out;
        }
        MaxVersion a, z;
        try {
            // If either bound fails to parse, nothing is returned rather than a guessed range.
            a = MaxVersion.parse(from);
            z = MaxVersion.parse(to);
        } catch (RuntimeException e) {
            return out;
        }
        boolean lineTarget = to.split("\\.").length <= 2;
        // A two-part source likewise excludes its whole line: from 8.10 drops every 8.10.x item,
        // since only later lines count as after.
        boolean lineSource = from.split("\\.").length <= 2;
        String fromLine = line(from), toLine = line(to);
        for (JsonNode r : doc.path("items")) {
            String level = r.path("level").asText();
            MaxVersion v;
            try {
                // A row whose level fails to parse is skipped on its own; the scan goes on.
                v = MaxVersion.parse(level);
            } catch (RuntimeException e) {
                continue;
            }
            String l = line(level);
            boolean after = lineSource ? cmp(l, fromLine) > 0 : v.compareTo(a) > 0;
            boolean upTo = lineTarget ? cmp(l, toLine) <= 0 : v.compareTo(z) <= 0;
            if (after && upTo) {
                List<String> names = new ArrayList<>();
                r.path("names").forEach(n -> names.add(n.asText()));
                // A row without an area is filed under GENERAL, and a missing id stays null so
                // later code can tell id-less items apart.
                out.add(new Item(r.path("kind").asText(), level, r.path("area").asText("GENERAL"),
                        r.path("url").asText(), r.path("id").asText(null), names));
            }
        }
        return out;
    }

    /** The releases IBM published in (from, to]. Empty when metadata is missing. */
    public static List<JsonNode> releases(Function<String, JsonNode> resource, String from, String to) {
        JsonNode doc = resource.apply("mxh/changes/ibm-fixes.json");
        List<JsonNode> out = new ArrayList<>();
        if (doc == null) return out;
        for (JsonNode r : doc.path("releases")) {
            String l = r.path("level").asText();
            // Unlike between(), the lower bound here is always exact; only a two-part upper bound
            // widens to every level on its line, so to 8.11 keeps 8.11.6. A level or bound that
            // fails to parse drops just that release.
            try {
                if (MaxVersion.parse(l).compareTo(MaxVersion.parse(from)) > 0
                        && (MaxVersion.parse(l).compareTo(MaxVersion.parse(to)) <= 0
                        || (to.split("\\.").length <= 2 && line(l).equals(line(to))))) out.add(r);
            } catch (RuntimeException ignore) {}
        }
        return out;
    }

    /**
     * The tasks. With {@code patch} they are tasks to a decision: apply the release, retest the
     * fixed areas. Without it they are the same fixes read as behaviour change the move brings.
     */
    public static List<Action> tasks(Function<String, JsonNode> resource, String from, String to, boolean patch) {
        List<Item> items = between(resource, from, to);
        List<Action> out = new ArrayList<>();
        // With no items in the span nothing is produced, not even the patch task, even when
        // releases were found.
        if (items.isEmpty()) {
            return out;
        }
        String span = from + " to " + to;
        List<JsonNode> rel = releases(resource, from, to);
        // The patch task needs both patch mode and at least one published release in the span.
        if (patch && !rel.isEmpty()) {
            List<String> ev = new ArrayList<>();
            List<Action.Source> src = new ArrayList<>();
            for (JsonNode r : rel) {
                ev.add("Manage " + r.path("level").asText() + ", released " + r.path("released").asText("")
                        + (r.path("url").isTextual() ? " " + r.path("url").asText() : ""));
                // Every release goes into the evidence, but only the first 12 with a textual url
                // become sources.
                if (r.path("url").isTextual() && src.size() < 12) {
                    src.add(new Action.Source("IBM: Manage " + r.path("level").asText(), r.path("url").asText()));
                }
            }
            // first and last are taken in the dataset's order of releases, not re-sorted by level.
            JsonNode first = rel.get(0), last = rel.get(rel.size() - 1);
            out.add(new Action("ibm-patches", Action.Bucket.CHECK,
                    "Manage patches IBM released between " + span,
                    "IBM released " + Checks.plural(rel.size(), "Manage patch", "Manage patches") + " after " + from
                            + ": " + first.path("level").asText() + " (" + first.path("released").asText("") + ") to "
                            + last.path("level").asText() + " (" + last.path("released").asText("") + ").",
                    "Each patch carries IBM's fixes and sometimes a database update. Skipping several "
                            + "at once means testing all of their changes together.",
                    "Read the readme of each patch (linked in the evidence) for the install steps and known issues, "
                            + "and plan the move to " + to + ".",
                    "The target patch is chosen and its readme steps are in the plan.",
                    "Maximo administrator", "Design phase", ev, src));
        }
        // The TreeMap drops duplicate ids and sorts them, so the CVE count is of distinct ids
        // while the security count covers every item, id-less ones too: items with ids B, A, A
        // give 3 security fixes and 2 CVEs, listed A, B.
        Map<String, Item> cves = new TreeMap<>();
        List<Item> security = new ArrayList<>();
        for (Item i : items) {
            if (i.kind().equals("security")) {
                security.add(i);
                if (i.id() != null) {
                    cves.put(i.id(), i);
                }
            }
        }
        if (!security.isEmpty()) {
            List<String> ev = new ArrayList<>();
            List<Action.Source> src = new ArrayList<>();
            for (Item i : security) {
                ev.add((i.id() == null ? "security fix" : i.id()) + " (" + i.level() + ") " + i.url());
                // Sources are deduplicated by url and capped at 12, so many fixes on one IBM page
                // give one link.
                if (src.size() < 12 && src.stream().noneMatch(s -> s.url().equals(i.url()))) {
                    src.add(new Action.Source("IBM: " + (i.id() == null ? i.level() : i.id()), i.url()));
                }
            }
            // In patch mode the fixes are absent until the patch is applied, hence MUST_FIX and
            // the maintenance window; otherwise they arrive with the move and are only checked.
            out.add(new Action("ibm-security-fixes", patch ? Action.Bucket.MUST_FIX : Action.Bucket.CHECK,
                    patch ? "Security fixes you do not have until you move" : "Security fixes the move brings",
                    Checks.plural(security.size(), "security fix", "security fixes") + " stated by IBM for " + span
                            + (cves.isEmpty() ? ""
                            : ", " + Checks.plural(cves.size(), "CVE", "CVEs") + ": " + Checks.joinCodes(cves.keySet(), 8))
                            + ".",
                    patch ? "Until the patch is applied, your system carries every weakness these fix."
                            : "Each is closed by the move; the ones you mitigated by hand can be undone after it.",
                    "Read each fix on IBM's page (linked), note the ones your security team tracks, and plan the "
                            + "move to close them.",
                    "Each fix your security team tracks is closed on the test system.",
                    "Security officer / Maximo administrator",
                    patch ? "Next maintenance window" : "Design phase", ev, src));
        }
        /* group the fixes by area; those of other MAS applications are kept apart */
        Map<String, List<Item>> byArea = new TreeMap<>();
        List<Item> suite = new ArrayList<>();
        for (Item i : items) {
            // Only kind fix is grouped here; security, behaviour and deprecation items have their
            // own tasks, and items of any other kind produce none.
            if (!i.kind().equals("fix")) {
                continue;
            }
            // Fixes for other MAS applications bypass the area grouping and all go to one suite
            // task.
            if (SUITE.contains(i.area())) {
                suite.add(i);
                continue;
            }
            byArea.computeIfAbsent(i.area(), k -> new ArrayList<>()).add(i);
        }
        List<Map.Entry<String, List<Item>>> areas = new ArrayList<>(byArea.entrySet());
        // Largest areas first; List.sort is stable, so areas of equal size keep the TreeMap's
        // alphabetical order of codes.
        areas.sort((x, y) -> y.getValue().size() - x.getValue().size());
        List<Item> rest = new ArrayList<>();
        int shown = 0;
        for (Map.Entry<String, List<Item>> e : areas) {
            // At most eight areas get their own task, each needing three or more fixes; an area of
            // two fixes, or a ninth busy area, is folded into the other-areas task.
            if (shown < 8 && e.getValue().size() >= 3) {
                // The id is the area code lowercased with dashes, e.g. WORK_ORDERS gives
                // ibm-fixes-work-orders.
                out.add(fixTask("ibm-fixes-" + e.getKey().toLowerCase(Locale.ROOT).replace('_', '-'),
                        AREA_NAMES.getOrDefault(e.getKey(), e.getKey().toLowerCase(Locale.ROOT).replace('_', ' ')),
                        e.getValue(), span, patch));
                shown++;
            } else {
                rest.addAll(e.getValue());
            }
        }
        if (!rest.isEmpty()) {
            out.add(fixTask("ibm-fixes-other", "other Manage areas", rest, span, patch));
        }
        if (!suite.isEmpty()) {
            out.add(fixTask("ibm-fixes-suite", "other MAS applications", suite, span, patch));
        }
        // Behaviour items are retest work in both modes, so this bucket does not depend on patch.
        List<Item> beh = items.stream().filter(i -> i.kind().equals("behaviour")).toList();
        if (!beh.isEmpty()) {
            out.add(noteTask("ibm-stated-behaviour", Action.Bucket.RETEST,
                    "Behaviour changes IBM states for " + span, beh,
                    "IBM states these behaviour changes in its readmes, fix lists and What's new pages for the "
                            + "levels on the way.",
                    "A step that works one way today works another way after the move.",
                    "Read each on IBM's page (linked) and walk the ones in areas you use on the test system.",
                    "Each change in an area you use is tested and accepted.",
                    "Functional lead / tester", "Test cycle"));
        }
        List<Item> dep = items.stream().filter(i -> i.kind().equals("deprecation")).toList();
        if (!dep.isEmpty()) {
            out.add(noteTask("ibm-deprecations", Action.Bucket.CLEAN_UP,
                    "What IBM deprecates for " + span, dep,
                    "IBM marks these features, settings or interfaces as deprecated for the levels on the way.",
                    "A deprecated feature still works today and is removed in a later release; building on it now is "
                            + "work to redo later.",
                    "Read each on IBM's page (linked), list the ones you use, and plan their replacement.",
                    "Each deprecated feature you use has a planned replacement.",
                    "Solution architect", "Design phase"));
        }
        return out;
    }

    /**
     * Builds one Action for a group of plain fixes: distinct ids and names are gathered sorted for
     * the summary, every fix gets an evidence line, and at most ten distinct urls become sources.
     */
    private static Action fixTask(String id, String name, List<Item> list, String span, boolean patch) {
        Set<String> ids = new TreeSet<>();
        Set<String> names = new TreeSet<>();
        List<String> ev = new ArrayList<>();
        List<Action.Source> src = new ArrayList<>();
        for (Item i : list) {
            if (i.id() != null) {
                ids.add(i.id());
            }
            names.addAll(i.names());
            // An id-less fix at 8.11.3 naming two items reads as fix (8.11.3; first, second)
            // followed by its url.
            ev.add((i.id() == null ? "fix" : i.id()) + " (" + i.level()
                    + (i.names().isEmpty() ? "" : "; " + String.join(", ", i.names())) + ") " + i.url());
            if (src.size() < 10 && src.stream().noneMatch(s -> s.url().equals(i.url()))) {
                src.add(new Action.Source("IBM: fixes in " + i.level(), i.url()));
            }
        }
        // Patch mode makes the group retest work for the test cycle; otherwise it is checked after
        // the first test upgrade.
        return new Action(id, patch ? Action.Bucket.RETEST : Action.Bucket.CHECK,
                (patch ? "IBM fixes to retest: " : "IBM fixes the move brings: ") + name,
                Checks.plural(list.size(), "fix", "fixes") + " IBM lists for " + span + " in " + name
                        + (ids.isEmpty() ? "" : ": " + Checks.joinCodes(ids, 8))
                        + (names.isEmpty() ? "" : "; they name " + Checks.joinCodes(names, 6)) + ".",
                patch ? "A fix changes how Maximo behaves in that area. A workaround you built for one of them "
                        + "(a script, a cron task, a manual step) may now do the work twice."
                        : "The move brings these fixes. A workaround you built for one of them can be removed after "
                        + "the move, and the area retested.",
                "Read the fix list on IBM's page (linked) for the areas you use, find any workaround you built for "
                        + "one of them, and retest the area on the test system.",
                "Every workaround for a fixed defect is removed or kept on purpose, and the area passes its tests.",
                "Functional lead / Maximo administrator",
                patch ? "Test cycle" : "After the first test upgrade", ev, src);
    }

    /**
     * Summarises items by how many fall in each area, keyed by display name, so two codes sharing
     * a display name are counted together.
     */
    private static Action noteTask(String id, Action.Bucket b, String title, List<Item> list, String foundLead,
                                   String why, String todo, String done, String owner, String when) {
        Map<String, Integer> byArea = new TreeMap<>();
        List<String> ev = new ArrayList<>();
        List<Action.Source> src = new ArrayList<>();
        for (Item i : list) {
            byArea.merge(AREA_NAMES.getOrDefault(i.area(), i.area().toLowerCase(Locale.ROOT).replace('_', ' ')),
                    1, Integer::sum);
            // Without an id, the evidence line is labelled with the area in plain words.
            ev.add((i.id() == null ? i.area().toLowerCase(Locale.ROOT).replace('_', ' ') : i.id()) + " ("
                    + i.level() + ") " + i.url());
            if (src.size() < 10 && src.stream().noneMatch(s -> s.url().equals(i.url()))) {
                src.add(new Action.Source("IBM: " + i.level(), i.url()));
            }
        }
        List<String> parts = new ArrayList<>();
        // Only the six largest areas are named in the summary, though the item count covers all;
        // the stream sort is stable, so ties keep alphabetical order.
        byArea.entrySet().stream().sorted((x, y) -> y.getValue() - x.getValue()).limit(6)
                .forEach(e -> parts.add(e.getValue() + " in " + e.getKey()));
        return new Action(id, b, title,
                foundLead + " " + Checks.plural(list.size(), "item", "items") + ": " + String.join(", ", parts) + ".",
                why, todo, done, owner, when, ev, src);
    }

    /**
     * Cuts a level to its first two parts, e.g. 8.11.5 gives 8.11; a level with fewer than two
     * parts comes back unchanged.
     */
    static String line(String level) {
        String[] p = level.split("\\.");
        return p.length >= 2 ? p[0] + "." + p[1] : level;
    }

    /**
     * Compares two levels as versions, falling back to plain string order when either fails to
     * parse, so a comparison never throws.
     */
    static int cmp(String a, String b) {
        try {
            return MaxVersion.parse(a).compareTo(MaxVersion.parse(b));
        } catch (RuntimeException e) {
            return a.compareTo(b);
        }
    }
}
