/*
 * Reads a JSON record of fix-pack levels through a caller-supplied lookup and turns a move between
 * two versions into build-sheet actions. levels picks the levels the move passes through and keeps
 * only the rows and script counts of the kept areas. patchLine decides whether patch-grain or
 * non-patch entries are read. tasks then folds the resulting Level records into at most one Action
 * per kind of change, each with counts, SQL for the customer to run and evidence lines. Nothing is
 * cached: every public method fetches the resource again, so levels must run before tasks.
 */
package au.com.tellara.mxh.build.readiness;

import au.com.tellara.mxh.model.MaxVersion;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * Reads the record of what IBM's update scripts do at each fix-pack level and turns the levels between
 * two versions into build-sheet actions about the data the customer owns.
 */
public final class UpdateScripts {

    /**
     * Private so the class is never instantiated; every member is static.
     */
    private UpdateScripts() {
    }

    /**
     * One level of the update: its name, the number of update scripts it runs for the kept areas, its
     * changes in those areas grouped by kind, and its statement count.
     */
    public record Level(String level, int scripts, Map<String, List<JsonNode>> changes, int statements) {
    }

    /**
     * The levels above {@code from} and up to {@code to}, in the order of the levels file, limited to the
     * given areas (or the file's core areas when none are given).  A level is left out when it runs no
     * scripts and has no changes in those areas.
     */
    public static List<Level> levels(Function<String, JsonNode> resource, MaxVersion from, MaxVersion to,
            Set<String> areas) {
        // The lookup may return null, for example when the file is absent. An empty list comes
        // back then rather than an exception.
        JsonNode doc = resource.apply("mxh/changes/fixpacks.json");
        List<Level> out = new ArrayList<>();
        if (doc == null) {
            return out;
        }

        // Caller areas take precedence; a null or empty set falls back to the file's coreAreas. If
        // coreAreas is also absent, path gives a missing node and nothing is added. Every level
        // then has zero scripts and no rows, so the result is empty.
        Set<String> keep = new TreeSet<>();
        if (areas != null && !areas.isEmpty()) {
            keep.addAll(areas);
        } else {
            doc.path("coreAreas").forEach(a -> keep.add(a.asText()));
        }

        // Inside one release line the patch levels of that line describe the move; otherwise only the
        // levels that are not patches are read.
        String line = patchLine(doc, from, to);

        for (JsonNode l : doc.path("levels")) {
            boolean patch = "patch".equals(l.path("grain").asText());
            // With line null only non-patch entries pass. With a line such as "7.6", only patch
            // entries whose line field equals "7.6" pass, so the two grains never mix in one
            // result.
            if (!(line == null ? !patch : patch && line.equals(l.path("line").asText()))) {
                continue;
            }
            MaxVersion v;
            // A level name that MaxVersion.parse rejects with a runtime exception is skipped, so
            // one bad entry does not stop the rest.
            try {
                v = MaxVersion.parse(l.path("level").asText());
            } catch (RuntimeException e) {
                continue;
            }
            // The range excludes from and includes to. A level equal to from is skipped, since the
            // customer is already there, while one equal to to is kept.
            if (v.compareTo(from) <= 0 || v.compareTo(to) > 0) {
                continue;
            }

            // The change rows of this level that fall in the kept areas; entries that are not lists are skipped.
            Map<String, List<JsonNode>> ch = new LinkedHashMap<>();
            // fields() walks the change kinds in document order, and the LinkedHashMap keeps that
            // order. Non-array members, such as the statements count read separately below, are
            // skipped here.
            var it = l.path("changes").fields();
            while (it.hasNext()) {
                var e = it.next();
                if (!e.getValue().isArray()) {
                    continue;
                }
                List<JsonNode> rows = new ArrayList<>();
                for (JsonNode r : e.getValue()) {
                    if (keep.contains(r.path("area").asText())) {
                        rows.add(r);
                    }
                }
                // A kind with no row in a kept area is left out, so ch never holds an empty list.
                // tasks reads every kind with getOrDefault, so a missing kind counts as no rows.
                if (!rows.isEmpty()) {
                    ch.put(e.getKey(), rows);
                }
            }

            // The script count is the sum of the script counts of the kept areas.
            int scripts = 0;
            var ai = l.path("areas").fields();
            while (ai.hasNext()) {
                var e = ai.next();
                if (keep.contains(e.getKey())) {
                    // asInt gives 0 for a value that is not numeric, so such an entry adds nothing
                    // to the count.
                    scripts += e.getValue().asInt();
                }
            }

            // A level is kept when either test holds: a positive script count with no kept rows
            // still counts, as does a level with rows but no scripts.
            if (scripts <= 0 && ch.isEmpty()) {
                continue;
            }
            // The level name is stored as the raw text from the file, not the parsed version.
            // statements comes from the changes object and is 0 when absent.
            out.add(new Level(l.path("level").asText(), scripts, ch, l.path("changes").path("statements").asInt()));
        }
        return out;
    }

