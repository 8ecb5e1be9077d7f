package au.com.tellara.mxh.model;

import java.util.Arrays;
import java.util.regex.Pattern;

/** A Maximo or MAS Manage level such as 7.6.1.3, 8.11 or 9.1.12, ordered part by part. */
public final class MaxVersion implements Comparable<MaxVersion> {

    private static final Pattern LEVEL = Pattern.compile("\\d+(\\.\\d+)+");

    private final String text;
    private final int[] parts;

    private MaxVersion(String text, int[] parts) {
        this.text = text;
        this.parts = parts;
    }

    /** Throws IllegalArgumentException for anything that is not a dotted level. */
    public static MaxVersion parse(String text) {
        String t = text == null ? "" : text.trim();
        if (!LEVEL.matcher(t).matches()) {
            throw new IllegalArgumentException("not a Maximo level: " + text);
        }
        try {
            return new MaxVersion(t, Arrays.stream(t.split("\\.")).mapToInt(Integer::parseInt).toArray());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a Maximo level: " + text, e);
        }
    }

    public int[] parts() {
        return parts.clone();
    }

    /** Numeric, part by part; a missing part counts as 0, so 9.1 and 9.1.0 are the same level. */
    @Override
    public int compareTo(MaxVersion o) {
        for (int i = 0; i < Math.max(parts.length, o.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < o.parts.length ? o.parts[i] : 0;
            if (a != b) return Integer.compare(a, b);
        }
        return 0;
    }

    /** True when this level comes before {@code level}. */
    public boolean before(String level) {
        return compareTo(parse(level)) < 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MaxVersion v && compareTo(v) == 0;
    }

    @Override
    public int hashCode() {
        int n = parts.length;
        while (n > 0 && parts[n - 1] == 0) n--;
        return Arrays.hashCode(Arrays.copyOf(parts, n));
    }

    @Override
    public String toString() {
        return text;
    }
}
