/*
 * Checks that MaxVersion orders levels numerically part by part, treats trailing zero parts as
 * equal with matching hashes, and refuses any text that is not a dotted run of digits.
 */
package au.com.tellara.mxh.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MaxVersionTest {

    @Test
    void ordersPartByPartAsNumbers() {
        // Each level must come strictly before the next; 8.2 before 8.11 shows parts compare as
        // numbers, not text.
        String[] ordered = {"7.6.1.1", "7.6.1.3", "8.0", "8.2", "8.11", "9.1", "9.1.2", "9.1.12", "9.2"};
        for (int i = 0; i + 1 < ordered.length; i++) {
            assertTrue(MaxVersion.parse(ordered[i]).compareTo(MaxVersion.parse(ordered[i + 1])) < 0,
                    ordered[i] + " before " + ordered[i + 1]);
        }
        assertEquals(0, MaxVersion.parse("9.1").compareTo(MaxVersion.parse("9.1.0")));
        assertEquals(MaxVersion.parse("9.1"), MaxVersion.parse("9.1.0.0"));
        // hashCode drops trailing zeros, so levels that are equal also hash alike.
        assertEquals(MaxVersion.parse("9.1").hashCode(), MaxVersion.parse("9.1.0").hashCode());
        assertTrue(MaxVersion.parse("7.6.1.3").before("8.0"));
        assertFalse(MaxVersion.parse("8.0").before("8.0"));
        assertFalse(MaxVersion.parse("9.2").before("8.0"));
    }

    @Test
    void refusesWhatIsNotADottedLevel() {
        // "9" fails since the pattern needs a dot; "99999999999.1" matches but overflows int, so
        // NumberFormatException is rethrown as IllegalArgumentException.
        for (String bad : new String[]{"abc", "9", "", " ", "9.", "9.1.", ".9.1", "9..1", "9.x", "-9.1", "v9.1",
                "99999999999.1"}) {
            assertThrows(IllegalArgumentException.class, () -> MaxVersion.parse(bad), bad);
        }
        assertThrows(IllegalArgumentException.class, () -> MaxVersion.parse(null));
        // before parses its argument, so a bad level there throws too.
        assertThrows(IllegalArgumentException.class, () -> MaxVersion.parse("9.1").before("later"));
    }
}
