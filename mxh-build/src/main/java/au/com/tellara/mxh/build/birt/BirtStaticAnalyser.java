/*
 * Checks a parsed report design against a target's metadata dictionary without running it, and
 * builds a JSON result holding dependencies, findings, an overall status, the dictionary
 * description and the objects read. assess works in a fixed order: data-set queries, then
 * parameter references and declarations, then included libraries, then script and SQL text
 * patterns. Each step appends to the shared dependencies and findings arrays and may raise one of
 * two local flags, blocking or review, which decide the final status. The two static factories
 * adapt either a map of object metadata or a pair of predicates into a Dictionary. Nothing is kept
 * between calls.
 */
package au.com.tellara.mxh.build.birt;

import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BIRT Static Analyser: checks a report design against a target's metadata without running it.
 *
 * <p>It resolves the objects and attributes each data set reads, the parameters the design binds,
 * and the libraries it includes. It also lists the script constructs that static reading cannot
 * settle. Everything that needs a data source is left to running the report on the target.
 */
public final class BirtStaticAnalyser {

    /* overall statuses */
    public static final String PASS = "pass";
    /**
     * REVIEW is also written as the state of each script dependency, while findings carry
     * upper-case grade strings rather than these constants.
     */
    public static final String REVIEW = "review";
    public static final String BLOCKING = "blocking";

    /** No dictionary was supplied, so nothing was measured. Reported as such, never as a pass. */
    public static final String NOT_ASSESSED = "not-assessed";

    /**
     * Finding kinds, written to each finding's kind field; LIBRARY_UNRESOLVED serves both the
     * review and the blocking library case, told apart only by grade.
     */
    public static final String OBJECT_MISSING = "birt-object-missing";
    public static final String ATTRIBUTE_MISSING = "birt-attribute-missing";
    public static final String PARAMETER_UNBOUND = "birt-parameter-unbound";
    public static final String LIBRARY_UNRESOLVED = "birt-library-unresolved";
    public static final String SCRIPTED_QUERY = "birt-scripted-query";
    public static final String SCRIPT_REVIEW = "birt-script-review";
    public static final String SQL_UNRESOLVED = "birt-sql-unresolved";

    private BirtStaticAnalyser() {}

    /**
     * What the target declares. Objects are resolved before attributes: there is no point naming a
     * missing column of a missing table, and the object is the true failure.
     */
    public interface Dictionary {
        boolean declaresObject(String object);
        /**
         * assess only asks about an attribute after declaresObject has returned true for its
         * object, either in the same and-ed predicate or in an earlier test.
         */
        boolean declaresAttribute(String object, String attribute);

        /* false when the source does not hold every object: an object absent here is then reported
           as not in the extract rather than missing. */
        default boolean whole() { return true; }
        /**
         * Written into the evidence of dictionary findings and into the result's dictionary field.
         */
        default String description() { return "target dictionary"; }
    }

    /**
     * The run-time inventory the design itself does not contain: the application, its base table and
     * the parameters the target declares for the report.
     */
    public record Inventory(String appName, String baseTable, Set<String> declaredParams, Set<String> requiredParams) {
        /**
         * With no declared parameters, only names the design declares or that are supplied at run
         * time bind. A blank base table makes parameter findings name the design instead.
         */
        public static final Inventory NONE = new Inventory("", "", Set.of(), Set.of());
    }

    /* Supplied by Maximo at run time; a reference to any of these counts as bound. */
    public static final Set<String> MAXIMO_SUPPLIED = Set.of(
            "appname", "paramdelimiter", "paramstring", "where", "ql", "dp", "pad", "userid", "locale", "timezone");

