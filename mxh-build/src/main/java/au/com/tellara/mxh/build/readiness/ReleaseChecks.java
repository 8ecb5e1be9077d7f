/*
 * Builds the upgrade actions for a move from a start release to the target named by an
 * IbmReference. run parses both versions and returns an empty list when either fails to parse or
 * the move does not go forward. Otherwise it appends, in this order: platform actions (only when
 * the move crosses into 8.0), one retest action per area of documented behaviour changes,
 * update-script and fix tasks, one removal check per element kind measured from baseRelease, and a
 * single removed-Java-API action. notCovered and touchedBehaviours let a caller drop release
 * actions that package findings already raised. The public ...For methods expose the private
 * builders one at a time.
 */
package au.com.tellara.mxh.build.readiness;

import au.com.tellara.mxh.model.MaxVersion;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * The findings that apply to a move from one release of Maximo or MAS Manage to another: changes IBM
 * made to the platform itself when the move crosses into MAS 8, documented behaviour changes on the
 * path, update scripts and IBM fixes, elements removed on the way, and removed Java classes and methods.
 */
public final class ReleaseChecks {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private ReleaseChecks() {
    }

    /**
     * Passes an empty touched set, so every documented behaviour change on the path is reported.
     */
    public static List<Action> run(IbmReference ref, String from) {
        return run(ref, from, Set.of());
    }

    /**
     * touched holds "behaviour-<id>" keys of the form touchedBehaviours returns; those changes are
     * left out of the retest actions so they are not raised twice.
     */
    public static List<Action> run(IbmReference ref, String from, Set<String> touched) {
        List<Action> out = new ArrayList<>();
        MaxVersion src;
        MaxVersion dst;
        // Both versions must parse before anything is built; a bad start label or target label
        // ends the run quietly.
        try {
            src = MaxVersion.parse(from);
            dst = MaxVersion.parse(ref.target());
        } catch (RuntimeException e) {
            // The result is an empty list rather than an exception, so a caller gets no actions
            // for an unplaceable release.
            return out;
        }
        // Equal or downgrading moves produce nothing; for example, a start of 8.0 with a target of
        // 8.0 compares as 0 and returns the empty list.
        if (src.compareTo(dst) >= 0) return out;

        // The platform actions apply only when the move crosses from before 8.0 to 8.0 or later
        boolean toMas = src.before("8.0") && !dst.before("8.0");
        // With a start of 7.6 and a target of 9.0, 7.6 is before 8.0 and 9.0 is not, so all seven
        // platform actions are added; with a start of 8.1 none are.
        if (toMas) out.addAll(platform(ref.target()));
        // Behaviour changes are filtered by the touched set here, unlike behavioursFor, which
        // always passes an empty set.
        out.addAll(behaviours(ref::resource, src, dst, ref.target(), touched));
        // update scripts and IBM fixes on the path
        out.addAll(UpdateScripts.tasks(UpdateScripts.levels(ref::resource, src, dst, null),
                from, ref.target(), false));
        // This call receives the raw start string, where the update-script call above receives the
        // parsed versions.
        out.addAll(IbmFixes.tasks(ref::resource, from, ref.target(), false));

        // Removals (from the release snapshots), measured from the last known release at or before
        // the start point
        String base = baseRelease(ref, src);
        // When baseRelease finds no listed release at or before the start, or finds only the
        // target itself, all six removal checks are skipped; the Java API check below still runs.
        if (base != null) {
            // Each removed call yields zero or one CHECK action; its SQL template has a single %s
            // that is filled with the quoted names of the removed elements.
            out.addAll(removed(ref, base, "application", "removed-applications-release",
                    "IBM applications " + ref.target() + " does not ship",
                    "An application that is not shipped is not there after the upgrade, along with its security grants and start-centre links.",
                    "select app, description from maxapps where app in (%s)",
                    "Every application on the list that your users open has a named replacement, and its users test that replacement.",
                    "Solution architect / business owner", "Design phase", List.of(Checks.WORK_CENTERS)));
            // The cron query counts only active instances, because an inactive instance of a
            // missing task does nothing at run time.
            out.addAll(removed(ref, base, "crontask", "removed-crons-release",
                    "Cron tasks " + ref.target() + " does not ship",
                    "An active instance of a cron task that no longer ships fails to start, and the work it did stops without an error a user sees.",
                    "select crontaskname, instancename, schedule from crontaskinstance where active = 1 and crontaskname in (%s)",
                    "No active cron task instance names a task on the list, or each one has a replacement scheduled.",
                    "Maximo administrator", "Build", List.of(Checks.CRON_BUNDLE)));
            // Properties are matched only when they hold a value, since an unset property loses
            // nothing when the target stops reading it.
            out.addAll(removed(ref, base, "property", "removed-properties-release",
                    "System properties " + ref.target() + " no longer reads",
                    "A value you set on a property the target no longer reads is ignored after the upgrade: the behaviour it switched goes back to the default or away.",
                    "select propname, propvalue from maxpropvalue where propname in (%s) and propvalue is not null",
                    "Every property on the list that carries a value of yours has its replacement setting decided.",
                    "Maximo administrator", "Build", List.of(Checks.CHECKLIST)));
            out.addAll(removed(ref, base, "intobject", "removed-intobjects-release",
                    "Integration object structures " + ref.target() + " does not ship",
                    "A publish channel, enterprise service or API call that uses one of these stops working at the target.",
                    "select intobjectname from maxintobject where intobjectname in (%s)",
                    "No channel, service or API client of yours uses a structure on the list, or each has a replacement structure.",
                    "Integration developer", "Build", List.of(Checks.LEGACY_REST)));
            // The report query compares lower(reportname), which is why removed lowercases the
            // report part of each name before quoting it.
            out.addAll(removed(ref, base, "report", "removed-reports-release",
                    "Reports " + ref.target() + " does not ship",
                    "A report users run, schedule or e-mail that is not shipped is not there after the upgrade.",
                    "select reportname, appname from report where lower(reportname) in (%s)",
                    "Every report on the list that your users run has a replacement or a decision to retire it.",
                    "Reporting / Maximo technical lead", "Design phase", List.of(Checks.BIRT)));
            // This call passes no sources, so the endpoint action carries an empty source list.
            out.addAll(removed(ref, base, "endpoint", "removed-endpoints-release",
                    "Integration end points " + ref.target() + " does not ship",
                    "An external system wired through one of these end points stops receiving or sending.",
                    "select endpointname, handlername from maxendpoint where endpointname in (%s)",
                    "No external system of yours depends on an end point on the list.",
                    "Integration developer", "Build", List.of()));
        }
        // Appended last, whether or not a base release was found, because this check works from
        // version transitions rather than release snapshots.
        out.addAll(javaApi(ref::resource, src, dst, ref.target()));
        return out;
    }

