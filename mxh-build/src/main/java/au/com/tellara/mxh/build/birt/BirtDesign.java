/*
 * Turns the raw text of a BIRT report design into an immutable record by running separate
 * regular-expression scans over the whole text, without an XML parser. Data sets are scanned
 * first. Each body is searched for a queryText property and for method bodies that call setQuery,
 * whose SQL is recovered through ConfigSurface.reportQueries. Scalar parameters, library
 * declarations in both list-property and attribute form, all script bodies and every params
 * reference are then gathered in their own passes. Values pass through unescape before they are
 * stored, and every collection is copied into an unmodifiable one before the record is built.
 */
package au.com.tellara.mxh.build.birt;

import au.com.tellara.mxh.build.source.ConfigSurface;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed BIRT design (.rptdesign), read textually with regular expressions:
 * data sets with their <q>queryText</q>, parameters with their <q>dataType</q>,
 * libraries, script bodies and parameter references. SQL set by a
 * <q>setQuery</q> call in a method body is captured as well as literal SQL.
 */
public record BirtDesign(String name,
                         List<DataSet> dataSets,
                         Map<String, Parameter> parameters,
                         Map<String, String> libraries,
                         List<String> scripts,
                         Set<String> paramRefs) {

    /**
     * One data set. {@code queryText} is the static SQL; {@code scriptedQueries}
     * are SQL statements set by a <q>setQuery</q> call in a method body.
     * When {@code dynamic} is true at least one such statement could not be recovered
     * statically — it is assembled by code at run time; {@code scripted} is true for
     * any set with a method body that calls <q>setQuery</q>.
     */
    public record DataSet(String name, String queryText, List<String> scriptedQueries, boolean dynamic, boolean scripted) {
        /** Every statement this set runs: the static query plus any statically-recovered
         *  scripted queries. */
        public List<String> queries() {
            // The static query comes first, then the scripted ones in the order their method
            // bodies appear. A blank queryText adds nothing, so a purely scripted set yields only
            // its scripted statements and a set with neither yields an empty list.
            List<String> all = new ArrayList<>();
            if (!queryText.isBlank()) {
                all.add(queryText);
            }
            all.addAll(scriptedQueries);
            return all;
        }
    }

    /**
     * A report parameter. {@code required} is true unless <q>isRequired</q> is
     * explicitly false or <q>allowBlank</q> / <q>allowNull</q> is true; an absent
     * <q>isRequired</q> counts as true.
     */
    public record Parameter(String name, String dataType, boolean required, String defaultValue) {}

    /**
     * Matches any of the three data-set element kinds. The reluctant DOTALL body stops at the
     * first closing tag of any of the three kinds; group 1 is the name attribute and group 2 the
     * element body.
     */
    private static final Pattern DATA_SET = Pattern.compile(
            "<(?:oda-data-set|script-data-set|joint-data-set)\\b[^>]*\\bname=\"([^\"]+)\"[^>]*>(.*?)</(?:oda-data-set|script-data-set|joint-data-set)>",
            Pattern.DOTALL);
    /**
     * Only the first queryText found in a data-set body is used by parse.
     */
    private static final Pattern QUERY_TEXT = Pattern.compile(
            "<(?:xml|text)-property\\s+name=\"queryText\"[^>]*>(.*?)</(?:xml|text)-property>",
            Pattern.DOTALL);
    private static final Pattern METHOD = Pattern.compile(
            "<method\\s+name=\"([^\"]+)\"[^>]*>(.*?)</method>",
            Pattern.DOTALL);
    private static final Pattern SCRIPT_BLOCK = Pattern.compile(
            "<script(?:\\s[^>]*)?>(.*?)</script>",
            Pattern.DOTALL);
    private static final Pattern SCALAR_PARAM = Pattern.compile(
            "<scalar-parameter\\b[^>]*\\bname=\"([^\"]+)\"[^>]*>(.*?)</scalar-parameter>",
            Pattern.DOTALL);
    /**
     * A generic name/value matcher reused for both parameter bodies and library structures; when a
     * name repeats, the later value wins in the map that parse fills.
     */
    private static final Pattern PROP = Pattern.compile(
            "<(?:property|text-property|simple-property-list|expression)\\s+name=\"([^\"]+)\"[^>]*>(.*?)</(?:property|text-property|simple-property-list|expression)>",
            Pattern.DOTALL);
    private static final Pattern LIBRARIES = Pattern.compile(
            "<list-property\\s+name=\"libraries\"[^>]*>(.*?)</list-property>",
            Pattern.DOTALL);
    private static final Pattern STRUCTURE = Pattern.compile(
            "<structure>(.*?)</structure>",
            Pattern.DOTALL);
    /**
     * Group 1 is the raw attribute text of a library tag, whether the tag is self-closing or not.
     */
    private static final Pattern LIBRARY_TAG = Pattern.compile(
            "<library\\b([^>]*)/?>",
            Pattern.DOTALL);
    private static final Pattern ATTR = Pattern.compile(
            "\\b(name|fileName|namespace)=\"([^\"]*)\"");
    /** A parameter reference: params["x"] or params.x. */
    private static final Pattern PARAM_REF = Pattern.compile(
            "params\\s*\\[\\s*\"([A-Za-z_][A-Za-z0-9_]*)\"\\s*\\]|params\\.([A-Za-z_][A-Za-z0-9_]*)");

    /** Parse a design from its text. */
    public static BirtDesign parse(String name, String text) {
        // A null text parses as empty, giving a design with no sets, parameters, libraries,
        // scripts or references.
        String t = text == null ? "" : text;

        List<DataSet> sets = new ArrayList<>();
        Matcher ds = DATA_SET.matcher(t);
        while (ds.find()) {
            String body = ds.group(2);
            String query = "";
            Matcher qt = QUERY_TEXT.matcher(body);
            if (qt.find()) {
                // Unescaped before trimming so CDATA wrappers and entities do not survive into the
                // stored SQL.
                query = unescape(qt.group(1)).trim();
            }
            // Queries set by a setQuery call in any method body of the set.
            List<String> scripted = new ArrayList<>();
            boolean dynamic = false;
            boolean scriptedAny = false;
            Matcher mm = METHOD.matcher(body);
            while (mm.find()) {
                // The unescaped body is used only for the setQuery test; reportQueries below
                // receives the raw body.
                String methodBody = unescape(mm.group(2));
                if (!methodBody.contains("setQuery")) {
                    continue;
                }
                scriptedAny = true;
                // The raw body is rewrapped in a method element with a fixed name so reportQueries
                // sees the markup shape it scans. A returned string equal to the marker below
                // flags the set as dynamic instead of being kept as SQL.
                for (String sql : ConfigSurface.reportQueries("<method name=\"x\">" + mm.group(2) + "</method>")) {
                    if (sql.equals(ConfigSurface.DYNAMIC)) {
                        dynamic = true;
                    } else {
                        scripted.add(sql);
                    }
                }
            }
            // scriptedAny is true whenever a method mentions setQuery, even if no SQL came back,
            // so a set can be scripted with an empty scriptedQueries list.
            sets.add(new DataSet(ds.group(1), query, List.copyOf(scripted), dynamic, scriptedAny));
        }

        Map<String, Parameter> params = new LinkedHashMap<>();
        Matcher scalarParam = SCALAR_PARAM.matcher(t);
        while (scalarParam.find()) {
            Map<String, String> p = new LinkedHashMap<>();
            Matcher pr = PROP.matcher(scalarParam.group(2));
            while (pr.find()) {
                // A simple-property-list keeps its value in a value element; the first one is used.
                p.put(pr.group(1), unescape(pr.group(2).replaceFirst("(?s)^\\s*<value\\b[^>]*>(.*?)</value>.*", "$1")).trim());
            }
            // Comparisons ignore case. Example: isRequired absent and allowBlank "TRUE" gives
            // required false; all three absent gives true.
            boolean required = !"false".equalsIgnoreCase(p.getOrDefault("isRequired", "true"))
                    && !"true".equalsIgnoreCase(p.getOrDefault("allowBlank", "false"))
                    && !"true".equalsIgnoreCase(p.getOrDefault("allowNull", "false"));
            // Keyed by the declared name with its case kept, so a second parameter of the same
            // name replaces the first. dataType defaults to string and defaultValue to empty.
            params.put(scalarParam.group(1), new Parameter(scalarParam.group(1),
                    p.getOrDefault("dataType", "string"),
                    required,
                    p.getOrDefault("defaultValue", "")));
        }

        Map<String, String> libs = new LinkedHashMap<>();
        Matcher libsBlock = LIBRARIES.matcher(t);
        while (libsBlock.find()) {
            Matcher st = STRUCTURE.matcher(libsBlock.group(1));
            while (st.find()) {
                Map<String, String> p = new LinkedHashMap<>();
                Matcher pr = PROP.matcher(st.group(1));
                while (pr.find()) {
                    p.put(pr.group(1), unescape(pr.group(2)).trim());
                }
                // A structure with only fileName is keyed by that file name. One with only
                // namespace maps the namespace to itself, and one with neither is skipped.
                String f = p.get("fileName");
                String n = p.getOrDefault("namespace", f);
                if (f == null && n == null) {
                    continue;
                }
                libs.put(n == null ? f : n, f == null ? n : f);
            }
        }
        // <library .../> declarations that carry their own fileName/namespace
        // (attribute form).
        Matcher lib = LIBRARY_TAG.matcher(t);
        while (lib.find()) {
            String n = null;
            String f = null;
            Matcher attr = ATTR.matcher(lib.group(1));
            while (attr.find()) {
                // Both name and namespace attributes go to n, so whichever appears last in the tag
                // decides the key.
                if (attr.group(1).equals("fileName")) {
                    f = attr.group(2);
                } else {
                    n = attr.group(2);
                }
            }
            if (f == null && n == null) {
                continue;
            }
            // Both library forms write into the same map, so a later declaration under an existing
            // key overwrites the earlier one.
            libs.put(n == null ? f : n, f == null ? n : f);
        }

        // Method bodies come first, then script blocks, each in document order; a method inside a
        // data set is therefore listed here as well.
        List<String> scripts = new ArrayList<>();
        Matcher method = METHOD.matcher(t);
        while (method.find()) {
            scripts.add(unescape(method.group(2)));
        }
        Matcher block = SCRIPT_BLOCK.matcher(t);
        while (block.find()) {
            scripts.add(unescape(block.group(1)));
        }

        // Every parameter referenced anywhere in the design, lower-cased, whether or
        // not the parameter is also declared.
        Set<String> refs = new LinkedHashSet<>();
        // The whole text is unescaped first so an entity-encoded params["x"] inside an attribute
        // is still found. Group 1 holds the bracket form and group 2 the dotted form.
        Matcher pref = PARAM_REF.matcher(unescape(t));
        while (pref.find()) {
            String ref = pref.group(1) != null ? pref.group(1) : pref.group(2);
            // Lower-casing merges params.Foo and params["foo"] into one entry, while the
            // parameters map keeps the declared case.
            refs.add(ref.toLowerCase(Locale.ROOT));
        }

        // Map.copyOf and Set.copyOf do not keep the insertion order the Linked collections held.
        return new BirtDesign(name, List.copyOf(sets), Map.copyOf(params), Map.copyOf(libs), List.copyOf(scripts), Set.copyOf(refs));
    }

    public static String unescape(String s) {
        // &amp; is replaced last so the text &amp;lt; becomes &lt; rather than <. CDATA markers
        // are removed wherever they occur, not only at the ends.
        return s.replace("<![CDATA[", "").replace("]]>", "")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
