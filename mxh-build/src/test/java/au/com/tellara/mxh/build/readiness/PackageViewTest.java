/*
 * Builds a small customer package on disk, namely a source tree with a script and a Java file, a
 * jar, a launch-point export and a configuration folder, and checks that PackageView.read indexes
 * each of them. Scripts are keyed by file name without extension. Java classes are keyed by fully
 * qualified name, with "source" or "jar" and the path as their origin. Rows from launch points and
 * tables come back with lower-cased keys.
 */
package au.com.tellara.mxh.build.readiness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackageViewTest {

    @Test
    void readsEachSurface(@TempDir Path pkg) throws Exception {
        Path code = Files.createDirectories(pkg.resolve("code/com/x"));
        Files.writeString(code.resolve("WORKORDER.SAVE.py"), "mbo.setValue('X', 1)");
        // The class name comes from the package declaration, even after a leading comment.
        Files.writeString(code.resolve("Hook.java"), "/* c */\npackage com.x;\nclass Hook {}\n");
        Path jar = pkg.resolve("custom.jar");
        try (OutputStream f = Files.newOutputStream(jar); JarOutputStream j = new JarOutputStream(f)) {
            // Bean$1 is an inner class and MANIFEST.MF is no class, so only com.y.Bean comes from
            // the jar, making two classes in all.
            for (String n : List.of("com/y/Bean.class", "com/y/Bean$1.class", "META-INF/MANIFEST.MF")) {
                j.putNextEntry(new ZipEntry(n));
                j.closeEntry();
            }
        }
        Path lp = Files.writeString(pkg.resolve("lp.json"), "{\"data\": [{\"AUTOSCRIPT\": \"CHECKWO\"}]}");
        Path conf = Files.createDirectories(pkg.resolve("conf"));
        Files.writeString(conf.resolve("MAXVARS.json"), "[{\"VARNAME\": \"MAXUPG\", \"VARVALUE\": \"V7613\"}]");
        Files.writeString(conf.resolve("products.json"), "{\"products\": {}}");

        // The dictionary folder is never created and two arguments are null, yet read still
        // succeeds.
        PackageView v = PackageView.read(conf, List.of(pkg.resolve("code")), null, lp, pkg.resolve("dd"),
                List.of(jar), null);
        assertEquals("mbo.setValue('X', 1)", v.scripts().get("WORKORDER.SAVE").source());
        assertEquals("source " + code.resolve("Hook.java"), v.javaClasses().get("com.x.Hook"));
        assertEquals("jar " + jar, v.javaClasses().get("com.y.Bean"));
        assertEquals(2, v.javaClasses().size());
        // Keys are lower-cased: AUTOSCRIPT becomes autoscript, and in the table below VARVALUE
        // becomes varvalue.
        assertEquals("CHECKWO", v.launchPoints().get(0).get("autoscript"));
        assertEquals("V7613", v.table("maxvars").get(0).get("varvalue"));
        assertTrue(v.products().has("products"));
        // read() lists five sources in the order read, the last being the dictionary path even
        // though that folder is absent.
        assertEquals(5, v.read().size());
        assertTrue(v.read().get(4).startsWith("dictionary "));
    }
}
