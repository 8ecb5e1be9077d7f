package au.com.tellara.mxh.licence;

import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/** The manifests of the metadata packs and their publisher's signature. */
public final class Packs {

    /** The publisher's Ed25519 public key (X.509, base64). Its private half is kept nowhere. */
    private static final String PUBLISHER_KEY = "MCowBQYDK2VwAyEAShi3eZYZ0a4TaALtbGBwa7hUncYZBwkpvx0yFE5r9DE=";

    private Packs() {}

    /** A pack.json: the pack, its version, the sha256 of each of its files, and its signature or null. */
    public record Manifest(String pack, String packVersion, Map<String, String> files, String signature) {}

    /** A pack.json tree as a manifest; fields it lacks read as null, files as empty. */
    public static Manifest read(JsonNode pack) {
        Map<String, String> files = new LinkedHashMap<>();
        pack.path("files").fields().forEachRemaining(e -> files.put(e.getKey(), e.getValue().asText()));
        return new Manifest(text(pack, "pack"), text(pack, "packVersion"), files, text(pack, "signature"));
    }

    /** Whether the manifest carries the publisher's signature over its canonical form without the signature:
        pack, packVersion and files. */
    public static boolean signatureValid(Manifest manifest) {
        ObjectNode unsigned = Json.MAPPER.createObjectNode();
        unsigned.put("pack", manifest.pack());
        unsigned.put("packVersion", manifest.packVersion());
        ObjectNode files = unsigned.putObject("files");
        manifest.files().forEach(files::put);
        return verifies(Json.canonical(unsigned), manifest.signature());
    }

    /** Whether {@code signature} (base64) is the publisher's Ed25519 signature of {@code data}; false for
        no signature or one that is not base64. */
    static boolean verifies(byte[] data, String signature) {
        if (signature == null) return false;
        try {
            PublicKey key = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLISHER_KEY)));
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(key);
            s.update(data);
            return s.verify(Base64.getDecoder().decode(signature));
        } catch (IllegalArgumentException | java.security.SignatureException e) {
            return false;
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(JsonNode node, String field) {
        return node.hasNonNull(field) ? node.get(field).asText() : null;
    }
}