    /* A release action is held back when any of the package findings named here for it has fired,
       since that finding already says the same thing. */
    static final Map<String, Set<String>> COVERED_BY = Map.of(
            "platform-custom-java", Set.of("custom-java"),
            "platform-users", Set.of("user-lifecycle", "user-sync-properties", "user-deletion"),
            "platform-attachments", Set.of("file-storage"),
            "platform-integration-auth", Set.of("integration-auth"),
            "platform-utc", Set.of("timezone"),
            "platform-anywhere", Set.of("anywhere"),
            "removed-applications-release", Set.of("removed-applications"),
            "removed-properties-release", Set.of("removed-properties"),
            "removed-java-api-release", Set.of("removed-methods"));

    /** Drop the release actions whose id already fired from the package, or that a fired package
        finding covers according to {@link #COVERED_BY}. */
    public static List<Action> notCovered(List<Action> release, List<Action> fromPackage, JsonNode assessment) {
        // An empty release list is returned as the same instance, without copying.
        if (release.isEmpty()) return release;
        // Every id raised from the package goes into one set, so both tests below are lookups in
        // that set.
        Set<String> fired = new java.util.TreeSet<>();
        for (Action a : fromPackage) fired.add(a.id());
        List<Action> out = new ArrayList<>();
        for (Action a : release) {
            // A release action whose own id already fired from the package is dropped first.
            if (fired.contains(a.id())) continue;
            // An id that is missing from COVERED_BY maps to an empty set and so is never dropped
            // by this test.
            if (COVERED_BY.getOrDefault(a.id(), Set.of()).stream().anyMatch(fired::contains)) continue;
            out.add(a);
        }
        return out;
    }

