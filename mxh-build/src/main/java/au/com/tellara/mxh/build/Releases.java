package au.com.tellara.mxh.build;

import java.util.List;

/** The releases whose metadata pack ships in the jar. */
public final class Releases {

    private Releases() {}

    /** Oldest first. */
    public static final List<String> SHIPPED = List.of("7.6.1.3", "9.2");

    /** Every release whose pack ships is generally available; any other release is not known to be. */
    public static boolean generallyAvailable(String release) {
        return SHIPPED.contains(release);
    }
}
