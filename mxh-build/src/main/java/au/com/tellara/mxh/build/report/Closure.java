/*
 * Sorts every finding of a baseline assessment into closed, not closed or not checked by asking
 * its closure check again against evidence from the upgraded system, and renders the result as
 * JSON or Markdown. `of` reads the baseline, confirms the customer, and hands each finding to
 * `classify`. `classify` picks clause builders from the Remediation check for the finding's kind.
 * Each builder asks the Estate one question and returns a Clause holding a verdict and a note.
 * `state` folds those clauses into one of the three state strings, and `item` copies the finding's
 * fields plus the notes into an Item. The record copies its lists when it is built, so `toJson`
 * and `markdown` render a fixed snapshot.
 */
package au.com.tellara.mxh.build.report;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The post-upgrade closure record.
 *
 * It walks every finding of an assessment and asks whether it can be
 * found again, in the same evidence, on the upgraded system. Three states:
 *
 *   - {@code closed}       — looked for again and it is not there. Every line
 *                            under it says what was looked at and what it said.
 *   - {@code notClosed}    — looked for again and it is still there. The same
 *                            probe that found it the first time found it again.
 *   - {@code notChecked}   — this run was not handed the surface that would
 *                            settle it, did not scan the files that carried it,
 *                            or the test is an action on the running system.
 *
 * BIRT findings are settled from the target-execution records supplied with
 * {@code --birt-evidence}: a pass closes, a fail stays open, and anything else,
 * or no record at all, is {@code notChecked} with the reason.
 */
