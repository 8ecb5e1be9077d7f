/*
 * Reads the SQL of report designs with a small hand-written tokenizer, not a SQL parser. A query is
 * cut into identifiers (dotted names kept whole), punctuation and skipped literals; one walk over
 * those tokens then finds the tables after FROM and JOIN with their aliases, the column aliases
 * after AS or right after an expression, and every other identifier, which is a column reference.
 * Script bodies are read for the string literals passed to setQuery.
 */
package au.com.tellara.mxh.build.source;

import au.com.tellara.mxh.build.birt.BirtDesign;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The SQL reading that report designs need. */
public final class ConfigSurface {

    /** What {@link #reportQueries} returns for a setQuery argument that is not made of string literals. */
    public static final String DYNAMIC = "dynamic setQuery expression; SQL columns cannot be determined";

    private static final Pattern METHOD = Pattern.compile("<method\\b[^>]*>(.*?)</method>", Pattern.DOTALL);
    private static final Pattern SET_QUERY = Pattern.compile("\\bsetQuery\\s*\\(");

    /** SQL words that are never a column, a table or an alias. */
    private static final Set<String> KEYWORDS = Set.of(
            "SELECT", "DISTINCT", "FROM", "WHERE", "AND", "OR", "NOT", "IN", "IS", "NULL", "LIKE", "BETWEEN",
            "EXISTS", "JOIN", "INNER", "LEFT", "RIGHT", "OUTER", "FULL", "CROSS", "ON", "GROUP", "BY", "ORDER",
            "ASC", "DESC", "HAVING", "UNION", "ALL", "CASE", "WHEN", "THEN", "ELSE", "END", "AS", "FETCH",
            "WITH", "FOR", "SYSDATE", "ROWNUM", "CURRENT");

    private ConfigSurface() {}

    /**
     * The SQL passed to each setQuery call in the method bodies of {@code methodXml}, in order. A
     * string literal, or literals joined by +, gives its text; any other argument gives
     * {@link #DYNAMIC}.
     */
    public static List<String> reportQueries(String methodXml) {
        List<String> out = new ArrayList<>();
        Matcher m = METHOD.matcher(methodXml);
        while (m.find()) {
            String body = BirtDesign.unescape(m.group(1));
            Matcher call = SET_QUERY.matcher(body);
            while (call.find()) {
                String sql = literalArgument(body, call.end());
                out.add(sql == null ? DYNAMIC : sql);
            }
        }
        return out;
    }

    /** Upper-case alias to upper-case table for every FROM and JOIN table; each table also maps to itself. */
    public static Map<String, String> sqlTables(String sql) {
        return new Reading(sql).tables;
    }

    /**
     * Every column reference of the query. Under each table, the upper-case columns {@code known}
     * accepts for it (called with the upper-case table and column); under "?", as written, the
     * tokens that could not be placed: a qualified name whose column {@code known} refuses or whose
     * qualifier names no listed table, and a bare name no listed table accepts.
     */
    public static Map<String, List<String>> sqlReferences(String sql, BiPredicate<String, String> known) {
        Reading r = new Reading(sql);
        Map<String, Set<String>> placed = new LinkedHashMap<>();
        Set<String> unplaced = new LinkedHashSet<>();
        for (String tok : r.references) {
            String upper = tok.toUpperCase(Locale.ROOT);
            int dot = upper.indexOf('.');
            String table = null;
            String col = upper;
            if (dot >= 0) {
                String t = r.tables.get(upper.substring(0, dot));
                col = upper.substring(dot + 1);
                if (t != null && known.test(t, col)) table = t;
            } else {
                for (String t : new LinkedHashSet<>(r.tables.values())) {
                    if (known.test(t, col)) { table = t; break; }
                }
            }
            if (table == null) unplaced.add(tok);
            else placed.computeIfAbsent(table, k -> new LinkedHashSet<>()).add(col);
        }
        Map<String, List<String>> out = new LinkedHashMap<>();
        placed.forEach((k, v) -> out.put(k, List.copyOf(v)));
        if (!unplaced.isEmpty()) out.put("?", List.copyOf(unplaced));
        return out;
    }

    /** The main object: the first table after a FROM, upper-cased; "" when there is none. */
    public static String objectFromSql(String sql) {
        return new Reading(sql).first;
    }

