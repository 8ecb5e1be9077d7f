/*
 * Checks that licence keys and pack manifests count as valid only with the publisher's Ed25519
 * signature. Every signature here is made with a key pair generated for the test run, so a
 * well-formed signature over the right bytes must still fail. Licence.current returns a State with
 * ok() and a one-line message: a null or blank key is fine, because the packs are free to use,
 * while a key that won't decode or lacks an expiry reads as malformed. Packs.read parses a
 * manifest, and signatureValid rejects each signature tried, the foreign one included.
 */
package au.com.tellara.mxh.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LicenceTest {

    /** A key pair made here, which is not the publisher's. */
    private static final KeyPair OTHER = other();

    @Test
    void keysStateWhatTheyAre() throws Exception {
        // Null and whitespace-only both mean no key is installed.
        for (String none : new String[] {null, "  \n"}) {
            Licence.State s = Licence.current(none);
            assertTrue(s.ok());
            assertEquals("the packs are free to use; no key is installed", s.line());
        }
        // This statement has organisation, id and signature but no expiry, and counts as
        // malformed.
        String noExpiry = b64("{\"organisation\":\"Org\",\"id\":\"1\",\"signature\":\"AA==\"}");
        // Four malformed forms: not base64, base64 of non-JSON, a JSON array, and the missing
        // expiry; each line names both "malformed" and "does not verify".
        for (String malformed : new String[] {"not a key", b64("not json"), b64("[1]"), noExpiry}) {
            Licence.State s = Licence.current(malformed);
            assertFalse(s.ok(), malformed);
            assertTrue(s.line().contains("malformed") && s.line().contains("does not verify"), s.line());
        }
        ObjectNode statement = Json.MAPPER.createObjectNode()
                .put("organisation", "Org").put("id", "1").put("expiry", "2999-12-31");
        // The signature covers the canonical bytes of the statement before the signature field is
        // added, so only the signer is wrong and the message says so.
        statement.put("signature", sign(Json.canonical(statement)));
        Licence.State s = Licence.current(b64(statement.toString()));
        assertFalse(s.ok());
        assertEquals("the licence key does not verify: it is not signed by the publisher", s.line());
    }

    @Test
    void onlyThePublishersSignatureOverTheManifestIsValid() throws Exception {
        Packs.Manifest m = Packs.read(Json.MAPPER.readTree(
                "{\"pack\":\"p\",\"packVersion\":\"1\",\"files\":{\"a.json\":\"00\"}}"));
        assertEquals(Map.of("a.json", "00"), m.files());
        assertEquals(null, m.signature());
        String other = sign(Json.canonical(Json.MAPPER.readTree(
                "{\"pack\":\"p\",\"packVersion\":\"1\",\"files\":{\"a.json\":\"00\"}}")));
        // Five refusals: none, empty, not base64, a short value that does decode, and a proper
        // signature by another key over the same manifest.
        for (String sig : new String[] {null, "", "not base64!", "AAAA", other}) {
            assertFalse(Packs.signatureValid(new Packs.Manifest("p", "1", m.files(), sig)), String.valueOf(sig));
        }
    }

    private static String sign(byte[] data) throws Exception {
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(OTHER.getPrivate());
        s.update(data);
        return Base64.getEncoder().encodeToString(s.sign());
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static KeyPair other() {
        try {
            // The checked exception is wrapped so that the static field can be set from this
            // method.
            return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