    /** The release whose numbered levels describe this move, or null when the move crosses one. */
    static String patchLine(JsonNode doc, MaxVersion from, MaxVersion to) {
        // Both versions need at least two parts and equal first two parts. For example, 7.6.1 to
        // 7.6.3 builds "7.6", but 7.5.0 to 7.6.1 returns null at once.
        int[] fromParts = from.parts();
        int[] toParts = to.parts();
        if (fromParts.length < 2 || toParts.length < 2 || fromParts[0] != toParts[0] || fromParts[1] != toParts[1]) {
            return null;
        }
        // The line is returned only when some patch entry carries it. With no such entry the
        // caller falls back to non-patch levels, even inside one release line.
        String line = fromParts[0] + "." + fromParts[1];
        for (JsonNode l : doc.path("levels")) {
            if ("patch".equals(l.path("grain").asText()) && line.equals(l.path("line").asText())) {
                return line;
            }
        }
        return null;
    }

    /** Every area named by any level in the file. */
    public static Set<String> areas(Function<String, JsonNode> resource) {
        // A sorted, de-duplicated union of the keys of every level's areas object, read whatever
        // the level's grain or version.
        Set<String> out = new TreeSet<>();
        JsonNode doc = resource.apply("mxh/changes/fixpacks.json");
        if (doc != null) {
            for (JsonNode l : doc.path("levels")) {
                l.path("areas").fieldNames().forEachRemaining(out::add);
            }
        }
        return out;
    }

    /** Every level in the file, in file order. */
    public static List<String> knownLevels(Function<String, JsonNode> resource) {
        // Holds every entry in file order, patch and non-patch alike. Duplicates are kept, and so
        // are names that MaxVersion.parse would reject.
        List<String> out = new ArrayList<>();
        JsonNode doc = resource.apply("mxh/changes/fixpacks.json");
        if (doc != null) {
            for (JsonNode l : doc.path("levels")) {
                out.add(l.path("level").asText());
            }
        }
        return out;
    }

    // -------------------------------------------------------------- what those changes mean, caught here

    /**
     * Build-sheet actions from the changes of the given levels: named rows deleted or rewritten, security
     * options added or removed, system properties set, relationships removed or redefined, indexes
     * dropped and applications added.  Each action carries SQL the customer can run to find the affected
     * rows on their own database; none of it is run here.
     *
     * @param dictionary whether to add the actions for removed and changed dictionary definitions
     */
    public static List<Action> tasks(List<Level> levels, String from, String to, boolean dictionary) {
        // The empty check must come first, because the route text reads the first and last
        // elements.
        if (levels.isEmpty()) {
            return new ArrayList<>();
        }
        String route = levels.size() == 1 ? "level " + levels.get(0).level()
                : levels.size() + " levels (" + levels.get(0).level() + " to "
                        + levels.get(levels.size() - 1).level() + ")";
        // For example, levels with 12 and 30 scripts give "(42 scripts over 2 levels (...))" in
        // the head.
        int scripts = levels.stream().mapToInt(Level::scripts).sum();
        String head = "IBM's update scripts from " + from + " to " + to
                + " (" + scripts + " scripts over " + route + ")";
        return tasks(levels, head, dictionary);
    }

