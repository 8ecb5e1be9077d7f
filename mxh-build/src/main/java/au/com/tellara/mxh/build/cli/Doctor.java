/*
 * Runs a fixed series of start-up checks and prints one aligned line per check. The checks cover
 * the Java runtime, jar location, engine version, metadata pack integrity and signatures, licence,
 * PDF browser and console encoding. Only the Java and pack checks can FAIL; licence, browser and
 * console problems are only NOTEs. A single FAIL turns the closing line into "not ready" and the
 * exit code into 1.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.report.Pdf;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.licence.Licence;
import au.com.tellara.mxh.licence.Packs;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * mxh doctor: a pre-flight self-check of the running jar, its metadata packs, licence, PDF browser
 * and console encoding.
 */
public final class Doctor {

  private Doctor() {}

  /**
   * Only FAIL affects readiness or the exit code; NOTE is advice.
   */
  enum Level {
    OK,
    NOTE,
    FAIL
  }

  record Check(Level level, String name, String detail) {}

  /** The version line: engine version plus the metadata pack version in the jar. */
  public static String versionLine() {
    // The pack part reflects only the 9.2 pack bundled on the class path, not every installed
    // version.
    return "mxh " + Assess.engineVersion() + " (metadata packs " + packVersion() + ")";
  }

  /** The 9.2 metadata pack's version, read from its pack.json in the jar. */
  static String packVersion() {
    JsonPack p = JsonPack.read();
    return p == null ? "none found" : p.version();
  }

  public static int run(Map<String, List<String>> o, PrintStream out) {
    List<Check> checks = checks(o);
    out.println(versionLine());
    for (Check c : checks) {
      // Every tag is four characters wide and names are padded to nine, so the detail text lines
      // up in one column.
      String tag =
          switch (c.level()) {
            case OK -> "ok  ";
            case NOTE -> "note";
            case FAIL -> "FAIL";
          };
      out.println("  " + tag + "  " + String.format("%-9s", c.name()) + c.detail());
    }
    boolean ready = checks.stream().noneMatch(c -> c.level() == Level.FAIL);
    out.println(
        ready
            ? "ready: mxh assess --from <your package> --output <folder>"
            : "not ready: fix the FAIL line(s) above, then run mxh doctor again");
    return ready ? 0 : 1;
  }

  static List<Check> checks(Map<String, List<String>> o) {
    List<Check> c = new ArrayList<>();
    // feature() is the major release number, e.g. 21 for any 21.x runtime.
    int feature = Runtime.version().feature();
    c.add(
        feature >= 17
            ? new Check(Level.OK, "java", Runtime.version() + " (" + System.getProperty("java.home") + ")")
            : new Check(Level.FAIL, "java", Runtime.version() + ": mxh needs Java 17 or newer first on PATH"));

    c.add(new Check(Level.OK, "jar", jarLocation()));
    c.add(
        new Check(
            Level.OK, "version",
            "mxh " + Assess.engineVersion()
                + ". To see whether a newer one is out: mxh update --check"));

    Path root = LicenceCli.readRoot(o);
    List<String> versions = LicenceCli.readVersions(root, o);
    if (versions.isEmpty()) {
      c.add(
          new Check(
              Level.FAIL, "packs",
              "no metadata packs found in this build. Use the released mxh.jar, or set MXH_JAR to it"));
    } else {
      List<String> bad = new ArrayList<>();
      for (String v : versions) {
        Packs.Manifest m = LicenceCli.manifest(root, v);
        // A version with no manifest is skipped: it is neither counted as bad nor reported.
        if (m == null) {
          continue;
        }
        if (!LicenceCli.integrity(root, v).isEmpty()) {
          bad.add(v + " integrity");
        }
        // The signature is checked only when one is present, so an unsigned pack passes this
        // check.
        if (m.signature() != null && !Packs.signatureValid(m)) {
          bad.add(v + " signature");
        }
      }
      c.add(
          bad.isEmpty()
              ? new Check(
                  Level.OK, "packs", String.join(", ", versions) + ": integrity ok, signatures valid")
              : new Check(
                  Level.FAIL, "packs",
                  "failed: " + String.join(", ", bad)
                      + ". Reinstall mxh.jar; a pack that fails is not evidence"));
    }

    Licence.State s = Licence.current();
    c.add(
        s.ok()
            ? new Check(Level.OK, "licence", s.line())
            : new Check(
                Level.NOTE, "licence",
                s.line() + ". Renew the key, or remove "
                    + Licence.home().resolve("licence") + " and unset MXH_LICENCE_KEY"));

    Optional<String> browser = Pdf.find();
    c.add(
        browser.isPresent()
            ? new Check(Level.OK, "pdf", browser.get() + " (used by --pdf)")
            : new Check(
                Level.NOTE, "pdf",
                "no Chrome, Chromium or Edge found. Reports are written as HTML; for --pdf install one "
                    + "or set MXH_BROWSER"));

    Charset cs = Charset.defaultCharset();
    // Only Windows is checked. The stdout.encoding property is preferred, with the default charset
    // name as fallback; other systems always report OK.
    boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    c.add(
        windows && !"UTF-8".equalsIgnoreCase(System.getProperty("stdout.encoding", cs.name()))
            ? new Check(
                Level.NOTE, "console",
                "not UTF-8. Run chcp 65001 first so CSV exports and findings print correctly")
            : new Check(Level.OK, "console", cs.name()));
    return c;
  }

  /** Where the running jar was loaded from. */
  private static String jarLocation() {
    // Any failure, such as a location that is not a file URI, gives "unknown" rather than failing
    // the whole check.
    try {
      CodeSource src =
          Doctor.class.getProtectionDomain().getCodeSource();
      return src == null ? "unknown" : Path.of(src.getLocation().toURI()).toString();
    } catch (Exception e) {
      return "unknown";
    }
  }

  private record JsonPack(String version) {

    /**
     * Uses the context class loader. A missing resource or unreadable JSON gives null, which
     * packVersion shows as "none found"; a missing packVersion field reads as "unknown".
     */
    static JsonPack read() {
      try (InputStream in =
          Thread.currentThread()
              .getContextClassLoader()
              .getResourceAsStream("mxh/metadata/9.2/pack.json")) {
        if (in == null) {
          return null;
        }
        return new JsonPack(
            Json.MAPPER
                .readTree(in)
                .path("packVersion")
                .asText("unknown"));
      } catch (Exception e) {
        return null;
      }
    }
  }
}