    /* static-reading signatures for the constructs that cannot be settled on a desk. */
    private static final Pattern HOST = Pattern.compile("https?://[A-Za-z0-9.-]+|\\b[a-z0-9-]+(?:\\.(?:com|net|org|au|io|local))+\\b(?!\\.\\w)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a drive-letter root or a path under one of the listed top directories, up to
     * whitespace or a quote. For example '/tmp/out.csv' in a script yields the note 'file-system
     * path /tmp/out.csv'.
     */
    private static final Pattern FILE_SYSTEM = Pattern.compile("(?:[A-Za-z]:\\\\|/(?:opt|home|tmp|var|usr)/)[^\\s\"']*");
    /**
     * Group 1 leaves out the optional Packages. prefix, so 'Packages.java.io.File' and
     * 'java.io.File' are recorded as one class.
     */
    private static final Pattern JAVA_CLASS = Pattern.compile("\\b(?:Packages\\.)?((?:psdi|com\\.ibm|java|javax)\\.[A-Za-z0-9_.]+)");
    /**
     * Case-insensitive, and the whole qualified name is reported as written, for example
     * 'MAXIMO.WORKORDER'.
     */
    private static final Pattern SCHEMA_PREFIX = Pattern.compile("\\b(maximo|dbo|maxdemo)\\.[A-Za-z_]+", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the function name. The 'days' branch keeps its parenthesis and optional spaces,
     * so 'days (' and 'DAYS(' both end up as DAYS once the parenthesis is removed and the result
     * trimmed.
     */
    private static final Pattern DB_FUNCTION = Pattern.compile(
            "\\b(nvl|decode|to_date|to_char|sysdate|getdate|dateadd|datediff|isnull|listagg|rownum|dbms_[a-z_]+|varchar_format|timestampdiff|days\\s*\\()",
            Pattern.CASE_INSENSITIVE);
    /**
     * Catches a setQuery call with a plus before its first closing parenthesis, or sqlText grown
     * by += or by sqlText = sqlText + …; one match adds one note.
     */
    private static final Pattern SQL_CONCAT = Pattern.compile("setQuery\\s*\\([^)]*\\+|sqlText\\s*(?:\\+=|=\\s*sqlText\\s*\\+)", Pattern.DOTALL );

    /**
     * Assess one design against one target. {@code suppliedLibraries} is the set of library files
     * available to check against; when it is empty an included library cannot be disproved, so it is
     * flagged for running on the target, never declared missing.
     */
    public static ObjectNode assess(BirtDesign d, Inventory inv, Dictionary target, Set<String> suppliedLibraries) {
        // Both arrays are created before the null check, so even a not-assessed result carries
        // them, empty.
        ObjectNode out = Json.MAPPER.createObjectNode();
        ArrayNode deps = out.putArray("dependencies");
        ArrayNode findings = out.putArray("findings");

        if (target == null) {
            /* No dictionary, nothing to check against: recorded as not assessed, not as a pass. */
            out.put("status", NOT_ASSESSED);
            out.put("reason", "no target dictionary supplied");
            return out;
        }
        // The flags only ever go from false to true. At the end blocking outranks review, and with
        // neither set the status is pass.
        boolean blocking = false;
        boolean review = false;

        /* --- every object named in every data set, and what is declared of it on the target ---
           Fixed vocabulary of each dialect is filtered because it can never be a column. A token
           that cannot be placed on a listed table is unresolved, not blocking. */
        Set<String> objects = new LinkedHashSet<>();
        for (var ds : d.dataSets()) {
            for (String sql : ds.queries()) {
                // Lookups into this map upper-case the alias, and its values are the FROM-clause
                // tables. The values are de-duplicated below so a table listed under two aliases
                // gives one dependency.
                var tables = au.com.tellara.mxh.build.source.ConfigSurface.sqlTables(sql);
                for (String table : new LinkedHashSet<>(tables.values())) {
                    objects.add(table);
                    ObjectNode dep = deps.addObject().put("kind", "object").put("name", table).put("dataSet", ds.name());
                    if (!target.declaresObject(table)) {
                        // For a partial source an absent object gets state not-in-extract and
                        // raises no flag and no finding, so a partial extract never blocks on an
                        // object.
                        if (!target.whole()) { dep.put("state", "not-in-extract"); continue; }
                        dep.put("state", "missing"); blocking = true;
                        finding(findings, "BLOCKING", OBJECT_MISSING, table, null,
                                "Data set " + ds.name() + " reads " + table + ", which the target dictionary does not declare."
                                        + " The report cannot open this data set on the target.",
                                target.description(), d.name() + "#" + ds.name());
                    } else {
                        dep.put("state", "found");
                    }
                }

                /* A qualifier must resolve to what the FROM clause declared. */
                var listed = new ArrayList<>(new LinkedHashSet<>(tables.values()));
                /* When any listed table is absent from the dictionary, tokens that may belong to it
                   are not concluded on; the object finding above already covers it. */
                boolean anyTableMissing = listed.stream().anyMatch(t -> !target.declaresObject(t));
                // The query is read with function names removed. The loop treats the key '?' as
                // tokens that could not be placed, and every other key as an object whose listed
                // columns the predicate accepted.
                var refs = au.com.tellara.mxh.build.source.ConfigSurface.sqlReferences(stripFunctions(sql),
                        (o, c) -> target.declaresObject(o) && target.declaresAttribute(o, c));
                for (Map.Entry<String, List<String>> e : refs.entrySet()) {
                    if (e.getKey().equals("?")) {
                        for (String tok : e.getValue()) {
                            // The keyword filter tests the whole token upper-cased, so a bare
                            // 'FETCH' is skipped but a qualified 'X.FETCH' is not.
                            if (NOT_COLUMNS.contains(tok.toUpperCase(java.util.Locale.ROOT))) continue;
                            // Split at the first dot only: 'W.STATUS' gives alias W and column
                            // STATUS, while a bare 'STATUS' has no column yet.
                            String[] parts = tok.split("\\.", 2);
                            String alias = parts[0];
                            String col = parts.length > 1 ? parts[1] : null;
                            // For a bare token the whole token is looked up as an alias, so it can
                            // find a table while the column stays null.
                            String table = tables.get(alias.toUpperCase(java.util.Locale.ROOT));
                            // Single-table case: a bare token is taken as a column of the only
                            // listed table, provided that table is declared. For example, in
                            // 'SELECT wonum FROM workorder' with WONUM undeclared, this becomes an
                            // attribute finding on that table.
                            if (col == null && listed.size() == 1 && target.declaresObject(listed.get(0))) {
                                table = listed.get(0); col = tok;
                            }
                            if (col == null && anyTableMissing) continue; /* a bare name we cannot place */
                            if (col != null && table == null && anyTableMissing) continue; /* qualifier not in the FROM clause while a listed table is missing */
                            if (table != null && !target.declaresObject(table)) continue; /* qualifier resolves to an undeclared table */
                            // Only a column placed on a declared table can block. Each skip above
                            // keeps a doubtful token from becoming blocking or review.
                            if (col != null && table != null && target.declaresObject(table)
                                    && !target.declaresAttribute(table, col)) {
                                blocking = true;
                                // Attribute names are upper-cased in dependencies and findings,
                                // while the unresolved token below keeps the query's casing.
                                deps.addObject().put("kind", "attribute").put("name", table + "." + col.toUpperCase(java.util.Locale.ROOT)).put("dataSet", ds.name()).put("state", "missing");
                                finding(findings, "BLOCKING", ATTRIBUTE_MISSING, table, col.toUpperCase(java.util.Locale.ROOT),
                                        "Data set " + ds.name() + " selects " + table + "." + col.toUpperCase(java.util.Locale.ROOT)
                                                + ", which the target dictionary does not declare."
                                                + " The query fails on its first run at the target.",
                                        target.description(), d.name() + "#" + ds.name());
                                continue;
                            }
                            // What remains goes to review. Example: a bare name in a two-table
                            // query with both tables declared, and matching no alias, passes every
                            // skip, fails the attribute test and lands here.
                            review = true;
                            deps.addObject().put("kind", "sql-token").put("name", tok).put("dataSet", ds.name()).put("state", "unresolved");
                            finding(findings, "REVIEW", SQL_UNRESOLVED, objectFromSql(sql, tables), tok,
                                    "Data set " + ds.name() + " names " + tok + ", which no listed table declares and static reading cannot place."
                                            + " It may be a function, a derived column or a column of an unlisted table."
                                            + " Needs the target to run it.",
                                    target.description(), d.name() + "#" + ds.name());
                        }
                        // The '?' entry never adds found attributes; only resolved keys do, below.
                        continue;
                    }
                    // Columns under a resolved key are recorded as found, one dependency each,
                    // with names as the reference map holds them.
                    for (String col : e.getValue()) {
                        deps.addObject().put("kind", "attribute").put("name", e.getKey() + "." + col).put("dataSet", ds.name()).put("state", "found");
                    }
                }
            }
            // Reported whatever the static queries showed. The objects passed for the fallback
            // hold every data set's tables read so far, not only this one's.
            if (ds.scripted()) {
                review = true;
                finding(findings, "REVIEW", SCRIPTED_QUERY, objectFromSets(ds, objects), null,
                        "Data set " + ds.name() + " builds its SQL in a beforeOpen script (setQuery)"
                                + (ds.dynamic() ? " from a dynamic expression, so the columns it will read cannot be determined statically." : ".")
                                + " Static reading cannot prove the query; the target has to run it.",
                        "design script", d.name() + "#" + ds.name());
            }
        }

        /* --- parameter binding ---
           A reference is bound when the design declares it, the REPORTPARAM inventory carries it,
           or Maximo supplies it at run time. */
        Set<String> declared = new LinkedHashSet<>();
        // Declared names are lower-cased on entry, so a design 'WONUM' and an inventory 'wonum'
        // become one entry. References are then looked up unchanged against these and the
        // lower-case run-time set.
        d.parameters().keySet().forEach(n -> declared.add(n.toLowerCase(java.util.Locale.ROOT)));
        inv.declaredParams().forEach(n -> declared.add(n.toLowerCase(java.util.Locale.ROOT)));
        for (String ref : d.paramRefs()) {
            ObjectNode dep = deps.addObject().put("kind", "parameter").put("name", ref);
            if (declared.contains(ref) || MAXIMO_SUPPLIED.contains(ref)) { dep.put("state", "bound"); continue; }
            dep.put("state", "unbound"); blocking = true;
            // The finding's object is the inventory's base table, or the design name when that is
            // blank, as with Inventory.NONE.
            finding(findings, "BLOCKING", PARAMETER_UNBOUND, inv.baseTable().isBlank() ? d.name() : inv.baseTable(), ref,
                    "The design reads params[\"" + ref + "\"] but declares no scalar-parameter of that name"
                            + " and the target's REPORTPARAM inventory carries none."
                            + " BIRT raises an error at the binding before any SQL runs.",
                    inv.declaredParams().isEmpty() ? "design parameters" : "design parameters + REPORTPARAM",
                    d.name());
        }
        /* every parameter the design declares, with its type and whether it is required */
        for (BirtDesign.Parameter p : d.parameters().values()) {
            // Declared parameters are listed even when nothing references them, so one name can
            // appear twice, once as bound or unbound and once as declared.
            deps.addObject().put("kind", "parameter").put("name", p.name().toLowerCase(java.util.Locale.ROOT))
                    .put("state", "declared").put("dataType", p.dataType()).put("required", p.required());
        }

        /* --- library reference, against the supplied libraries ---
           With no library set supplied, an included library cannot be disproved; the honest
           finding is that the target must run the report. */
        for (var lib : d.libraries().entrySet()) {
            ObjectNode dep = deps.addObject().put("kind", "library").put("name", lib.getKey()).put("file", lib.getValue());
            String file = lib.getValue().toLowerCase(java.util.Locale.ROOT);
            // Case-insensitive suffix match: a supplied 'libs/Common.rptlibrary' satisfies an
            // include of 'common.rptlibrary'.
            boolean found = suppliedLibraries.stream().anyMatch(s -> s.toLowerCase(java.util.Locale.ROOT).endsWith(file));
            if (found) { dep.put("state", "found"); continue; }
            // An empty supplied set can never match, so every include lands here as review. Once
            // any set is supplied, a miss blocks.
            if (suppliedLibraries.isEmpty()) {
                dep.put("state", "target-execution-required");
                review = true;
                finding(findings, "REVIEW", LIBRARY_UNRESOLVED, d.name(), lib.getKey(),
                        "The design includes library " + lib.getValue() + " and no library set was supplied to check it"
                                + " against. Whether the target's report library carries it is established by running the report there.",
                        "design libraries", d.name());
            } else {
                dep.put("state", "missing"); blocking = true;
                // The message quotes how many libraries were supplied, so a short list is visible
                // in the finding.
                finding(findings, "BLOCKING", LIBRARY_UNRESOLVED, d.name(), lib.getKey(),
                        "The design includes library " + lib.getValue() + ", which is not among the " + suppliedLibraries.size()
                                + " libraries supplied. BIRT fails to load the design before any data set opens.",
                        "supplied libraries", d.name());
            }
        }

        /* --- the script surface static reading cannot settle ---
           None of these is a defect on its own; each is listed for review, not failed. */
        String script = String.join("\n", d.scripts());
        // Notes may repeat, for example the same host twice, and are de-duplicated in first-seen
        // order when written.
        List<String> notes = new ArrayList<>();
        if (SQL_CONCAT.matcher(script).find()) notes.add("SQL built by string concatenation");
        // Every host match becomes a note unless it contains one of the two excluded host names;
        // that test is a case-insensitive substring check.
        Matcher h = HOST.matcher(script); while (h.find()) if (!h.group().toLowerCase(java.util.Locale.ROOT).contains("eclipse.org") && !h.group().toLowerCase(java.util.Locale.ROOT).contains("w3.org")) notes.add("hostname or URL " + h.group());
        Matcher f = FILE_SYSTEM.matcher(script); while (f.find()) notes.add("file-system path " + f.group());
        // Classes are gathered in a set first, so each distinct class gives one note however often
        // it appears.
        Matcher j = JAVA_CLASS.matcher(script); Set<String> classes = new LinkedHashSet<>();
        while (j.find()) classes.add(j.group(1));
        classes.forEach(c -> notes.add("Java class " + c));
        // All queries of all data sets are joined. Schema prefixes are sought in both SQL and
        // script, database functions in SQL only.
        String allSql = String.join("\n", d.dataSets().stream().flatMap(s -> s.queries().stream()).toList());
        Matcher sp = SCHEMA_PREFIX.matcher(allSql + "\n" + script); Set<String> prefixes = new LinkedHashSet<>();
        while (sp.find()) prefixes.add(sp.group());
        prefixes.forEach(p -> notes.add("hard-coded schema-qualified table " + p));
        Matcher dbf = DB_FUNCTION.matcher(allSql); Set<String> fns = new LinkedHashSet<>();
        while (dbf.find()) fns.add(dbf.group(1).toUpperCase(java.util.Locale.ROOT).replace("(", "").trim());
        fns.forEach(x -> notes.add("database-specific function " + x));

        // All notes form one review finding. Dependencies get one entry per distinct note, each
        // with state 'review'.
        if (!notes.isEmpty()) {
            review = true;
            for (String n : new LinkedHashSet<>(notes)) {
                deps.addObject().put("kind", "script").put("name", n).put("state", REVIEW);
            }
            finding(findings, "REVIEW", SCRIPT_REVIEW, d.name(), null,
                    "The design carries constructs static reading cannot settle: " + String.join("; ", new LinkedHashSet<>(notes))
                            + ". None of these is a defect on its own; each is settled by running the report on the target.",
                    "design script", d.name());
        }

        out.put("status", blocking ? BLOCKING : (review ? REVIEW : PASS));
        out.put("dictionary", target.description());
        // Every distinct table across data sets in first-seen order, including those found missing
        // or not in the extract.
        ArrayNode objs = out.putArray("objects");
        objects.forEach(objs::add);
        return out;
    }

    /* Fixed vocabulary, keyword or dialect, that is never a column. Filtered so that it is not
       reported as an unresolved token. */
    private static final Set<String> NOT_COLUMNS = Set.of(
            "FETCH","FIRST","NEXT","ROWS","ROW","ONLY","LIMIT","OFFSET","WITH","UR","CS","RS","RR","ISOLATION","NULLS","LAST","VALUES",
            "INTERSECT","EXCEPT","MINUS","ALL","ANY","SOME","CAST","VARCHAR","INTEGER","DECIMAL","CHAR","NUMERIC","FLOAT","BIGINT","SMALLINT",
            "CLOB","BLOB","INT","TIMESTAMP","INTERVAL","YEAR","MONTH","DAY","HOUR","MINUTE","SECOND","CURRENT_DATE","CURRENT_TIMESTAMP",
            "CURRENT_USER","SESSION_USER","ESCAPE","COLLATE","USING","NATURAL","CROSS","FULL","PARTITION","OVER","ROW_NUMBER","RANK","DENSE_RANK",
            "WINDOW","TOP","PERCENT","FOR","READ","UPDATE","OF","TO","ZONE","AT","LOCAL","SIMILAR","REGEXP",
            /* procedural and DML keywords; none of these is a column */
            "IF","IIF","ELSEIF","WHILE","RETURNING","INTO","OUTPUT","TABLE","VIEW","AS");

    /* function signature: an identifier followed by an opening paren. */
    private static final Pattern FUNCTION_CALL = Pattern.compile("\\b[A-Za-z_][A-Za-z0-9_]*\\s*\\(");

    /* functions are not columns: drops every function name, keeping its parenthesis, so that only
       the arguments remain to be read as references. */
    static String stripFunctions(String sql) {
        // For example 'NVL(w.status, 'X')' becomes '(w.status, 'X')', leaving w.status to be read
        // as a reference. A keyword followed by a parenthesis, such as 'IN (', is removed the same
        // way.
        return FUNCTION_CALL.matcher(sql).replaceAll("(");
    }

    /**
     * Falls back to the first FROM-clause table when the shared parser names no object. With no
     * tables either, the blank result is returned as is.
     */
    private static String objectFromSql(String sql, Map<String, String> tables) {
        String o = au.com.tellara.mxh.build.source.ConfigSurface.objectFromSql(sql);
        return o.isBlank() && !tables.isEmpty() ? tables.values().iterator().next() : o;
    }

    /**
     * The first query that names an object wins. Otherwise the first object seen so far in any
     * data set is used, and otherwise the data set's own name.
     */
    private static String objectFromSets(BirtDesign.DataSet ds, Set<String> seen) {
        for (String sql : ds.queries()) {
            String o = au.com.tellara.mxh.build.source.ConfigSurface.objectFromSql(sql);
            if (!o.isBlank()) return o;
        }
        return seen.isEmpty() ? ds.name() : seen.iterator().next();
    }

    /**
     * Each finding carries exactly one site. Its grade is upper-case, unlike the lower-case
     * overall status.
     */
    private static void finding(ArrayNode findings, String grade, String kind, String object, String attribute,
                                String message, String evidence, String site) {
        ObjectNode f = findings.addObject().put("grade", grade).put("kind", kind).put("object", object);
        if (attribute != null) f.put("attribute", attribute);
        f.put("message", message).put("evidence", evidence);
        f.putArray("sites").add(site);
    }

    /** A dictionary backed by a map of object metadata keyed by upper-case object name. */
    public static Dictionary of(Map<String, au.com.tellara.mxh.model.ObjectMeta> dict, boolean whole, String description) {
        // Object lookups upper-case the name, while the attribute name is passed to knows exactly
        // as given.
        return new Dictionary() {
            @Override public boolean declaresObject(String o) { return dict.containsKey(o.toUpperCase(java.util.Locale.ROOT)); }
            @Override public boolean declaresAttribute(String o, String a) {
                // Metadata that is not complete accepts any column, so only a completely described
                // object can produce an attribute finding.
                var m = dict.get(o.toUpperCase(java.util.Locale.ROOT));
                return m != null && (m.knows(a) || !m.complete()); /* a table described by examples is not a table described completely */
            }
            @Override public boolean whole() { return whole; }
            @Override public String description() { return description; }
        };
    }

    /** A dictionary backed by two predicates, called with upper-case names. */
    public static Dictionary of(java.util.function.Predicate<String> object,
                                java.util.function.BiPredicate<String, String> attribute, String description) {
        // whole keeps the default of true, so with this dictionary an undeclared object is always
        // reported as missing.
        return new Dictionary() {
            @Override public boolean declaresObject(String o) { return object.test(o.toUpperCase(java.util.Locale.ROOT)); }
            @Override public boolean declaresAttribute(String o, String a) {
                // Both names are upper-cased before the predicate sees them, so the predicate can
                // compare against upper-case metadata only.
                return attribute.test(o.toUpperCase(java.util.Locale.ROOT), a.toUpperCase(java.util.Locale.ROOT));
            }
            @Override public String description() { return description; }
        };
    }

}