    /**
     * Each section below scans all levels for its change kinds and collects names into sorted
     * sets, so a name repeated across levels counts once. A section adds one action only when it
     * found something. Sections run in a fixed order, so actions always appear in that order, with
     * the dictionary actions last.
     */
    public static List<Action> tasks(List<Level> levels, String head, boolean dictionary) {
        List<Action> out = new ArrayList<>();
        if (levels.isEmpty()) {
            return out;
        }

        // ---- named rows: the data the update deletes or rewrites, wherever it is used
        Map<String, Set<String>> deleted = new TreeMap<>();
        // Any op other than "delete" is treated as a rewrite and lands in updated.
        Map<String, Set<String>> updated = new TreeMap<>();
        Map<String, String> column = new TreeMap<>();
        List<String> rowEvidence = new ArrayList<>();
        for (Level l : levels) {
            for (JsonNode r : l.changes().getOrDefault("named_rows", List.of())) {
                String table = r.path("table").asText();
                String value = r.path("value").asText();
                // The column of the first row seen for a table is kept. Later rows naming another
                // column do not change that table's query.
                column.putIfAbsent(table, r.path("column").asText());
                (r.path("op").asText().equals("delete") ? deleted : updated)
                        .computeIfAbsent(table, k -> new TreeSet<>()).add(value);
                rowEvidence.add(l.level() + ": " + r.path("op").asText() + " " + table + " "
                        + r.path("column").asText() + " = " + value + " (" + r.path("script").asText() + ")");
            }
        }
        // The counts are distinct values per table, summed. A value that one level deletes and
        // another rewrites counts once in each.
        if (!deleted.isEmpty() || !updated.isEmpty()) {
            int nd = deleted.values().stream().mapToInt(Set::size).sum();
            int nu = updated.values().stream().mapToInt(Set::size).sum();
            List<String> parts = new ArrayList<>();
            deleted.forEach((t, v) -> parts.add(label(t) + " " + Checks.joinCodes(v, 4)));
            // The summary names only tables with deletions whenever any exist. Tables that are
            // only rewritten are named only when nothing is deleted, though both counts are still
            // reported.
            if (parts.isEmpty()) {
                updated.forEach((t, v) -> parts.add(label(t) + " " + Checks.joinCodes(v, 4)));
            }
            // SQL worth handing over: small, table-by-table, for a human to read and run
            List<String> sql = new ArrayList<>();
            // Deleted and rewritten values are merged so each table gets one select. For example,
            // crontaskdef with A deleted and B rewritten gives "where <column> in ('A', 'B')",
            // with at most 40 values.
            Map<String, Set<String>> all = new TreeMap<>();
            deleted.forEach((t, v) -> all.computeIfAbsent(t, k -> new TreeSet<>()).addAll(v));
            updated.forEach((t, v) -> all.computeIfAbsent(t, k -> new TreeSet<>()).addAll(v));
            all.forEach((t, v) -> sql.add("select '" + t + "' as tbl, " + column.get(t) + " from " + t
                    + " where " + column.get(t) + " in (" + in(v, 40) + ")"));
            // The summary stops after six table parts and adds "; and more". The SQL joins at most
            // eight selects with union all, while the evidence keeps every row.
            out.add(new Action("ibm-named-rows", Action.Bucket.CHECK,
                    "Records IBM's update deletes or rewrites in your database",
                    head + " delete " + Checks.plural(nd, "named record", "named records") + " and rewrite "
                            + nu + ": " + String.join("; ", parts.stream().limit(6).toList())
                            + (parts.size() > 6 ? "; and more" : "") + ".",
                    "A cron task, object structure, end point, menu, report or property you rely on that the "
                            + "update deletes is gone afterwards, and one it rewrites loses your change to it. "
                            + "Nothing warns you during the update.",
                    "See which of them your Maximo has today: "
                            + Checks.code(String.join(" union all ", sql.stream().limit(8).toList()))
                            + (sql.size() > 8 ? " (the first eight tables; the evidence lists every row)." : "."),
                    "Every record on the list that you use has a replacement, or your change to it is saved to "
                            + "re-apply after the update.",
                    "Maximo administrator / integration developer", "Before the first test upgrade", rowEvidence,
                    List.of()));
        }

        // ---- security options added or removed
        Map<String, Set<String>> optAdded = new TreeMap<>();
        // Options are keyed by application, so the same option name under two applications counts
        // twice.
        Map<String, Set<String>> optRemoved = new TreeMap<>();
        List<String> optEvidence = new ArrayList<>();
        for (Level l : levels) {
            for (JsonNode r : l.changes().getOrDefault("sigoptions_added", List.of())) {
                // The description is added to the evidence only when present and non-empty,
                // because asText("") gives "" for a missing field.
                optAdded.computeIfAbsent(r.path("app").asText(), k -> new TreeSet<>()).add(r.path("option").asText());
                optEvidence.add(l.level() + ": adds " + r.path("app").asText() + "."
                        + r.path("option").asText()
                        + (r.path("description").asText("").isEmpty() ? "" : " (" + r.path("description").asText() + ")"));
            }
            for (JsonNode r : l.changes().getOrDefault("sigoptions_removed", List.of())) {
                optRemoved.computeIfAbsent(r.path("app").asText(), k -> new TreeSet<>()).add(r.path("option").asText());
                optEvidence.add(l.level() + ": removes " + r.path("app").asText() + "." + r.path("option").asText());
            }
        }
        // Counts are distinct options per application. The application list is the union of both
        // maps, so an application with only removals is still queried.
        if (!optAdded.isEmpty() || !optRemoved.isEmpty()) {
            int na = optAdded.values().stream().mapToInt(Set::size).sum();
            int nr = optRemoved.values().stream().mapToInt(Set::size).sum();
            Set<String> apps = new TreeSet<>(optAdded.keySet());
            apps.addAll(optRemoved.keySet());
            out.add(new Action("ibm-security-options", Action.Bucket.CHECK,
                    "Security options IBM adds and removes",
                    head + " add " + Checks.plural(na, "security option", "security options") + " and remove "
                            + nr + ", across " + Checks.plural(apps.size(), "application", "applications")
                            + ": " + Checks.joinCodes(apps, 10) + ".",
                    "A new option is granted to no group of yours, so people lose an action the option now "
                            + "guards, or never see the new one. A removed option disappears from every "
                            + "group that had it.",
                    "List the groups that use these applications and decide each new option for each: "
                            + Checks.code("select groupname, app, count(*) from applicationauth where app in ("
                                    + in(apps, 60) + ") group by groupname, app") + ".",
                    "Each group that uses these applications has the new options it needs, and its users test them.",
                    "Identity / security administrator", "Build", optEvidence, List.of()));
        }

        // ---- system properties the update sets
        Map<String, String> props = new TreeMap<>();
        List<String> propEvidence = new ArrayList<>();
        for (Level l : levels) {
            for (JsonNode r : l.changes().getOrDefault("properties_set", List.of())) {
                // A later level overwrites an earlier level's value for the same property. A null
                // or missing value is stored as "".
                props.put(r.path("name").asText(), r.path("value").isNull() || r.path("value").isMissingNode()
                        ? "" : r.path("value").asText());
                propEvidence.add(l.level() + ": sets " + r.path("name").asText()
                        + (r.path("value").asText("").isEmpty() ? "" : " = " + r.path("value").asText())
                        + " (" + r.path("script").asText() + ")");
            }
        }
        if (!props.isEmpty()) {
            out.add(new Action("ibm-properties-set", Action.Bucket.CHECK,
                    "System properties IBM's update sets",
                    head + " set " + Checks.plural(props.size(), "system property", "system properties") + ": "
                            + Checks.joinCodes(props.keySet(), 10) + ".",
                    "The update writes IBM's value for each. A value you chose for one of them is replaced, "
                            + "and the behaviour it switched changes back without a message.",
                    "Note your values before the update and compare them after: "
                            + Checks.code("select propname, propvalue from maxpropvalue where propname in ("
                                    + in(props.keySet(), 60) + ")") + ".",
                    "Every property on the list holds the value you decided after the test upgrade.",
                    "Maximo administrator", "After the first test upgrade", propEvidence, List.of()));
        }

        // ---- relationships removed or re-defined
        Set<String> relGone = new TreeSet<>();
        // Relationship names are keyed as parent.name, so the same name on two parents stays
        // separate.
        Set<String> relChanged = new TreeSet<>();
        List<String> relEvidence = new ArrayList<>();
        for (Level l : levels) {
            for (JsonNode r : l.changes().getOrDefault("relationships_removed", List.of())) {
                relGone.add(r.path("parent").asText() + "." + r.path("name").asText());
                relEvidence.add(l.level() + ": removes " + r.path("parent").asText() + "." + r.path("name").asText());
            }
            for (JsonNode r : l.changes().getOrDefault("relationships_changed", List.of())) {
                relChanged.add(r.path("parent").asText() + "." + r.path("name").asText());
                relEvidence.add(l.level() + ": redefines " + r.path("parent").asText() + "." + r.path("name").asText());
            }
        }
        // a relationship that is removed and also added is counted as redefined, not removed
        Set<String> relAdded = new TreeSet<>();
        for (Level l : levels) {
            for (JsonNode r : l.changes().getOrDefault("relationships_added", List.of())) {
                relAdded.add(r.path("parent").asText() + "." + r.path("name").asText());
            }
        }
        // The loop walks a copy because it removes from relGone while iterating. A name that one
        // level removes and another adds moves from removed to redefined.
        for (String r : new ArrayList<>(relGone)) {
            if (relAdded.contains(r)) {
                relGone.remove(r);
                relChanged.add(r);
            }
        }
        // This keeps the two sets disjoint. A relationship that stays removed but was also
        // redefined somewhere is reported only as removed.
        relChanged.removeAll(relGone);
        if (!relGone.isEmpty() || !relChanged.isEmpty()) {
            Set<String> names = new TreeSet<>();
            // The parent prefix is cut at the first dot. For example, "WORKORDER.ASSET" becomes
            // "ASSET", and the autoscript search then uses at most 12 such names.
            relGone.forEach(n -> names.add(n.substring(n.indexOf('.') + 1)));
            relChanged.forEach(n -> names.add(n.substring(n.indexOf('.') + 1)));
            // The summary lists removed relationships when there are any and redefined ones
            // otherwise. Both counts are always stated.
            out.add(new Action("ibm-relationships", Action.Bucket.CHECK,
                    "Relationships IBM removes or redefines",
                    head + " remove " + Checks.plural(relGone.size(), "relationship", "relationships")
                            + " and redefine " + relChanged.size() + ": "
                            + Checks.joinCodes(relGone.isEmpty() ? relChanged : relGone, 10) + ".",
                    "Scripts, conditions, screens, reports and integrations name relationships. One that is "
                            + "removed fails when it is used; one that is redefined returns different rows.",
                    "Find your scripts and conditions that name them: "
                            + Checks.code("select autoscript from autoscript where "
                                    + String.join(" or ", names.stream().limit(12)
                                            .map(n -> "upper(source) like '%" + n + "%'").toList()))
                            + "; then the same names in " + Checks.code("condition.expression")
                            + " and your report designs.",
                    "Nothing of yours names a removed relationship, and each redefined one returns the rows "
                            + "you expect on the test system.",
                    "Script developer / reporting lead", "Build", relEvidence, List.of()));
        }

        // ---- indexes removed
        Set<String> idxGone = new TreeSet<>();
        // The table list comes from the index rows' object field and feeds the maxsysindexes
        // query, capped at 60 names.
        Set<String> idxTables = new TreeSet<>();
        for (Level l : levels) {
            for (JsonNode r : l.changes().getOrDefault("indexes_removed", List.of())) {
                idxGone.add(r.path("object").asText() + "." + r.path("name").asText());
                idxTables.add(r.path("object").asText());
            }
        }
        if (!idxGone.isEmpty()) {
            // Dropped indexes go to the RETEST bucket because their effect shows only as timing on
            // the test system.
            out.add(new Action("ibm-indexes", Action.Bucket.RETEST, "Indexes IBM drops",
                    head + " drop " + Checks.plural(idxGone.size(), "index", "indexes") + " on "
                            + Checks.plural(idxTables.size(), "table", "tables") + ": "
                            + Checks.joinCodes(idxGone, 10) + ".",
                    "A list, report or integration query that used one of them can run slower on a large "
                            + "table after the update.",
                    "Time your heaviest lists and reports on these tables before and after the test upgrade, "
                            + "and see your own indexes on them: "
                            + Checks.code("select name, tbname from maxsysindexes where tbname in ("
                                    + in(idxTables, 60) + ")") + ".",
                    "Lists and reports on these tables run as fast on the test system as before.",
                    "DBA / performance tester", "Test cycle", new ArrayList<>(idxGone), List.of()));
        }

        // ---- applications and objects the update adds (new things, not departures)
        Map<String, String> apps = new TreeMap<>();
        Set<String> objects = new TreeSet<>();
        Set<String> services = new TreeSet<>();
        for (Level l : levels) {
            for (JsonNode r : l.changes().getOrDefault("apps_added", List.of())) {
                // A later level replaces an earlier description for the same application, and a
                // missing description becomes "".
                apps.put(r.path("app").asText(), r.path("description").asText(""));
            }
            for (JsonNode r : l.changes().getOrDefault("objects_added", List.of())) {
                objects.add(r.path("name").asText());
            }
            for (JsonNode r : l.changes().getOrDefault("services_added", List.of())) {
                services.add(r.path("name").asText());
            }
        }
        // an application that is also removed by any level is not named as an addition
        for (Level l : levels) {
            for (JsonNode r : l.changes().getOrDefault("apps_removed", List.of())) {
                apps.remove(r.path("app").asText());
            }
        }
        // The action depends only on applications. Levels that add only objects or services
        // produce no action, and those counts appear only inside this summary.
        if (!apps.isEmpty()) {
            List<String> named = new ArrayList<>();
            apps.forEach((a, d) -> named.add(d.isEmpty() ? a : a + " (" + d + ")"));
            out.add(new Action("ibm-gains", Action.Bucket.CHECK,
                    "What the update adds that your people can use",
                    head + " add " + Checks.plural(apps.size(), "application", "applications") + ", "
                            + Checks.plural(objects.size(), "object", "objects") + " and "
                            + Checks.plural(services.size(), "service", "services") + ": "
                            + String.join(", ", named.stream().limit(10).toList())
                            + (named.size() > 10 ? " and more" : "") + ".",
                    "New applications arrive with no security group granted. Planned in, they are part of "
                            + "what the move delivers; left out, nobody sees them.",
                    "Pick the ones your users need, add them to the test plan, and grant them to the right groups.",
                    "Each application you chose is granted, tested and shown to its users.",
                    "Solution architect / business owner", "Design phase", named, List.of()));
        }

        // Dictionary actions are optional and appended after all the others.
        if (dictionary) {
            out.addAll(dictionaryTasks(levels, head));
        }

        return out;
    }