    /** The documented behaviour changes the assessment shows at one or more sites, as
        "behaviour-&lt;id&gt;" keys. */
    public static Set<String> touchedBehaviours(JsonNode assessment) {
        // A sorted set, so the keys come out in alphabetical order and duplicates across findings
        // collapse.
        Set<String> touched = new java.util.TreeSet<>();
        // Reads the assessment's behaviour-change findings as Checks.findings returns them.
        for (JsonNode f : Checks.findings(assessment, "behaviour-change")) {
            // A finding with no sites is skipped; a missing "sites" node has size 0, so it is
            // skipped too.
            if (f.path("sites").size() == 0) continue;
            // The text searched is "evidence", falling back to "source" and then to an empty
            // string, which can never match.
            java.util.regex.Matcher m = MODELLED.matcher(
                    f.path("evidence").asText(f.path("source").asText("")));
            // For the text "modelled behaviour wo-status-flow; 3 sites" the group is
            // "wo-status-flow", which gives the key "behaviour-wo-status-flow".
            if (m.find()) touched.add("behaviour-" + m.group(1));
        }
        return touched;
    }

    /**
     * The reluctant \S+? stops at the first ";" or at the end of the text, so the id carries no
     * trailing semicolon; the space before the id is required.
     */
    private static final Pattern MODELLED = Pattern.compile("modelled behaviour (\\S+?)(;|$)");

    /**
     * Builds the platform actions without the 8.0 crossing test that run applies.
     */
    public static List<Action> platformFor(String target) {
        return platform(target);
    }

    /**
     * Always passes an empty touched set, so no behaviour change is suppressed.
     */
    public static List<Action> behavioursFor(Function<String, JsonNode> resource, MaxVersion src, MaxVersion dst,
                                             String target) {
        return behaviours(resource, src, dst, target, Set.of());
    }

    /**
     * Exposes the removed-Java-API builder with the same version window that run uses.
     */
    public static List<Action> javaApiFor(Function<String, JsonNode> resource, MaxVersion src, MaxVersion dst,
                                          String target) {
        return javaApi(resource, src, dst, target);
    }

    /* ---------- testing the changes (what IBM left a tester to verify) ---------- */

    /* APAR numbers as they appear in the evidence URLs of a behaviour change. */
    private static final java.util.regex.Pattern APAR = java.util.regex.Pattern.compile(
            "(IJ\\d{5,}|IV\\d{5,}|IT\\d{5,})");

    /** Which part of Maximo a behaviour change is about, so a tester takes one area and not all of it.
        Ordered most-specific first; the first match wins. */
    private static final String[][] AREAS = {
            // { area key, heading, owner, pattern over the change's text }
            {"suite", "other MAS applications", "MAS platform owner",
                    "monitor|aip|predict|health|mvi|visual|optimizer|assist|aibroker|kmodel|iot|edge|ai-|-ai-|watson"},
            {"integration", "integration and the API", "Integration developer",
                    "api|oslc|rest|json|integrat|mif|endpoint|publish|channel|kafka|jms|queue|webhook|object-structure|objectstructure|intobject"},
            {"security", "sign-in, users and security", "Identity / security administrator",
                    "secur|auth|login|sso|saml|ldap|user|password|permission|apikey|api-key|group|licen|appoint|sigoption"},
            {"mobile", "mobile and the role-based apps", "Mobile lead",
                    "mobile|anywhere|technician|inspection|workcenter|work-center"},
            {"scheduling", "scheduling, crews and labour", "Scheduling lead",
                    "schedul|skd|crew|labor|labour|assign|dispatch|gantt|calendar|shift"},
            {"work", "work orders, job plans and service requests", "Work management lead",
                    "workorder|work-order|wo-|wostatus|jobplan|job-plan|jobtask|pm-|preventive|failure|status|ticket|service-request|sr-|routes?-|followup|follow-up"},
            {"supply", "inventory, purchasing and finance", "Supply chain lead",
                    "invent|item|storeroom|invuse|reorder|purch|po-|pr-|prline|poline|receipt|vendor|invoice|consign|financ|gl-|glaccount|currency|contract"},
            {"assets", "assets, locations and meters", "Asset management lead",
                    "asset|location|meter|linear|rotating|decommission|spatial|map|gis|geo|classif|specification"},
            {"reporting", "reports, KPIs and start centres", "Reporting lead",
                    "report|birt|cognos|kpi|dashboard|start-?cent|query|queries"},
            {"screens", "screens and the user interface", "Functional lead",
                    "screen|ui-|-ui|graphite|label|dialog|designer|role-based|lookup|table-|attachment|doclink"},
            {"platform", "scripts, cron tasks and the platform", "Maximo administrator",
                    ""},          // the catch-all, matched last
    };

