package au.com.tellara.mxh.build.source;

import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

/** The SQL reading that report designs need. */
public final class ConfigSurface {

    private ConfigSurface() {}

    public static List<String> reportQueries(String methodXml) {
        throw new UnsupportedOperationException("issue 5: ConfigSurface.reportQueries");
    }

    public static Map<String, String> sqlTables(String sql) {
        throw new UnsupportedOperationException("issue 5: ConfigSurface.sqlTables");
    }

    public static Map<String, List<String>> sqlReferences(String sql, BiPredicate<String, String> known) {
        throw new UnsupportedOperationException("issue 5: ConfigSurface.sqlReferences");
    }

    public static String objectFromSql(String sql) {
        throw new UnsupportedOperationException("issue 5: ConfigSurface.objectFromSql");
    }
}