    /**
     * Actions for the dictionary definitions the levels remove or change: objects, attributes, domains,
     * system properties and applications removed, and attributes whose type, length, scale or required
     * flag changes.
     */
    private static List<Action> dictionaryTasks(List<Level> levels, String head) {
        // Each section here also yields at most one action. The buckets are MUST_FIX for removed
        // objects, attributes and applications, CHECK for removed domains and properties, and
        // RETEST for changed attributes.
        List<Action> out = new ArrayList<>();

        // what leaves the dictionary between the two levels, and what a level re-shapes
        Set<String> objGone = new TreeSet<>();
        Set<String> attrGone = new TreeSet<>();
        Set<String> domGone = new TreeSet<>();
        Set<String> propGone = new TreeSet<>();
        Set<String> appGone = new TreeSet<>();
        Map<String, String> attrChanged = new TreeMap<>();
        Set<String> attrTables = new TreeSet<>();
        for (Level l : levels) {
            l.changes().getOrDefault("objects_removed", List.of()).forEach(r -> objGone.add(r.path("name").asText()));
            l.changes().getOrDefault("attributes_removed", List.of()).forEach(r -> {
                attrGone.add(r.path("object").asText() + "." + r.path("name").asText());
                attrTables.add(r.path("object").asText());
            });
            l.changes().getOrDefault("domains_removed", List.of()).forEach(r -> domGone.add(r.path("name").asText()));
            l.changes().getOrDefault("properties_removed", List.of())
                    .forEach(r -> propGone.add(r.path("name").asText()));
            l.changes().getOrDefault("apps_removed", List.of()).forEach(r -> appGone.add(r.path("app").asText()));
            for (JsonNode r : l.changes().getOrDefault("attributes_changed", List.of())) {
                List<String> what = new ArrayList<>();
                if (r.has("type")) {
                    what.add("type " + r.path("type").asText());
                }
                if (r.has("length")) {
                    what.add("length " + r.path("length").asText());
                }
                if (r.has("scale")) {
                    what.add("scale " + r.path("scale").asText());
                }
                if (r.has("required")) {
                    what.add(r.path("required").asBoolean() ? "now required" : "no longer required");
                }
                // A row with none of the four fields is ignored. When several levels change the
                // same attribute, the last one in list order replaces the earlier text.
                if (!what.isEmpty()) {
                    attrChanged.put(r.path("object").asText() + "." + r.path("name").asText(),
                            String.join(", ", what) + " (" + l.level() + ")");
                }
            }
        }
        // definitions that some level also adds are not named as removed
        Set<String> objAdded = new TreeSet<>();
        Set<String> attrAdded = new TreeSet<>();
        Set<String> domAdded = new TreeSet<>();
        Set<String> appAdded = new TreeSet<>();
        for (Level l : levels) {
            l.changes().getOrDefault("objects_added", List.of()).forEach(r -> objAdded.add(r.path("name").asText()));
            l.changes().getOrDefault("attributes_added", List.of())
                    .forEach(r -> attrAdded.add(r.path("object").asText() + "." + r.path("name").asText()));
            l.changes().getOrDefault("domains_added", List.of()).forEach(r -> domAdded.add(r.path("name").asText()));
            l.changes().getOrDefault("apps_added", List.of()).forEach(r -> appAdded.add(r.path("app").asText()));
        }
        // A name added by any level is dropped from the removed set, whatever order the two levels
        // come in.
        objGone.removeAll(objAdded);
        attrGone.removeAll(attrAdded);
        domGone.removeAll(domAdded);
        appGone.removeAll(appAdded);
        // The table set is rebuilt from the surviving attributes, using the text before the first
        // dot. This way the query names only tables that still lose an attribute once re-added
        // ones are filtered out.
        attrTables.clear();
        attrGone.forEach(a -> attrTables.add(a.substring(0, a.indexOf('.'))));

        // Every query below caps its IN list at 60 names, while the summaries name at most 12 and
        // the evidence keeps the full set.
        if (!objGone.isEmpty()) {
            out.add(new Action("ibm-objects-removed", Action.Bucket.MUST_FIX,
                    "Objects IBM's update removes",
                    head + " remove " + Checks.plural(objGone.size(), "object", "objects") + ": "
                            + Checks.joinCodes(objGone, 12) + ".",
                    "Rows, scripts, reports, screens and integrations that use a removed object fail after "
                            + "the update.",
                    "See whether you hold data in them or name them anywhere: "
                            + Checks.code("select objectname from maxobject where objectname in ("
                                    + in(objGone, 60) + ")") + ".",
                    "Nothing of yours uses a removed object, or its data is moved first.",
                    "DBA / Maximo technical lead", "Before the first test upgrade", new ArrayList<>(objGone), List.of()));
        }
        if (!attrGone.isEmpty()) {
            out.add(new Action("ibm-attributes-removed", Action.Bucket.MUST_FIX,
                    "Attributes IBM's update removes",
                    head + " remove " + Checks.plural(attrGone.size(), "attribute", "attributes") + ": "
                            + Checks.joinCodes(attrGone, 12) + ".",
                    "A script, condition, report, screen or integration mapping that names a removed "
                            + "attribute fails when it runs, and the data in the column is gone.",
                    "Search your scripts, conditions and reports for these names, and save any data you "
                            + "need from them first: "
                            + Checks.code("select objectname, attributename from maxattribute where objectname in ("
                                    + in(attrTables, 60) + ")") + ".",
                    "No script, condition, report or mapping names a removed attribute.",
                    "Script developer / reporting lead", "Build", new ArrayList<>(attrGone), List.of()));
        }
        if (!attrChanged.isEmpty()) {
            // The evidence pairs each attribute key with its change text, in sorted key order.
            List<String> ev = new ArrayList<>();
            attrChanged.forEach((k, v) -> ev.add(k + ": " + v));
            out.add(new Action("ibm-attributes-changed", Action.Bucket.RETEST,
                    "Attributes IBM's update changes",
                    head + " change the type, length, scale or required flag of "
                            + Checks.plural(attrChanged.size(), "attribute", "attributes") + ": "
                            + Checks.joinCodes(attrChanged.keySet(), 12) + ".",
                    "A longer or shorter field, a new type or a new required flag changes what screens "
                            + "accept, what integrations send and what reports print.",
                    "Retest the screens, integrations and reports that use these attributes on the test system.",
                    "Each changed attribute is tested where you use it.",
                    "Functional lead / tester", "Test cycle", ev, List.of()));
        }
        if (!domGone.isEmpty()) {
            out.add(new Action("ibm-domains-removed", Action.Bucket.CHECK,
                    "Domains IBM's update removes",
                    head + " remove " + Checks.plural(domGone.size(), "domain", "domains") + ": "
                            + Checks.joinCodes(domGone, 12) + ".",
                    "An attribute of yours that uses a removed domain loses its list of values.",
                    "See which of your attributes use them: "
                            + Checks.code("select objectname, attributename, domainid from maxattribute where domainid in ("
                                    + in(domGone, 60) + ")") + ".",
                    "No attribute of yours uses a removed domain.",
                    "Maximo administrator", "Build", new ArrayList<>(domGone), List.of()));
        }
        // The query adds "propvalue is not null" so it lists only properties that hold a value.
        if (!propGone.isEmpty()) {
            out.add(new Action("ibm-properties-removed", Action.Bucket.CHECK,
                    "System properties IBM's update removes",
                    head + " remove " + Checks.plural(propGone.size(), "system property", "system properties")
                            + ": " + Checks.joinCodes(propGone, 12) + ".",
                    "A value you set on a removed property stops doing anything after the update.",
                    "See which ones you set: "
                            + Checks.code("select propname, propvalue from maxpropvalue where propname in ("
                                    + in(propGone, 60) + ") and propvalue is not null") + ".",
                    "Every removed property you set has its replacement decided.",
                    "Maximo administrator", "Build", new ArrayList<>(propGone), List.of()));
        }
        if (!appGone.isEmpty()) {
            // The query restricts grants to the READ option to find the groups that can open each
            // removed application.
            out.add(new Action("ibm-apps-removed", Action.Bucket.MUST_FIX,
                    "Applications IBM's update removes",
                    head + " remove " + Checks.plural(appGone.size(), "application", "applications") + ": "
                            + Checks.joinCodes(appGone, 12) + ".",
                    "People who open a removed application lose it, with its security grants and "
                            + "start-centre links.",
                    "See who uses them: "
                            + Checks.code("select groupname, app from applicationauth where app in ("
                                    + in(appGone, 60) + ") and optionname = 'READ'") + ".",
                    "Every user of a removed application has a tested replacement.",
                    "Solution architect / business owner", "Design phase", new ArrayList<>(appGone), List.of()));
        }
        return out;
    }