    /**
     * Joins id, title, object and kind into one lowercase string; missing fields become empty
     * text. Matching is by substring, so a change whose text has both "user" and "report" lands in
     * security, which comes earlier in AREAS.
     */
    private static String[] area(JsonNode e) {
        String hay = (e.path("id").asText() + " " + e.path("title").asText() + " "
                + e.path("object").asText() + " " + e.path("kind").asText()).toLowerCase(java.util.Locale.ROOT);
        for (String[] a : AREAS) {
            // The empty pattern of the last row matches without compiling a regex, so the loop
            // always ends on a row.
            if (a[3].isEmpty() || java.util.regex.Pattern.compile(a[3]).matcher(hay).find()) return a;
        }
        // Falls back to the last row of AREAS, the catch-all.
        return AREAS[AREAS.length - 1];
    }

    /** One retest action per area that has documented changes stated on the path, carrying the APARs
        and other evidence URLs as its sources. Changes listed in {@code touched} are left out. */
    static List<Action> behaviours(Function<String, JsonNode> resource, MaxVersion src, MaxVersion dst,
                                    String target, Set<String> touched) {
        // Without the behaviours resource there are no retest actions at all.
        JsonNode doc = resource.apply("mxh/changes/behaviours.json");
        if (doc == null) return List.of();

        // Seeded in AREAS order, so the output follows AREAS order, and by.get never returns null
        // for any area key that area can return.
        Map<String, List<JsonNode>> by = new LinkedHashMap<>();
        // Records the release each kept change is stated for, so its evidence line can quote it
        // later.
        Map<String, String> stated = new java.util.HashMap<>();   // behaviour id to the release it is stated for
        for (String[] a : AREAS) by.put(a[0], new ArrayList<>());

        // A document without a "behaviours" array yields no iterations and hence no actions.
        for (JsonNode e : doc.path("behaviours")) {
            // Changes with no stated release after the start and at or before the target are not
            // on the path.
            String s = statedOnPath(e, src, dst);
            if (s == null) continue;
            // a change already raised from the assessment is not repeated here
            if (touched.contains("behaviour-" + e.path("id").asText())) continue;
            // Stores the stated release before grouping; both steps sit after the touched test, so
            // a suppressed change leaves no trace.
            stated.put(e.path("id").asText(), s);
            by.get(area(e)[0]).add(e);
        }

        List<Action> out = new ArrayList<>();
        for (String[] a : AREAS) {
            List<JsonNode> list = by.get(a[0]);
            // Areas with no changes produce no action, so at most one action per AREAS row comes
            // out.
            if (list.isEmpty()) continue;

            List<String> evidence = new ArrayList<>();
            List<String> titles = new ArrayList<>();
            List<Action.Source> sources = new ArrayList<>();
            // Sorted, so the object used in the sample count query is the alphabetically first
            // one.
            Set<String> objects = new java.util.TreeSet<>();
            for (JsonNode e : list) {
                String id = e.path("id").asText();
                // The title falls back to the change's statement when no title is given.
                String title = e.path("title").asText(e.path("statement").asText());
                titles.add(title);
                String obj = e.path("object").asText("");
                if (!obj.isEmpty()) objects.add(obj);

                // the APARs pulled out of the evidence URLs, and up to 12 distinct https sources
                List<String> refs = new ArrayList<>();
                // Each evidence entry is read as a URL string; a missing evidence array adds
                // neither refs nor sources.
                for (JsonNode ev : e.path("evidence")) {
                    String u = ev.asText("");
                    java.util.regex.Matcher m = APAR.matcher(u);
                    // Only the first APAR in a URL is taken.
                    boolean apar = m.find();
                    if (apar) refs.add("IBM APAR " + m.group(1));
                    if (u.startsWith("https://") && sources.size() < 12
                            && sources.stream().noneMatch(x -> x.url().equals(u))) {
                        sources.add(new Action.Source(apar ? "IBM APAR " + m.group(1)
                                : u.contains("records.example/record/") ? "Exemplar record"
                                : u.contains("ibm.com") ? "IBM" : "Source", u));
                    }
                }
                // Builds a line such as "Title (stated for 8.1; WORKORDER; IBM APAR <number>)
                // [id]"; the object and APAR parts drop out when empty.
                evidence.add(title + " (stated for " + stated.get(id)
                        + (obj.isEmpty() ? "" : "; " + obj)
                        + (refs.isEmpty() ? "" : "; " + String.join(", ", refs))
                        + ") [" + id + "]");
            }

            // Only the first three titles are named; with five changes the text ends with "; and 2
            // more.".
            String found = Checks.plural(list.size(), "documented change", "documented changes")
                    + " stated for releases on the way to " + target + ": "
                    + String.join("; ", titles.stream().limit(3).toList())
                    + (titles.size() > 3 ? "; and " + (titles.size() - 3) + " more" : "")
                    + ".";
            // When objects were named, a count query for the first object is shown, and the rest
            // are listed through Checks.joinCodes with a limit of 6.
            String todo = "Walk each one on a copy of your system on " + target
                    + " and compare it with what your users expect"
                    + (objects.isEmpty() ? "." : "; " + Checks.code(
                    "select count(*) from " + objects.iterator().next().toLowerCase(java.util.Locale.ROOT))
                    + " and the same for " + Checks.joinCodes(objects, 6) + " show how much of your data each touches.");

            // The id is "behaviour-" plus the area key, so one RETEST action per area; these ids
            // differ from the per-change keys that touchedBehaviours returns.
            out.add(new Action("behaviour-" + a[0], Action.Bucket.RETEST, "Retest " + a[1], found,
                    "IBM changed how these work between your release and " + target
                            + ". Nothing fails at the upgrade; people see a different result, or a step they rely on behaves differently.",
                    todo,
                    "Each change is tested on " + target + " and the result is accepted, or a change is planned.",
                    a[2] + " / tester", "Test cycle", evidence, sources));
        }
        return out;
    }

