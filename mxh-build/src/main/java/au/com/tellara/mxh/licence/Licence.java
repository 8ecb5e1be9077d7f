package au.com.tellara.mxh.licence;

import java.nio.file.Path;

/** The licence key, if any, and what it says. */
public final class Licence {

    private Licence() {}

    /** Whether the licence is in order, and the line that says so. */
    public record State(boolean ok, String line) {}

    public static Path home() {
        throw new UnsupportedOperationException("issue 3: Licence.home");
    }

    public static State current() {
        throw new UnsupportedOperationException("issue 3: Licence.current");
    }
}