public record Closure(String baselineRunId, String runId, String customer, String from, String to,
        String read,
        List<Item> closed, List<Item> notClosed, List<Item> notChecked) {

    /**
     * These three strings serve as the states stored on each Item, as the switch labels in `of`,
     * and as the array names written by `toJson`.
     */
    public static final String CLOSED = "closed";
    public static final String NOT_CLOSED = "notClosed";
    public static final String NOT_CHECKED = "notChecked";
    /**
     * Key prefixes of the two path-field finding kinds. `screen` maps a key of one kind to the key
     * of the other, so that either key counts as the finding still being there.
     */
    private static final String PATH_OWN = "screen-path-field-missing";
    private static final String PATH_SHIPPED = "screen-path-field-missing-shipped-graph";

    /** One finding, its state, and the evidence for the state. */
    public record Item(String key, String state, String grade, String kind,
            String object, String attribute, String message,
            String confidence, String closureTest, List<String> observed) {
        /**
         * List.copyOf gives the Item an unmodifiable list of its own. It throws
         * NullPointerException on a null list or on a null note.
         */
        public Item {
            observed = List.copyOf(observed);
        }
    }

    /**
     * Each list is copied into an unmodifiable one, so no later change to the caller's lists can
     * reach the record. A null list or a null element throws here.
     */
    public Closure {
        closed = List.copyOf(closed);
        notClosed = List.copyOf(notClosed);
        notChecked = List.copyOf(notChecked);
    }

    /**
     * The evidence from the upgraded system that a run was handed. One method per
     * question a closure check can ask of it.
     */
    public interface Estate {
        /**
         * When this is false, every dictionary question ends as unchecked through `noDictionary`,
         * before any other method of the Estate is asked.
         */
        boolean dictionarySupplied();

        /** The target-execution record for a report, or {@code null} when none was supplied. */
        default JsonNode birtExecution(String report) {
            // With this default, and with `birtEvidenceSupplied` also defaulting to false, an
            // Estate that overrides neither makes every BIRT finding unchecked.
            return null;
        }

        default boolean birtEvidenceSupplied() {
            return false;
        }

        /**
         * Decides what an undeclared object or attribute means. When the dictionary is whole,
         * absence gives met or unmet; when it is scoped, absence gives unchecked with
         * `dictionaryScale` quoted.
         */
        boolean dictionaryWhole();

        /** How much of the system its data dictionary carries. */
        String dictionaryScale();

        /** What this run read from the upgraded system. */
        String description();

        /**
         * Also used by `dictionaryGate`, so no attribute question is asked about an object the
         * export does not carry.
         */
        boolean declaresObject(String object);

        /** {@code null} when the dictionary does not declare the attribute. */
        Attr attribute(String object, String column);

        /**
         * `relationshipAbsent` consults this before `declaresRelationship`, so a missing extract
         * never reads as a removed relationship.
         */
        boolean relationshipsSupplied();
        boolean declaresRelationship(String object, String attribute);

        /**
         * `codeSupplied` gates every `code` clause, and `screensSupplied` gates the `screen`
         * clause.
         */
        boolean codeSupplied();
        boolean screensSupplied();

        /** Paths whose source was scanned this run, for re-checking exact sites. */
        Set<String> coveredFiles();

        /**
         * Each of these returns true when the supplied code still references the thing. `code`
         * turns true into unmet and false into met.
         */
        boolean namesType(String type);
        boolean namesAttribute(String object, String column);
        boolean namesObject(String object);
        boolean namesRelationship(String relationship);
        boolean namesConfig(String line);

        /**
         * Holds finding keys. `classify` looks up a
         * "screen-field-local-extension|object|attribute" key in it, and `screen` looks up the
         * finding's own key and its path-field sibling.
         */
        Set<String> screenProblems();
        /** Upper-cased attributes that screens bind through relationship paths this run could not follow. */
        Set<String> screenPathsNotFollowed();

        /** An attribute as the upgraded dictionary declares it. */
        record Attr(String type, int length, int scale, boolean required,
                boolean persistent) {
            @Override
            public String toString() {
                // A scale of 0 or less is left out. For example, type DECIMAL, length 10, scale 2,
                // not required and not persistent prints as "DECIMAL(10,2), non-persistent".
                return type + "(" + length + (scale > 0 ? "," + scale : "") + ")"
                        + (required ? ", required" : "")
                        + (persistent ? "" : ", non-persistent");
            }
        }
    }

    /** Classify a baseline into the three states, against every supplied surface. */
    public static Closure of(Path baseline, Estate estate, String runId,
            String customer) {
        // The baseline is read once, and every finding below is classified against this same tree.
        JsonNode before = Rerun.readAssessment(baseline);

        // The check only throws when the baseline names a customer and none was passed. A baseline
        // with a blank customer accepts any value here, including none.
        String baselineCustomer = before.path("customer").asText("");
        if (!baselineCustomer.isBlank() && (customer == null || customer.isBlank()))
            throw new HarnessException("the baseline assessment is customer "
                    + "\"" + baselineCustomer + "\". Pass --customer to confirm "
                    + "this upgraded system is the same one: a closure record that "
                    + "cannot say whose system it is about is one nobody can file.");
        // The same comparison the rerun makes: a baseline recorded against a
        // different system is a wrong answer dressed as an empty one.
        Rerun.requireSameEstate(baselineCustomer, customer);

        List<Item> closed = new ArrayList<>();
        List<Item> notClosed = new ArrayList<>();
        List<Item> notChecked = new ArrayList<>();
        // Jackson's path returns a missing node when there is no "findings" field, and that node
        // iterates as empty. A baseline without findings therefore yields three empty lists, not
        // an error.
        for (JsonNode f : before.path("findings")) {
            Item i = classify(f, estate);
            switch (i.state()) {
                case CLOSED -> closed.add(i);
                case NOT_CLOSED -> notClosed.add(i);
                // NOT_CHECKED, and any other state string, lands here.
                default -> notChecked.add(i);
            }
        }
        // The baseline's customer wins when it has one. Otherwise the passed value is kept, even
        // null or blank, and `toJson` and `markdown` then omit it.
        return new Closure(Rerun.baselineRunId(baseline), runId,
                baselineCustomer.isBlank() ? customer : baselineCustomer,
                before.path("from").asText(""),
                before.path("to").asText(""), estate.description(),
                closed, notClosed, notChecked);
    }

    /**
     * The verdict of one clause. Only `state` turns these into the three public state strings.
     */
    private enum Verdict { MET, UNMET, UNCHECKED }

    /** One line of evidence and what it weighs. */
    private record Clause(Verdict verdict, String note) {}

    /**
     * Shorthands that keep each builder's return to one expression with its note.
     */
    private static Clause met(String note)       { return new Clause(Verdict.MET, note); }
    private static Clause unmet(String note)     { return new Clause(Verdict.UNMET, note); }
    private static Clause unchecked(String note) { return new Clause(Verdict.UNCHECKED, note); }

    /** The check for each kind comes from {@link Remediation}; a kind this build does not know is not checked. */
    private static Item classify(JsonNode f, Estate e) {
        String kind = f.path("kind").asText();
        String obj = f.path("object").asText("");
        String attr = f.path("attribute").asText("");

        // Unknown kinds return before Remediation.forKind is called, so that lookup only ever sees
        // kinds Remediation reports knowing.
        if (!Remediation.knows(kind))
            return item(f, NOT_CHECKED, List.of(
                    "this build has no closure check for finding kind '" + kind
                    + "' — it was produced by a different version of mxh"));

        Remediation r = Remediation.forKind(kind);
        List<Clause> clauses = new ArrayList<>();
        boolean either = false; // the *_PRESENT_OR_UNUSED checks close when either clause is met

        // The cases that add two clauses need both to be met to close, unless `either` is set. A
        // case that adds one clause settles the state from that clause alone.
        switch (r.check()) {
            case TYPE_UNREFERENCED -> {
                clauses.add(code(f, e, "names " + obj, () -> e.namesType(obj)));
            }
            case TYPE_REFERENCE_OR_OPEN_QUESTION -> {
                // A type that is still named may be used only through members
                // the upgrade kept, which a scan cannot tell apart.
                Clause c = code(f, e, "names " + obj, () -> e.namesType(obj));
                // Only an unmet verdict is weakened. A type that is no longer named stays met and
                // closes, and an unchecked clause passes through unchanged.
                clauses.add(c.verdict() == Verdict.UNMET
                        ? unchecked(c.note() + ", and a scan cannot see whether the removed member is the one being called")
                        : c);
            }
            // Both clauses must be met: the attribute is gone from a whole dictionary and no code
            // reads it. Either one still present leaves the finding open.
            case ATTRIBUTE_GONE_AND_UNUSED -> {
                clauses.add(attributeAbsent(e, obj, attr));
                clauses.add(code(f, e, "reads or writes " + obj + "." + attr,
                        () -> e.namesAttribute(obj, attr)));
            }
            case OBJECT_GONE_AND_UNUSED -> {
                clauses.add(objectAbsent(e, obj));
                clauses.add(code(f, e, "names " + obj, () -> e.namesObject(obj)));
            }
            case RELATIONSHIP_GONE_AND_UNUSED -> {
                clauses.add(relationshipAbsent(e, obj, attr));
                clauses.add(code(f, e, "traverses " + attr,
                        () -> e.namesRelationship(attr)));
            }
            case ATTRIBUTE_PRESENT_OR_UNUSED -> {
                either = true;
                clauses.add(attributePresent(e, obj, attr));
                Clause unused = code(f, e, "reads or writes " + obj + "." + attr,
                        () -> e.namesAttribute(obj, attr));
                // A supplied screen still wanting the column means it is still
                // used, even when no code names it.
                if (unused.verdict() == Verdict.MET && !attr.isBlank()) {
                    // This override only runs when the code check said met. A screen that binds
                    // the column locally is treated as proof of use and becomes unmet. An
                    // unfollowed path only reduces the evidence to unchecked, and it is checked
                    // second so it cannot hide a proven binding.
                    if (e.screenProblems().contains(
                            "screen-field-local-extension|" + obj + "|" + attr))
                        unused = unmet("a supplied screen still binds " + obj + "." + attr);
                    else if (e.screenPathsNotFollowed().contains(attr.toUpperCase()))
                        // The run could not follow a chain that binds the
                        // column, so its silence is no evidence either way.
                        unused = unchecked("a supplied screen binds " + attr
                                + " through a relationship path this run could not follow,"
                                + " so whether a screen still uses the column was not established");
                }
                clauses.add(unused);
            }
            case OBJECT_PRESENT_OR_UNUSED -> {
                either = true;
                clauses.add(objectPresent(e, obj));
                clauses.add(code(f, e, "names " + obj, () -> e.namesObject(obj)));
            }
            case ATTRIBUTE_PRESENT_OR_OPEN_QUESTION -> {
                Clause c = attributePresent(e, obj, attr);
                // Only unmet becomes unchecked, with the reason appended. A declared attribute
                // still closes, and a dictionary that could not answer stays unchecked.
                clauses.add(c.verdict() == Verdict.UNMET
                        ? unchecked(c.note() + ", and whether the launch point was re-pointed at one that does is not in any surface a closure run reads")
                        : c);
            }
            case CONFIG_UNREFERENCED_OR_OPEN_QUESTION -> {
                // Whether the row was re-created on the target is not anywhere
                // an export carries.
                Clause c = code(f, e, "names " + obj, () -> e.namesConfig(obj));
                // As with types, only a code that still names the row is weakened to unchecked. A
                // code that no longer names it closes.
                clauses.add(c.verdict() == Verdict.UNMET
                        ? unchecked(c.note() + ", and whether the row was re-created on the target system is not in any surface an export carries")
                        : c);
            }
            case SCREEN_CLEAN -> {
                clauses.add(screen(f, e));
            }
            case ATTRIBUTE_PRESENT_THEN_ON_THE_SYSTEM -> {
                // If the attribute is declared, the clauses are [met, unchecked], which gives
                // notChecked. If it is undeclared in a whole dictionary, the clauses are [unmet],
                // which gives notClosed. The running-system step is only mentioned once the
                // dictionary half holds.
                Clause c = attributePresent(e, obj, attr);
                clauses.add(c);
                if (c.verdict() == Verdict.MET)
                    clauses.add(unchecked("the screen rendering with the field populated "
                            + "is an action on the running system, which mxh reading an export does not perform"));
            }
            case ON_THE_SYSTEM -> {
                clauses.add(unchecked("the closure test is an action on the running system, "
                        + "which mxh reading an export does not perform"));
            }
            case TARGET_EXECUTION_PASSED -> {
                clauses.add(birt(f, e));
            }
            default -> { }
        }
        // The notes are kept in the order the clauses were added, and they become the Item's
        // observed lines.
        return item(f, state(clauses, either), clauses.stream().map(Clause::note).toList());
    }

    /** Any unmet clause leaves the item open; anything unchecked blocks closure. */
    private static String state(List<Clause> clauses, boolean either) {
        // All three flags are computed up front, so each branch below reads them in its own order
        // of precedence.
        boolean anyMet = clauses.stream().anyMatch(c -> c.verdict() == Verdict.MET);
        boolean anyUnmet = clauses.stream().anyMatch(c -> c.verdict() == Verdict.UNMET);
        boolean anyUnchecked = clauses.stream().anyMatch(c -> c.verdict() == Verdict.UNCHECKED);
        // For example, [unmet, met] gives CLOSED, [unmet, unchecked] gives NOT_CHECKED, and
        // [unmet, unmet] gives NOT_CLOSED.
        if (either)
            // Open only when both ends fail; anything not established stays
            // unchecked because the missing half may settle the disjunction.
            return anyMet ? CLOSED : (anyUnchecked ? NOT_CHECKED : NOT_CLOSED);
        // Without `either`, unmet outranks unchecked. For example, [met, unchecked] gives
        // NOT_CHECKED, [unmet, unchecked] gives NOT_CLOSED, and [met, met] gives CLOSED.
        return anyUnmet ? NOT_CLOSED : (anyUnchecked ? NOT_CHECKED : CLOSED);
    }

    /**
     * Reads the target-execution record for the finding's report: a pass is
     * met, a fail is unmet, and any other status, or no record, is unchecked.
     */
    private static Clause birt(JsonNode f, Estate e) {
        // The report name is worked out before the gates, so every note below can name it.
        String report = reportOf(f);
        if (!e.birtEvidenceSupplied())
            return unchecked("the closure test is a run of " + report + " on the target;"
                    + " no target-execution records were supplied (--birt-evidence), so it could not be checked");
        // This null check is the "no record" case. A non-null record missing its fields still
        // reaches the switch, through path's missing nodes.
        JsonNode r = e.birtExecution(report);
        if (r == null)
            return unchecked("the closure test is a run of " + report + " on the target;"
                    + " the records supplied carry no run of it, so it could not be checked");
        JsonNode te = r.path("targetExecution");
        JsonNode t = r.path("target");
        // If one of the two target fields is missing, the string gains a stray space, which `trim`
        // removes where it is printed.
        String where = t.path("release").asText("") + " " + t.path("maxupg").asText("");
        return switch (te.path("status").asText()) {
            case "pass" -> met(report + " executed on " + where.trim() + " at "
                    + te.path("executedAt").asText("") + " with parameters " + te.path("parameters")
                    + ": " + te.path("reason").asText());
            case "fail" -> unmet(report + " ran on " + where.trim() + " at "
                    + te.path("executedAt").asText("") + " and failed: " + te.path("reason").asText());
            // A missing status reads as "" and lands here too. The record's reason is used when it
            // has one, and the fixed text otherwise.
            default -> unchecked(report + ": " + te.path("reason").asText("the run could not be checked"));
        };
    }

    /**
     * The `.rptdesign` file a finding stands for, taken from the first of its
     * sites that names one once any {@code #} fragment, trailing line number and
     * directories are stripped; otherwise the finding's object.
     */
    public static String reportOf(JsonNode f) {
        // For example, the site "reports/wo.rptdesign:12#x" loses "#x", then ":12", then
        // "reports/", which leaves "wo.rptdesign" and returns it.
        for (JsonNode s : f.path("sites")) {
            String x = s.asText();
            int hash = x.indexOf('#');
            if (hash >= 0) x = x.substring(0, hash);
            int colon = x.lastIndexOf(':');
            // The colon must come after the last '/', must not be the first character, and must be
            // followed only by digits. So only a trailing line number is cut, not a colon inside a
            // directory name.
            if (colon > x.lastIndexOf('/') && colon > 0
                    && x.substring(colon + 1).matches("\\d+"))
                x = x.substring(0, colon);
            // Both separators are considered. With neither present, slash is -1 and the whole
            // string is kept.
            int slash = Math.max(x.lastIndexOf('/'), x.lastIndexOf('\\'));
            x = x.substring(slash + 1);
            if (x.toLowerCase(Locale.ROOT).endsWith(".rptdesign")) return x;
        }
        // Reached when no site names a .rptdesign file, including when there are no sites. A
        // missing object gives "".
        return f.path("object").asText("");
    }

    /** Whether the supplied code still does what the finding was about; every site's file must have been scanned. */
    private static Clause code(JsonNode f, Estate e, String verb,
            BooleanSupplier stillNames) {
        // The gates run in a fixed order: code supplied, then every site covered, then the
        // question itself. The supplier is only invoked once both gates pass, so no Estate lookup
        // runs without evidence to read.
        if (!e.codeSupplied())
            return unchecked("no code was supplied to this run, so whether anything still "
                    + verb + " was not established");
        List<String> missed = uncoveredSites(f, e);
        if (!missed.isEmpty())
            return unchecked("not reassessed: " + String.join(", ", missed)
                    + " carried this finding and " + (missed.size() == 1 ? "was" : "were")
                    + " not part of this run's scan");
        return stillNames.getAsBoolean()
                ? unmet("the code supplied still " + verb)
                : met("nothing in the code supplied " + verb);
    }

    /** Files named by the finding's sites that this run's scan did not cover. */
    private static List<String> uncoveredSites(JsonNode f, Estate e) {
        // A LinkedHashSet drops repeated files while keeping first-seen order. Three sites in two
        // files report two names, listed in the order the sites give them.
        Set<String> missed = new LinkedHashSet<>();
        for (JsonNode s : f.path("sites")) {
            // Sites are reduced to file paths by Rerun.siteFile before the lookup, so the entries
            // in `coveredFiles` have to use the same form.
            String file = Rerun.siteFile(s.asText());
            if (!e.coveredFiles().contains(file))
                missed.add(file);
        }
        return List.copyOf(missed);
    }

    // ── The dictionary questions, and the three ways each can end ──────
    //
    // "the field does not exist" cannot be inferred from the field being absent
    // from a scoped extract, and "the object does not exist" cannot be inferred
    // from the object being absent from one.

    private static Clause attributeAbsent(Estate e, String obj, String attr) {
        // `gate` is non-null only when the question cannot be asked at all: there is no
        // dictionary, or the export carries no such object.
        Clause gate = dictionaryGate(e, obj);
        if (gate != null) return gate;
        Estate.Attr a = e.attribute(obj, attr);
        if (a != null) return unmet("the upgraded dictionary still declares " + obj + "."
                + attr + " as " + a);
        // A declared attribute has already been returned as unmet above, so only absence reaches
        // here, and it counts only when the dictionary is whole.
        return e.dictionaryWhole()
                ? met("the upgraded dictionary does not declare " + obj + "." + attr)
                : unchecked(scoped(e) + ", so " + obj + "." + attr
                        + " being absent from it is not evidence that it is absent from the system");
    }

    /**
     * This mirrors `attributeAbsent` with met and unmet swapped. Declared is met, and absence from
     * a whole dictionary is unmet.
     */
    private static Clause attributePresent(Estate e, String obj, String attr) {
        Clause gate = dictionaryGate(e, obj);
        if (gate != null) return gate;
        Estate.Attr a = e.attribute(obj, attr);
        if (a != null) return met("the upgraded dictionary declares " + obj + "."
                + attr + " as " + a);
        return e.dictionaryWhole()
                ? unmet("the upgraded dictionary does not declare " + obj + "." + attr)
                : unchecked(scoped(e) + ", so " + obj + "." + attr
                        + " being absent from it is not evidence that it is absent from the system");
    }

    private static Clause objectAbsent(Estate e, String obj) {
        // `dictionaryGate` is not used here, because whether the object is declared is the
        // question itself rather than a precondition.
        if (!e.dictionarySupplied()) return noDictionary();
        if (e.declaresObject(obj))
            return unmet("the upgraded dictionary still declares object " + obj);
        return e.dictionaryWhole()
                ? met("the upgraded dictionary does not declare object " + obj)
                : unchecked(scoped(e) + ", so " + obj
                        + " being absent from it is not evidence that it is absent from the system");
    }

    /**
     * This mirrors `objectAbsent`, with declared meaning met.
     */
    private static Clause objectPresent(Estate e, String obj) {
        if (!e.dictionarySupplied()) return noDictionary();
        if (e.declaresObject(obj))
            return met("the upgraded dictionary declares object " + obj);
        return e.dictionaryWhole()
                ? unmet("the upgraded dictionary does not declare object " + obj)
                : unchecked(scoped(e) + ", so " + obj
                        + " being absent from it is not evidence that it is absent from the system");
    }

    /**
     * A removed relationship is proven from its absence, so it needs the
     * relationship's name and a relationship extract to look it up in; a
     * baseline that names no relationship cannot be checked.
     */
    private static Clause relationshipAbsent(Estate e, String obj, String attribute) {
        // The order matters. The dictionary comes first, then a relationship name, then the
        // extract. Asking `declaresRelationship` without an extract would read a missing extract
        // as a removed relationship.
        if (!e.dictionarySupplied()) return noDictionary();
        if (attribute.isBlank())
            return unchecked("the baseline does not name the relationship, so there"
                    + " is nothing to look up — it was produced by a version of mxh that"
                    + " recorded only the parent object");
        if (!e.relationshipsSupplied())
            // Absent from an export that carries no extract is not evidence of
            // removal.
            return unchecked("the export carries no maxrelationship extract, so whether "
                    + attribute + " still exists was not established");
        return e.declaresRelationship(obj, attribute)
                ? unmet("the upgraded dictionary still carries relationship "
                        + attribute + " on " + obj)
                : met("the upgraded dictionary does not carry relationship "
                        + attribute + " on " + obj);
    }

    /**
     * These gates follow the same order as `code`: the surface is supplied, then every site is
     * covered, then the screens are consulted.
     */
    private static Clause screen(JsonNode f, Estate e) {
        if (!e.screensSupplied())
            return unchecked("no Application Designer presentation was supplied to this run,"
                    + " so the screen was not looked at again");
        List<String> missed = uncoveredSites(f, e);
        if (!missed.isEmpty())
            return unchecked("not reassessed: " + String.join(", ", missed)
                    + " carried this finding and " + (missed.size() == 1 ? "was" : "were")
                    + " not part of this run's scan");
        // A path-field finding counts as still there under either of its two
        // kinds, the one checked against the system's own relationships and
        // the one checked against the shipped graph.
        String key = Rerun.keyOf(f);
        // For example, "screen-path-field-missing-shipped-graph|A|B" maps to
        // "screen-path-field-missing|A|B", and the reverse also holds. The "|" after each prefix
        // keeps the shorter prefix from matching a key of the longer kind. Any other key maps to
        // itself.
        String sibling = key.startsWith(PATH_SHIPPED + "|")
                ? PATH_OWN + key.substring(PATH_SHIPPED.length())
                : key.startsWith(PATH_OWN + "|")
                        ? PATH_SHIPPED + key.substring(PATH_OWN.length())
                        : key;
        if (e.screenProblems().contains(key) || e.screenProblems().contains(sibling)) {
            String kind = f.path("kind").asText();
            return unmet("the " + kind
                    + " is still there when the screens supplied now are checked against the target's own registry");
        }
        // A binding the run could not follow produces no problem either way,
        // so its absence is no evidence.
        String attr = f.path("attribute").asText("").toUpperCase();
        if (!attr.isBlank() && e.screenPathsNotFollowed().contains(attr))
            return unchecked("the screen still binds " + attr
                    + " through a relationship path this run could not follow, so whether the field is"
                    + " still missing was not established — supply the system's own MAXRELATIONSHIP rows with the export");
        return met("the screens supplied now no longer produce it when checked against the target's own registry");
    }

    /**
     * Returning null means the attribute question may go ahead. A non-null result is the final
     * clause.
     */
    private static Clause dictionaryGate(Estate e, String obj) {
        // Absent from a scoped extract is not evidence of absence from the
        // system: an object the export does not carry was not looked at.
        if (!e.dictionarySupplied()) return noDictionary();
        if (!e.declaresObject(obj))
            return unchecked("the export carries no object " + obj + " at all,"
                    + " so what the upgraded system declares about it was not established");
        return null;
    }

    private static Clause noDictionary() {
        return unchecked("no data-dictionary export of the upgraded system was supplied,"
                + " so what it declares was not established");
    }

    /**
     * The phrase opens the unchecked notes for absences from a scoped extract.
     */
    private static String scoped(Estate e) {
        return "the export is a scoped extract (" + e.dictionaryScale() + ")";
    }

    /**
     * Optional fields use asText(null), so an absent field stays null and `put` and `section` can
     * leave it out. Grade, kind and message fall back to "".
     */
    private static Item item(JsonNode f, String state, List<String> observed) {
        return new Item(Rerun.keyOf(f), state, f.path("grade").asText(),
                f.path("kind").asText(), f.path("object").asText(null),
                f.path("attribute").asText(null), f.path("message").asText(),
                f.path("confidence").asText(null),
                f.path("closureTest").asText(null), observed);
    }

    /**
     * Every classified finding lands in exactly one of the lists, so this sum equals the number of
     * findings that `of` read.
     */
    public int total() { return closed.size() + notClosed.size() + notChecked.size(); }

    public ObjectNode toJson() {
        ObjectNode n = Json.MAPPER.createObjectNode();
        // `baselineRunId` is written only when present, while `runId` is always written.
        if (baselineRunId != null) n.put("baselineRunId", baselineRunId);
        n.put("runId", runId);
        // Omitted when no customer is known.
        if (customer != null && !customer.isBlank()) n.put("customer", customer);
        // "findings" is the total, so a reader can check it against the sum of the three array
        // sizes.
        n.put("from", from).put("to", to).put("read", read).put("findings", total());
        put(n, CLOSED, closed);
        put(n, NOT_CLOSED, notClosed);
        put(n, NOT_CHECKED, notChecked);
        return n;
    }

    /**
     * Each state becomes a named array, written even when empty, so a consumer always finds all
     * three keys.
     */
    private static void put(ObjectNode n, String name, List<Item> items) {
        ArrayNode arr = n.putArray(name);
        for (Item i : items) {
            ObjectNode o = arr.addObject();
            o.put("key", i.key()).put("state", i.state()).put("grade", i.grade())
                    .put("kind", i.kind());
            // Null optional fields are left out rather than written as JSON null.
            if (i.object() != null) o.put("object", i.object());
            if (i.attribute() != null) o.put("attribute", i.attribute());
            o.put("message", i.message());
            if (i.confidence() != null) o.put("confidence", i.confidence());
            if (i.closureTest() != null) o.put("closureTest", i.closureTest());
            // The observed notes keep the order in which `classify` added their clauses.
            ArrayNode obs = o.putArray("observed");
            i.observed().forEach(obs::add);
        }
    }

    public String markdown() {
        StringBuilder b = new StringBuilder("# Post-upgrade closure record");
        if (customer != null && !customer.isBlank()) b.append(" — ").append(customer);
        b.append("\n\n");
        // The summary table repeats the counts per state, and its total comes from `total()`.
        b.append("| | |\n|---|---|\n")
                .append("| Move assessed | ").append(from).append(" → ").append(to).append(" |\n")
                .append("| Read from the upgraded system | ").append(read).append(" |\n")
                .append("| Findings in the assessment | ").append(total()).append(" |\n")
                .append("| Closed | ").append(closed.size()).append(" |\n")
                .append("| Not closed | ").append(notClosed.size()).append(" |\n")
                .append("| Could not be checked | ").append(notChecked.size()).append(" |\n\n");
        // Each run id is cut to its first 16 characters, and a shorter id is shown whole. The line
        // is skipped when the baseline has no run id.
        if (baselineRunId != null)
            b.append("Assessment run `").append(baselineRunId, 0, Math.min(16, baselineRunId.length()))
             .append("`, this check `").append(runId, 0, Math.min(16, runId.length())).append("`.\n\n");
        b.append("**Closed** means the finding was looked for again, in the same evidence it was found in,"
                + " and is not there — every line under it says what was looked at and what it said."
                + " It does not mean somebody ran the published closure test on the live system:"
                + " where that test is an import, an insert or a judgement about what a line of code now means,"
                + " the finding is below under *could not be checked*, with the test quoted."
                + " A surface that was not supplied to this run produces *could not be checked*, never *closed*.\n\n");
        // Closed and not-closed notes are prefixed with "checked: ". The not-checked notes carry
        // no prefix, because each already starts with its reason.
        section(b, "Closed", closed, "Looked for again, in the same evidence, and not there.", "checked: ");
        section(b, "Not closed", notClosed, "Looked for again and still there. The same probe that found it the first time found it again.", "checked: ");
        section(b, "Could not be checked", notChecked,
                "Neither established. Each line says why — a surface that was not supplied, a source that was not scanned again, or a test that is an action on the running system.", "");
        return b.toString();
    }

    private static void section(StringBuilder b, String title, List<Item> items,
            String blurb, String label) {
        b.append("## ").append(title).append(" — ").append(items.size()).append("\n\n")
                .append(blurb).append("\n\n");
        // An empty section still prints its heading and blurb, then "_None._", so all three
        // sections always appear.
        if (items.isEmpty()) { b.append("_None._\n\n"); return; }
        for (Item i : items) {
            b.append("- **").append(i.kind()).append("** — ").append(i.message());
            // The two spaces before the newline make a Markdown line break, so the evidence line
            // sits under the finding inside the same list item.
            if (i.confidence() != null)
                b.append("  \n  _evidence: ").append(i.confidence()).append("_");
            b.append("\n");
            for (String o : i.observed())
                b.append("  - ").append(label).append(o).append("\n");
            // The published closure test is quoted as "done when", which lets a not-checked item
            // show the step still to be done on the system.
            if (i.closureTest() != null)
                b.append("  - done when: ").append(i.closureTest()).append("\n");
        }
        b.append("\n");
    }
}
