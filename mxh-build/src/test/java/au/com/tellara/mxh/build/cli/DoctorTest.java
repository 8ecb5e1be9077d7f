package au.com.tellara.mxh.build.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DoctorTest {

    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

    private int doctor(Map<String, List<String>> o) {
        buf.reset();
        return Doctor.run(o, new PrintStream(buf, true, StandardCharsets.UTF_8));
    }

    @Test
    void theJarsPacksAreWholeAndDoctorIsReady() {
        assertEquals(0, doctor(Map.of()), buf.toString());
        String out = buf.toString();
        assertTrue(out.contains("ok    packs    7.6.1.3, 9.2: integrity ok"), out);
        assertTrue(out.contains("\nready: "), out);
    }

    @Test
    void aPackFolderFailsOnAnEditedOrMissingFileAndOnABadSignature(@TempDir Path dir) throws Exception {
        // Copying both releases gives a folder that starts out whole, and it has to pass before
        // any damage is done.
        for (String release : List.of("7.6.1.3", "9.2")) copyPack(release, dir);
        Map<String, List<String>> o = Map.of("dir", List.of(dir.toString()));
        assertEquals(List.of("7.6.1.3", "9.2"), LicenceCli.readVersions(dir, o));
        assertEquals(0, doctor(o), buf.toString());

        // Appending one space changes the bytes of SR.json and so its sha256, and deleting
        // index.json removes a file the manifest lists; integrity names both.
        Files.writeString(dir.resolve("9.2/SR.json"), " ", java.nio.file.StandardOpenOption.APPEND);
        Files.delete(dir.resolve("9.2/index.json"));
        // Sorted because the order in which integrity returns names is not asserted.
        assertEquals(List.of("SR.json", "index.json"), LicenceCli.integrity(dir, "9.2").stream().sorted().toList());
        assertEquals(1, doctor(o));
        assertTrue(buf.toString().contains("FAIL  packs    failed: 9.2 integrity."), buf.toString());
        assertTrue(buf.toString().contains("\nnot ready: "), buf.toString());

        Path pack = dir.resolve("7.6.1.3/pack.json");
        // Only the signature changes; pack, packVersion and files stay as they were, so the
        // canonical form is unchanged and just the signature check fails.
        ObjectNode signed = (ObjectNode) Json.MAPPER.readTree(pack.toFile());
        signed.put("signature", "bm90IGEgc2lnbmF0dXJl");
        Files.write(pack, Json.canonical(signed));
        assertEquals(1, doctor(o));
        assertTrue(buf.toString().contains("failed: 7.6.1.3 signature, 9.2 integrity."), buf.toString());
    }

    /** The release's pack from the class path, as a folder under dir. */
    private static void copyPack(String release, Path dir) throws Exception {
        Path to = Files.createDirectories(dir.resolve(release));
        Files.write(to.resolve("pack.json"), bytes(release, "pack.json"));
        // The files to copy are the keys of the release's manifest, read here with no folder
        // given.
        for (String name : LicenceCli.manifest(null, release).files().keySet()) {
            Files.write(to.resolve(name), bytes(release, name));
        }
    }

    private static byte[] bytes(String release, String name) throws Exception {
        try (InputStream in = DoctorTest.class.getClassLoader()
                .getResourceAsStream("mxh/metadata/" + release + "/" + name)) {
            return in.readAllBytes();
        }
    }
}