    /** The first release an entry is stated for that lies after {@code a} and at or before {@code z},
        or null when there is none. */
    private static String statedOnPath(JsonNode e, MaxVersion a, MaxVersion z) {
        // Candidates are tried in order: introducedIn first, but only when it is text, and then
        // each appliesTo entry.
        java.util.List<String> stated = new java.util.ArrayList<>();
        if (e.path("introducedIn").isTextual()) stated.add(e.path("introducedIn").asText());
        for (JsonNode v : e.path("appliesTo")) stated.add(v.asText());
        for (String s : stated) {
            try {
                MaxVersion v = MaxVersion.parse(s);
                // The window excludes the start and includes the target. With a start of 8.0 and a
                // target of 9.0, a change introduced in 8.0 is passed over, and its appliesTo
                // entry 9.0 is returned.
                if (v.compareTo(a) <= 0 || v.compareTo(z) > 0) continue;
                // The label is returned as written, not re-formatted from the parsed version.
                return s;
            } catch (RuntimeException ignore) {
                // a label that is not a version we can place on this path
            }
        }
        // Null means the change is not on this path and is left out.
        return null;
    }

    /* ---------- removed Java classes and methods ---------- */

    /* Classes and methods removed on each transition in api-removed.json whose end release lies after
       the start point and at or before the target. */
    private static List<Action> javaApi(Function<String, JsonNode> resource, MaxVersion src,
                                        MaxVersion dst, String target) {
        // Without the api-removed resource no Java API action is built.
        JsonNode doc = resource.apply("mxh/changes/api-removed.json");
        if (doc == null) return List.of();
        // Classes are deduplicated and sorted; methods are kept in encounter order and
        // deduplicated later with distinct().
        Set<String> classes = new java.util.TreeSet<>();
        List<String> methods = new ArrayList<>();
        List<String> steps = new ArrayList<>();
        // Transitions are an object keyed by strings of the form "A->B", read in document order.
        java.util.Iterator<Map.Entry<String, JsonNode>> it = doc.path("transitions").fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> t = it.next();
            String[] ab = t.getKey().split("->");
            // A key without exactly one "->" is skipped.
            if (ab.length != 2) continue;
            MaxVersion b;
            // Only the end release is parsed; a key whose end does not parse is skipped, and its
            // start is never read.
            try { b = MaxVersion.parse(ab[1]); } catch (RuntimeException e) { continue; }
            // Only the end release decides. With a start of 8.0 and a target of 9.0, "8.1->9.0" is
            // taken, while "7.6->8.0" is not, because its end equals the start.
            if (b.compareTo(src) <= 0 || b.compareTo(dst) > 0) continue;
            // Kept transition keys are quoted in the action's finding text.
            steps.add(t.getKey());
            // inner classes are left out of the action
            for (JsonNode c : t.getValue().path("classes_removed")) {
                String n = c.asText("");
                // Names containing "$" are inner classes and are dropped, as are empty entries.
                if (!n.isEmpty() && !n.contains("$")) classes.add(n);
            }
            // A missing class or method field leaves that side of the dot empty.
            for (JsonNode m : t.getValue().path("methods_removed"))
                methods.add(m.path("class").asText("") + "." + m.path("method").asText(""));
        }
        // No action when the window removed no class and no method.
        if (classes.isEmpty() && methods.isEmpty()) return List.of();

