package au.com.tellara.mxh.licence;

import java.util.Map;

/** The manifests of the metadata packs and their publisher's signature. */
public final class Packs {

    private Packs() {}

    /** A pack.json: the pack, its version, the sha256 of each of its files, and its signature or null. */
    public record Manifest(String pack, String packVersion, Map<String, String> files, String signature) {}

    public static boolean signatureValid(Manifest manifest) {
        throw new UnsupportedOperationException("issue 3: Packs.signatureValid");
    }
}