    /**
     * The text of the string literals, joined by +, that open at {@code at} and end at the call's
     * closing parenthesis; null when the argument is anything else.
     */
    private static String literalArgument(String s, int at) {
        StringBuilder sql = new StringBuilder();
        int i = skipSpace(s, at);
        while (i < s.length() && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
            char q = s.charAt(i++);
            while (i < s.length() && s.charAt(i) != q) {
                char c = s.charAt(i++);
                if (c == '\\' && i < s.length()) {
                    char e = s.charAt(i++);
                    c = e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e;
                }
                sql.append(c);
            }
            if (i >= s.length()) return null;
            i = skipSpace(s, i + 1);
            if (i < s.length() && s.charAt(i) == ')') return sql.toString().trim();
            if (i >= s.length() || s.charAt(i) != '+') return null;
            i = skipSpace(s, i + 1);
        }
        return null;
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    /** One walk over a query's tokens: its tables, its first FROM table and its column references. */
    private static final class Reading {
        final Map<String, String> tables = new LinkedHashMap<>();
        final List<String> references = new ArrayList<>();
        String first = "";

        Reading(String sql) {
            List<String> toks = tokens(sql == null ? "" : sql);
            Set<String> aliases = new LinkedHashSet<>();
            List<String> refs = new ArrayList<>();
            int i = 0;
            while (i < toks.size()) {
                String t = toks.get(i);
                String u = t.toUpperCase(Locale.ROOT);
                if (u.equals("FROM") || u.equals("JOIN")) {
                    i = tableList(toks, i + 1, u.equals("FROM"));
                    continue;
                }
                i++;
                String prev = i >= 2 ? toks.get(i - 2) : "";
                // CURRENT DATE, CURRENT TIME: the word after CURRENT is part of it.
                if (!isName(t) || KEYWORDS.contains(u) || prev.equalsIgnoreCase("CURRENT")) continue;
                boolean afterAs = prev.equalsIgnoreCase("AS");
                boolean afterValue = prev.equals(")") || prev.equals("'") || prev.equalsIgnoreCase("END")
                        || (isName(prev) && !KEYWORDS.contains(prev.toUpperCase(Locale.ROOT)));
                // A name right after AS or after a whole expression (END closes a CASE) names that expression.
                if (afterAs || afterValue) aliases.add(u);
                else refs.add(t);
            }
            for (String r : refs) {
                if (!aliases.contains(r.toUpperCase(Locale.ROOT)) && !tables.containsKey(r.toUpperCase(Locale.ROOT))) {
                    references.add(r);
                }
            }
        }

        /** Reads table [AS] [alias] after FROM or JOIN, and after each comma of a FROM list; returns the next index. */
        private int tableList(List<String> toks, int i, boolean from) {
            while (i < toks.size() && isName(toks.get(i)) && !KEYWORDS.contains(toks.get(i).toUpperCase(Locale.ROOT))) {
                String name = toks.get(i).toUpperCase(Locale.ROOT);
                String table = name.substring(name.lastIndexOf('.') + 1);
                if (from && first.isEmpty()) first = table;
                tables.put(table, table);
                i++;
                if (i < toks.size() && toks.get(i).equalsIgnoreCase("AS")) i++;
                if (i < toks.size() && isName(toks.get(i)) && !KEYWORDS.contains(toks.get(i).toUpperCase(Locale.ROOT))) {
                    tables.put(toks.get(i).toUpperCase(Locale.ROOT), table);
                    i++;
                }
                if (!from || i >= toks.size() || !toks.get(i).equals(",")) break;
                i++;
            }
            return i;
        }

        private static boolean isName(String t) {
            return !t.isEmpty() && (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_');
        }

        /**
         * Names (dotted parts joined; a name followed by .* gives "*"), single-character
         * punctuation, "'" for a string literal and "0" for a number. Comments, double quotes and
         * whitespace give nothing.
         */
        private static List<String> tokens(String s) {
            List<String> out = new ArrayList<>();
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c) || c == '"') {
                    i++;
                } else if (s.startsWith("--", i)) {
                    while (i < s.length() && s.charAt(i) != '\n') i++;
                } else if (s.startsWith("/*", i)) {
                    int end = s.indexOf("*/", i + 2);
                    i = end < 0 ? s.length() : end + 2;
                } else if (c == '\'') {
                    i++;
                    while (i < s.length() && (s.charAt(i) != '\'' || s.startsWith("''", i))) {
                        i += s.startsWith("''", i) ? 2 : 1;
                    }
                    i++;
                    out.add("'");
                } else if (Character.isDigit(c)) {
                    while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                    out.add("0");
                } else if (Character.isLetter(c) || c == '_') {
                    int start = i;
                    while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_$#.\"".indexOf(s.charAt(i)) >= 0)) {
                        if (s.charAt(i) == '.' && i + 1 < s.length() && s.charAt(i + 1) == '*') break;
                        i++;
                    }
                    String name = s.substring(start, i).replace("\"", "");
                    if (i < s.length() && s.charAt(i) == '.') {
                        i += 2;
                        out.add("*");
                    } else {
                        out.add(name);
                    }
                } else {
                    out.add(String.valueOf(c));
                    i++;
                }
            }
            return out;
        }
    }
}