        List<String> evidence = new ArrayList<>();
        classes.forEach(c -> evidence.add("class " + c));
        methods.stream().distinct().forEach(m -> evidence.add("method " + m));
        Set<String> packages = new java.util.TreeSet<>();
        // The package is the text before the last dot; a name with no dot, or with its only dot
        // first, adds no package.
        for (String c : classes) { int i = c.lastIndexOf('.'); if (i > 0) packages.add(c.substring(0, i)); }

        // The single MUST_FIX action counts distinct methods, matching the distinct evidence lines
        // above.
        return List.of(new Action("removed-java-api-release", Action.Bucket.MUST_FIX,
                "Java classes and methods IBM removed on the way to " + target,
                Checks.plural(classes.size(), "class", "classes") + " and "
                        + Checks.plural((int) methods.stream().distinct().count(), "method", "methods")
                        + " that exist before the move are gone by " + target + " (" + String.join(", ", steps)
                        + "), in " + Checks.joinCodes(packages, 8) + ".",
                "Custom Java that imports a removed class does not compile against " + target
                        + "; a call to a removed method compiles today and fails at the target. Automation scripts that call them fail when they run.",
                "Search your Java and automation scripts for these names (the evidence has the full list). Supply your code to "
                        + Checks.code("mxh assess --code <folder>") + " and mxh points at each line that uses one.",
                "Your customisation compiles against " + target + " and no script calls a removed name.",
                "Java developer / script developer", "Build", evidence,
                List.of(Checks.JAVA17, Checks.CUSTOM_ARCHIVE)));
    }

    /**
     * Seven fixed actions; only the target text changes between calls.
     */
    private static List<Action> platform(String target) {
        // Each action's finding opens with this sentence.
        String each = "Every move from Maximo 7.6 onto MAS Manage " + target + " has this.";
        return List.of(
                new Action("platform-custom-java", Action.Bucket.MUST_FIX,
                        "Custom Java ships as a customisation archive, rebuilt for the new Java",
                        each + " MAS does not take a businessobjects folder on a server.",
                        "Custom classes ship in a customisation archive and must compile against the "
                                + target + " classes they extend. Manage runs on Java 17 from 9.1 and on Java 25 at 9.2. A "
                                + "class that fails to load takes its object or screen down with it.",
                        "Collect the source or the deployed JARs, rebuild them against the "
                                + target + " Manage libraries, package them as a customisation archive and "
                                + "reference it in the Manage workspace.",
                        "Every custom class loads in a " + target + " test environment, and "
                                + "each object and screen that uses one opens and saves.", "Java developer",
                        "Before the first test upgrade", List.of(),
                        List.of(Checks.JAVA17, Checks.JAVA25, Checks.CUSTOM_ARCHIVE)),

                new Action("platform-users", Action.Bucket.MUST_FIX, "Users and sign-in move to MAS",
                        each + " People sign in through MAS, and Manage users are synchronised from it.",
                        "A user who is not in MAS cannot sign in to Manage. Duplicate or missing e-mail "
                                + "addresses stop the synchronisation; local Maximo passwords and LDAP settings no "
                                + "longer decide who gets in.",
                        "Clean duplicate and missing primary e-mails in MAXUSER, PERSON and EMAIL, decide the "
                                + "identity provider for MAS, and plan the user sync: "
                                + Checks.code("select personid, count(*) from email where isprimary = 1 group by personid having count(*) > 1")
                                + ".",
                        "Every active user signs in to the " + target + " test system through MAS and lands "
                                + "in the right security groups.", "Identity / security administrator",
                        "Design phase", List.of(), List.of(Checks.USER_SYNC_DOC)),

                new Action("platform-attachments", Action.Bucket.REWIRE,
                        "Attachments move off the server's file system",
                        each + " Attached documents live in storage the Manage pods share, not on a server folder.",
                        "Paths in DOCLINKS and doctypes that point at a server folder do not exist inside a "
                                + "pod; attachments that are not moved open as missing files.",
                        "Decide the storage (persistent volume or object storage), move the files, and update "
                                + "the paths: " + Checks.code("select doctype, count(*) from docinfo group by doctype") + ".",
                        "Attachments opened from work orders and assets in " + target + " show their files.",
                        "Maximo administrator / platform team", "Build", List.of(),
                        List.of(Checks.ATTACHMENTS, Checks.ATTACHMENTS_S3)),

                new Action("platform-integration-auth", Action.Bucket.REWIRE,
                        "Integrations sign in with API keys",
                        each + " MAS Manage expects API keys for the REST API; the 7.6 sign-in paths callers used change.",
                        "An external system that signs in with a Maximo user and password, or calls the legacy "
                                + "REST paths, is refused after the upgrade.",
                        "List every system that calls Maximo, issue each an API key, and move legacy /maxrest calls "
                                + "to the JSON API: "
                                + Checks.code("select extsysname, ifacename, endpointname from maxextifaceout where enabled = 1")
                                + " shows what Maximo sends out.",
                        "Each external system sends and receives a test transaction against " + target + ".",
                        "Integration developer", "Build", List.of(),
                        List.of(Checks.API_KEYS, Checks.LEGACY_REST, Checks.API_LOGIN)),

                new Action("platform-utc", Action.Bucket.REWIRE,
                        "Servers run in containers, on UTC unless you set otherwise",
                        each + " Manage runs in pods, and pods run on UTC unless the workspace says otherwise.",
                        "Scripts and reports that rely on the server's local time zone shift every converted "
                                + "time by the difference.",
                        "Decide the Manage server time zone for the workspace, and check scripts that convert "
                                + "dates through the server's default zone.",
                        "The same record shows the same time in 7.6 and in " + target + ".",
                        "Platform team / script developer", "Design phase", List.of(),
                        List.of(Checks.TIMEZONE)),

                new Action("platform-messaging", Action.Bucket.REWIRE, "Integration queues move off WebSphere",
                        each + " The WebSphere JMS queues behind continuous and sequential integration do not exist in MAS.",
                        "Publish channels and enterprise services that queue messages need the Manage JMS server "
                                + "or Kafka configured, or messages stop flowing.",
                        "Choose the Manage JMS server or Kafka for the workspace, and map each queue your "
                                + "integrations use: "
                                + Checks.code("select extsysname, outseqqueue, inseqqueue, incontqueue from maxextsystem where enabled = 1")
                                + ".",
                        "A test message on each integration queue arrives on " + target + ".",
                        "Integration developer / platform team", "Build", List.of(),
                        List.of(Checks.JMS)),

                new Action("platform-anywhere", Action.Bucket.MUST_FIX,
                        "Maximo Anywhere and Work Centers are replaced",
                        each + " IBM retired Maximo Anywhere and the Work Centers; MAS uses Maximo Mobile and the "
                                + "role-based apps (Technician, Inspections, Approvals).",
                        "Users of the retired apps need the replacement apps, and customisations of the old "
                                + "apps do not carry over.",
                        "List who uses Anywhere or the Work Centers, map each to its replacement app, and include "
                                + "them in user acceptance testing.",
                        "Every mobile and Work Center user has tested the replacement app on " + target + ".",
                        "Solution architect / business owner", "Design phase", List.of(),
                        List.of(Checks.WORK_CENTERS))
        );
    }

    /* ---------- removed, per release (IBM snapshots) ---------- */

    /** The last listed release at or before the start point, or null when there is none or it is
        the target itself. */
    static String baseRelease(IbmReference ref, MaxVersion src) {
        // The result depends on the order of ref.releases(): the last label in that order that is
        // not after the start wins. With an ascending list 7.6.1, 8.0, 9.0 and a start of 8.1, the
        // result is 8.0.
        String best = null;
        for (String r : ref.releases()) {
            try {
                // Labels that fail to parse are ignored rather than ending the search.
                if (MaxVersion.parse(r).compareTo(src) <= 0) best = r;
            } catch (RuntimeException ignore) {
                // an unparsable label is no release
            }
        }
        // A base equal to the target would report nothing as removed, so it becomes null.
        return best != null && !best.equals(ref.target()) ? best : null;
    }

    /** The elements of one kind that ship at the base release and not at the target. */
    private static List<Action> removed(IbmReference ref, String base, String kind, String id, String title,
                                        String why, String sql, String doneWhen, String owner, String when,
                                        List<Action.Source> sources) {
        // when no element of this kind is recorded for the target, nothing is reported
        boolean carried = false;
        // Checks whether any element of this kind is recorded at the target at all; without such a
        // record, every element would look removed.
        for (String name : ref.names(kind)) {
            if (ref.releasesOf(kind, name).contains(ref.target())) {
                carried = true;
                break;
            }
        }
        // No element of this kind at the target means no target snapshot for it, so nothing is
        // reported.
        if (!carried) return List.of();
        // Sorted, so the found text, the SQL list and the evidence all follow the same
        // alphabetical order.
        Set<String> gone = new java.util.TreeSet<>();
        for (String name : ref.names(kind)) {
            List<String> rel = ref.releasesOf(kind, name);
            // Removed means present in the base release's list and absent from the target's.
            if (rel.contains(base) && !rel.contains(ref.target())) {
                if (kind.equals("application")) {
                    // applications of type OS and those named MH* or MXAPI* are left out
                    String type = ref.row(kind, name).path("apptype").asText("");
                    // The exclusion applies only to applications, and it is decided from the row's
                    // apptype and the name prefix.
                    if (type.equals("OS") || name.startsWith("MH") || name.startsWith("MXAPI")) continue;
                }
                gone.add(name);
            }
        }
        // An empty gone set produces no action.
        if (gone.isEmpty()) return List.of();
        List<String> list = new ArrayList<>(gone);
        // Only the first 60 names go into the SQL. For a report name such as
        // "WOTRACK|wolist.rptdesign" the text after "|" is lowercased; a name without "|" gives
        // indexOf -1, so the whole name is used.
        String in = String.join(", ", list.stream().limit(60)
                // report names arrive as application|report; the application means nothing to SQL
                .map(n -> "'" + (kind.equals("report") ? n.substring(n.indexOf('|') + 1).toLowerCase(java.util.Locale.ROOT) : n) + "'")
                .toList());
        // Names the count, then passes the names to Checks.joinCodes with a limit of 12.
        String found = gone.size() + " shipped at " + base + " and gone at " + ref.target() + ": "
                + Checks.joinCodes(gone, 12) + ".";
        // The sql template's %s takes the quoted list; Locale.ROOT keeps the formatting from
        // changing with the default locale.
        String todo = "See whether your Maximo uses any of them: "
                + Checks.code(String.format(java.util.Locale.ROOT, sql, in))
                + (gone.size() > 60 ? " (the first 60; the full list is in the evidence)." : "");
        List<String> evidence = new ArrayList<>();
        // Evidence lists every removed name, including those past the first 60 that the SQL omits.
        for (String n : list) evidence.add(n + " (shipped at " + base + ", not at " + ref.target() + ")");
        // A removal is a CHECK, since whether it matters depends on the customer's own use.
        return List.of(new Action(id, Action.Bucket.CHECK, title, found, why, todo, doneWhen, owner, when,
                evidence, sources));
    }
}
