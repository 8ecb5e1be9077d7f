package au.com.tellara.mxh.build.source;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import org.junit.jupiter.api.Test;

class ConfigSurfaceTest {

    private static final BiPredicate<String, String> KNOWN = (o, c) ->
            o.equals("WORKORDER") && Set.of("WONUM", "STATUS", "SITEID", "ASSETNUM", "REPORTDATE").contains(c)
                    || o.equals("ASSET") && Set.of("ASSETNUM", "ASSETTYPE").contains(c);

    /** As the analyser reads a query: function names dropped, their parentheses kept. */
    private static Map<String, List<String>> refs(String sql) {
        return ConfigSurface.sqlReferences(sql.replaceAll("\\b[A-Za-z_][A-Za-z0-9_]*\\s*\\(", "("), KNOWN);
    }

    @Test
    void tablesAliasesJoinsAndTheMainObject() {
        String sql = "select * from maximo.workorder w, asset as a left outer join locations l on l.location = a.location"
                + " where exists (select 1 from po where po.siteid = w.siteid)";
        assertEquals("{WORKORDER=WORKORDER, W=WORKORDER, ASSET=ASSET, A=ASSET, LOCATIONS=LOCATIONS, L=LOCATIONS, PO=PO}",
                ConfigSurface.sqlTables(sql).toString());
        assertEquals("WORKORDER", ConfigSurface.objectFromSql(sql));
        assertEquals("ASSET", ConfigSurface.objectFromSql("select x.a from (select a from asset) x"));
        assertEquals("", ConfigSurface.objectFromSql("values 1"));
    }

    @Test
    void columnsArePlacedOnTheirTablesOrLeftUnplaced() {
        // Qualified and bare names placed; a refused column, an unknown qualifier and a bare name no
        // table accepts are left under "?" as written.
        assertEquals("{WORKORDER=[WONUM, ASSETNUM, STATUS], ASSET=[ASSETTYPE, ASSETNUM], ?=[w.bogus, x.wonum, foo]}",
                refs("select w.wonum, w.bogus, assettype, x.wonum, foo from workorder w join asset a"
                        + " on a.assetnum = w.assetnum where status = 'APPR'").toString());
        // Functions, literals, comments, parameter markers, keywords, .* and column aliases (after AS,
        // after an expression, and used again in ORDER BY) are not references.
        assertEquals("{WORKORDER=[STATUS, SITEID, REPORTDATE, WONUM]}",
                refs("select w.*, nvl(w.status, 'x') st, count(*) as total from workorder w -- wonum\n"
                        + " where w.siteid = ? and \"W\".\"REPORTDATE\" > current date /* foo */ and w.status in ('A', 'it''s')"
                        + " group by w.wonum, w.status order by total desc, st").toString());
        // The name after the END that closes a CASE is its alias; a missing column beside it is not.
        assertEquals("{WORKORDER=[WONUM, STATUS], ?=[bogus]}",
                refs("select wonum, case when status = 'APPR' then 1 else 0 end approved, bogus from workorder").toString());
        // Words the analyser filters itself come back unplaced.
        assertEquals("{?=[first, rows]}", refs("select 1 from workorder fetch first 10 rows only").toString());
    }

    @Test
    void scriptedQueries() {
        String dynamic = "dynamic setQuery expression; SQL columns cannot be determined";
        assertEquals(List.of("select wonum from workorder", "select 'x' from asset", dynamic, dynamic),
                ConfigSurface.reportQueries("<method name=\"beforeOpen\"><![CDATA[this.setQuery(\"select wonum \" +\n"
                        + "  'from workorder');]]></method><method name=\"open\">ds.setQuery(&quot;select 'x' from asset&quot;);"
                        + " ds.setQuery(sqlText); ds.setQuery(\"select \" + params[\"c\"]);</method>"));
    }
}