    /** Human words for the tables an update writes into. */
    private static String label(String table) {
        // Several tables map to the same words, so two summary parts can share a label. A table
        // not listed is shown by its own name.
        return switch (table) {
            case "crontaskdef", "crontaskinstance" -> "cron tasks";
            case "maxintobject", "maxintobjdetail" -> "object structures";
            case "maxifacein", "maxifaceout", "maxifaceinvoke", "maxextifaceout", "maxextifacein" -> "integration interfaces";
            case "maxendpoint" -> "end points";
            case "maxextsystem" -> "external systems";
            case "maxapps", "maxmodules" -> "applications";
            case "maxmenu" -> "menus";
            case "sigoption", "applicationauth" -> "security options";
            case "maxpropvalue", "maxprop" -> "properties";
            case "report" -> "reports";
            case "maxpresentation" -> "screens";
            case "maxlabels", "maxmessages" -> "messages and labels";
            default -> table;
        };
    }

    /** Up to {@code max} distinct values as quoted SQL literals, single quotes doubled. */
    static String in(Collection<String> values, int max) {
        // The LinkedHashSet drops duplicates while keeping first-seen order before the cap
        // applies. Quotes are doubled, so O'Brien becomes 'O''Brien'. Callers pass only non-empty
        // sets, since an empty one would give "in ()".
        Set<String> v = new LinkedHashSet<>(values);
        return String.join(", ", v.stream().limit(max)
                .map(s -> "'" + s.replace("'", "''") + "'").toList());
    }

    static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }
}
