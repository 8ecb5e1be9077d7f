package au.com.tellara.mxh.licence;

import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Locale;

/** The licence key, if any, and what it says.
 *
 *  <p>A key is the base64 of a JSON statement (organisation, id, expiry as an ISO date) with a
 *  {@code signature}: the publisher's Ed25519 signature, base64, over the statement's canonical
 *  form without it. */
public final class Licence {

    private Licence() {}

    /** Whether the licence is in order, and the line that says so. */
    public record State(boolean ok, String line) {}

    /** MXH_HOME, else .mxh under HOME (USERPROFILE on Windows), else under user.home: the rule update uses. */
    public static Path home() {
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
        String mxhHome = System.getenv("MXH_HOME");
        String user = System.getenv(windows ? "USERPROFILE" : "HOME");
        return mxhHome != null && !mxhHome.isBlank() ? Path.of(mxhHome)
                : Path.of(user != null && !user.isBlank() ? user : System.getProperty("user.home"), ".mxh");
    }

    /** The key in MXH_LICENCE_KEY, else in home()/licence, and what it says. */
    public static State current() {
        String key = System.getenv("MXH_LICENCE_KEY");
        if (key == null || key.isBlank()) {
            Path file = home().resolve("licence");
            try {
                key = Files.isRegularFile(file) ? Files.readString(file) : null;
            } catch (Exception e) {
                return new State(false, "the licence key in " + file + " cannot be read: " + e.getMessage());
            }
        }
        return current(key);
    }

    /** What the key text says; null or blank is no key. */
    static State current(String key) {
        if (key == null || key.isBlank()) {
            return new State(true, "the packs are free to use; no key is installed");
        }
        ObjectNode unsigned;
        LocalDate expiry;
        try {
            unsigned = (ObjectNode) Json.MAPPER.readTree(Base64.getDecoder().decode(key.trim()));
            expiry = LocalDate.parse(unsigned.path("expiry").asText());
        } catch (Exception e) {
            unsigned = null;
            expiry = null;
        }
        if (unsigned == null || !unsigned.path("organisation").isTextual() || !unsigned.path("id").isTextual()
                || !unsigned.path("signature").isTextual()) {
            return new State(false, "the licence key is malformed (not a signed statement of organisation, id and "
                    + "expiry), so it does not verify");
        }
        String signature = unsigned.remove("signature").asText();
        if (!Packs.verifies(Json.canonical(unsigned), signature)) {
            return new State(false, "the licence key does not verify: it is not signed by the publisher");
        }
        String org = unsigned.get("organisation").asText();
        String id = unsigned.get("id").asText();
        if (expiry.isBefore(LocalDate.now())) {
            return new State(false, "the licence key for " + org + " (" + id + ") expired on " + expiry);
        }
        return new State(true, "licensed to " + org + " (" + id + ") until " + expiry);
    }
}
