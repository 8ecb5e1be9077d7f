/*
 * Moves the installed mxh to a published release. It picks a target version, either the one asked
 * for or the one read from latest.json, and compares it with the running version. It then fetches
 * SHA256SUMS and the jars into a temp folder under the home, checks each hash, and files each jar
 * under versions/<version>/. Last, it repoints the active jar. The two run methods drive install,
 * then activate, in that order, and the MCP jar follows the CLI jar only when it is already
 * installed. The only shared state is the home folder on disk.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.licence.Licence;

import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** {@code mxh update} — fetch a published release, check it, and make it the active jar.
 *
 *  <p>Every download is checked against SHA256SUMS before it is moved into the home, and
 *  switching the active jar is one rename. A mxh that the installer did not put under the
 *  home is left as it is, with a note on how to update it. */
public final class Update {

  /** Where builds are published; environment and flag override it. */
  static final String DEFAULT_BASE = "https://vendor.example/mxh/releases";

  /**
   * Exactly three dot-separated digit runs: "1.2.3" passes, while "v1.2.3", "1.2" and "1.2.3-rc1"
   * fail.
   */
  private static final Pattern VERSION = Pattern.compile("^[0-9]+\\.[0-9]+\\.[0-9]+$");
  /**
   * A SHA-256 hash as 64 lowercase hex digits; install lowercases the listed hash before testing
   * it.
   */
  private static final Pattern HEX = Pattern.compile("^[0-9a-f]{64}$");

  /**
   * Resolves the settings and delegates. The base URL is taken from the --base-url flag, then
   * MXH_BASE_URL, then DEFAULT_BASE. The home is Licence.home(): MXH_HOME, then HOME or USERPROFILE plus ".mxh",
   * then user.home plus ".mxh".
   */
  public static int run(Map<String, List<String>> o, PrintStream out) {
    String env = System.getenv("MXH_BASE_URL");
    String base = Main.one(o, "base-url",
        env != null && !env.isBlank() ? env : DEFAULT_BASE);
    // The locale-independent lowercase keeps the "windows" prefix test from depending on the
    // machine's language settings.
    boolean windows = System.getProperty("os.name", "")
        .toLowerCase(java.util.Locale.ROOT).startsWith("windows");
    return run(o, out, base, Licence.home(), runningJar(), Assess.engineVersion(), windows);
  }

  /**
   * Takes every outside input as a parameter. Returns 0 when it has updated, only checked, or
   * found nothing to do, and 2 when the running jar is outside the home. Every other failure
   * throws HarnessException.
   */
  static int run(Map<String, List<String>> o, PrintStream out, String base, Path home,
                 Path running, String current, boolean windows) {
    base = base.replaceAll("/+$", "");
    if (!base.startsWith("https://") && !base.startsWith("file:")) {
      throw new HarnessException("update: --base-url must be an https:// or file: address, not " + base);
    }
    boolean check = o.containsKey("check");
    String asked = Main.one(o, "version", null);

    String target;
    if (asked != null) {
      if (!VERSION.matcher(asked).matches()) {
        throw new HarnessException("update: '" + asked + "' is not a version such as 1.2.3");
      }
      target = asked;
    } else {
      try {
        // A missing or non-text "version" becomes "", which the pattern check below then rejects.
        target = Json.MAPPER.readTree(text(base + "/latest.json")).path("version").asText("");
      } catch (java.io.IOException e) {
        throw new HarnessException("update: " + base + "/latest.json is not JSON", e);
      }
      if (!VERSION.matcher(target).matches()) {
        throw new HarnessException("update: " + base + "/latest.json names no version");
      }
    }

    int order = compare(target, current);
    // Only an update to the latest release stops here when the target is not newer. An explicit
    // --version goes on, so it can install an older release.
    if (asked == null && order <= 0) {
      out.println(order == 0
          ? "mxh " + current + " is the latest release."
          : "mxh " + current + " is newer than the latest release (" + target + "). Nothing to do.");
      return 0;
    }
    // Check mode only prints; it writes nothing to the home and always returns 0.
    if (check) {
      out.println(asked == null
          ? "mxh " + target + " is available (this is " + current + "). Run: mxh update"
          : "mxh " + target + " can be installed (this is " + current + "). Run: mxh update --version " + target);
      if (!managed(home, running)) out.println(howToUpdate(running, target));
      return 0;
    }
    if (target.equals(current)) {
      out.println("mxh " + current + " is already the version in use.");
      return 0;
    }
    if (!managed(home, running)) {
      out.println(howToUpdate(running, target));
      return 2;
    }

    // Releases live in folders named "v" plus the version, for example base +
    // "/v1.4.0/SHA256SUMS".
    String rel = base + "/v" + target;
    String sums;
    try {
      sums = text(rel + "/SHA256SUMS");
    } catch (HarnessException e) {
      // Any fetch failure of SHA256SUMS is reported as the release not being published, with the
      // cause appended.
      throw new HarnessException(
          "update: mxh " + target + " is not published at " + base + " (" + e.getMessage() + ")", e);
    }

    // Downloads go to a temp folder under the home and are checked before they are moved into place.
    Path tmp;
    try {
      Files.createDirectories(home);
      // The finally block below removes this folder whether the update succeeds or throws.
      tmp = Files.createTempDirectory(home, ".update-");
    } catch (java.io.IOException e) {
      throw new HarnessException("update: cannot write to " + home + ": " + e.getMessage(), e);
    }
    try {
      install(rel, sums, "mxh.jar", target, home, tmp, out);
      // The MCP server jar is updated too when it is installed. It is optional: if it cannot
      // be fetched or checked, the CLI update still stands and a note says so.
      boolean mcp = Files.exists(home.resolve("mxh-mcp.jar"), java.nio.file.LinkOption.NOFOLLOW_LINKS);
      boolean mcpInstalled = false;
      if (mcp) {
        try {
          install(rel, sums, "mxh-mcp.jar", target, home, tmp, out);
          mcpInstalled = true;
        } catch (HarnessException e) {
          out.println("note: the MCP server was not updated: " + e.getMessage());
        }
      }

      // Nothing is activated until both installs have finished, so a failed CLI download leaves
      // the active jars untouched. The MCP jar is switched only when its own install succeeded.
      boolean now = activate("mxh.jar", target, home, windows);
      if (mcpInstalled) activate("mxh-mcp.jar", target, home, windows);
      // The direction is worked out again for the message: target 1.3.0 with current 1.4.0 gives
      // -1, so it reads "went back from".
      String verb = compare(target, current) < 0 ? "went back from" : "updated";
      out.println(verb + " mxh " + current + " -> " + target + " (checksum verified)");
      out.println("  jar     " + home.resolve("versions").resolve(target).resolve("mxh.jar"));
      out.println("  active  " + home.resolve("mxh.jar"));
      out.println(now
          ? "Restart mxh ui, or any mxh that is running, to use " + target + "."
          : "mxh " + target + " takes over when this mxh closes: close mxh ui, then start it again.");
      out.println("Back: mxh update --version " + current);
      return 0;
    } finally {
      deleteTree(tmp);
    }
  }

  /** Download {@code name} from the release folder, check it, and put it in {@code versions/}. */
  private static void install(String rel, String sums, String name, String version,
                              Path home, Path tmp, PrintStream out) {
    // Each line is "<hash> <name>", or "<hash> *<name>" with the binary-mode marker. The first
    // line naming this file wins: "AB..EF *mxh.jar" gives "ab..ef".
    String want = null;
    for (String line : sums.split("\\R")) {
      String[] p = line.trim().split("\\s+", 2);
      if (p.length == 2 && (p[1].equals(name) || p[1].equals("*" + name))) {
        want = p[0].toLowerCase(java.util.Locale.ROOT);
        break;
      }
    }
    if (want == null || !HEX.matcher(want).matches()) {
      throw new HarnessException("SHA256SUMS for " + version + " has no checksum for " + name);
    }
    Path dest = home.resolve("versions").resolve(version).resolve(name);
    // A copy already filed under versions/ with the right hash is reused, so a rerun after a
    // partial failure downloads nothing again.
    if (Files.isRegularFile(dest) && want.equals(sha256(dest))) {
      out.println(name + " " + version + " is already downloaded and matches its checksum.");
      return;
    }
    out.println("downloading " + name + " " + version);
    Path got = tmp.resolve(name);
    // The download lands in the temp folder and reaches versions/ only after its hash matches, so
    // versions/ never receives a file that failed the check.
    download(rel + "/" + name, got);
    String hash = sha256(got);
    if (!want.equals(hash)) {
      throw new HarnessException("update: " + name + " failed its checksum check (expected "
          + want + ", got " + hash + "). Nothing was installed.");
    }
    try {
      Files.createDirectories(dest.getParent());
      // REPLACE_EXISTING overwrites a file at the destination whose hash did not match.
      Files.move(got, dest, StandardCopyOption.REPLACE_EXISTING);
    } catch (java.io.IOException e) {
      throw new HarnessException("update: cannot write " + dest + ": " + e.getMessage(), e);
    }
  }

  /** Point {@code home/<name>} at a version. Returns whether it took effect immediately;
      when Windows will not replace the active jar, the switch is arranged for later. */
  private static boolean activate(String name, String version, Path home, boolean windows) {
    Path target = home.resolve("versions").resolve(version).resolve(name);
    Path active = home.resolve(name);
    // The new jar is staged as "<name>.next" beside the active one and then renamed over it.
    Path next = home.resolve(name + ".next");
    try {
      // A leftover staging file from an earlier run is removed. A pending Windows swap script
      // exits once its .next file is gone.
      Files.deleteIfExists(next);
      if (!windows) {
        try {
          // The link target is relative, so it resolves against the home folder and still works if
          // the home is moved as a whole.
          Files.createSymbolicLink(next, Path.of("versions", version, name));
        } catch (UnsupportedOperationException | java.io.IOException noLinks) {
          // Where links cannot be made, a full copy of the version's jar is staged instead.
          Files.copy(target, next);
        }
        // One rename over the active jar, so anything opening it sees either the old jar or the
        // new one.
        Files.move(next, active, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return true;
      }
      // On Windows the jar is copied; if the active one is in use, the move is retried later.
      Files.copy(target, next, StandardCopyOption.REPLACE_EXISTING);
      try {
        Files.move(next, active, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return true;
      } catch (java.io.IOException locked) {
        startWindowsSwap(next, active);
        return false;
      }
    } catch (java.io.IOException e) {
      throw new HarnessException(
          "update: cannot switch " + active + " to " + version + ": " + e.getMessage(), e);
    }
  }

  /** Move {@code next} over {@code active} from a hidden PowerShell, retrying once a second
      (up to 900 tries) until the old jar is no longer held. */
  private static void startWindowsSwap(Path next, Path active) {
    // A PowerShell single-quoted string escapes a quote by doubling it, so "it's" becomes 'it''s'.
    String n = next.toString().replace("'", "''");
    String a = active.toString().replace("'", "''");
    // Tries at most 900 times, one second apart (about 15 minutes). It stops as soon as the move
    // succeeds, or when the .next file no longer exists.
    String ps = "$n='" + n + "';$a='" + a + "';"
        + "for($i=0;$i -lt 900;$i++){"
        + "if(-not(Test-Path -LiteralPath $n)){exit 0};"
        + "try{Move-Item -LiteralPath $n -Destination $a -Force -ErrorAction Stop;exit 0}"
        + "catch{Start-Sleep -Seconds 1}}";
    try {
      // The process is started and not waited for; its output is discarded.
      new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-WindowStyle",
          "Hidden", "-Command", ps)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD)
          .redirectError(ProcessBuilder.Redirect.DISCARD)
          .start();
    } catch (java.io.IOException e) {
      // If PowerShell cannot start, the switch does not happen, so update fails and says so.
      throw new HarnessException("update: cannot switch " + active + ": it is in use and PowerShell did not start: "
          + e.getMessage(), e);
    }
  }

  /** Is the running mxh inside the home {@code mxh update} writes to? The Docker image puts
      it at /opt/mxh/mxh.jar, outside it. */
  static boolean managed(Path home, Path running) {
    // Returns false when the running location is unknown or is not a regular file, such as a
    // classes folder, or when the home does not exist.
    if (running == null || !Files.isRegularFile(running) || !Files.isDirectory(home)) return false;
    try {
      Path h = home.toRealPath();
      // Tests two ways: a lexical prefix on absolute paths, or a prefix after resolving links on
      // both sides. Path.startsWith compares whole name elements, so /u/.mxh2/mxh.jar is not
      // inside /u/.mxh.
      return running.toAbsolutePath().normalize().startsWith(home.toAbsolutePath().normalize())
          || running.toRealPath().startsWith(h);
    } catch (java.io.IOException ignored) {
      return false;
    }
  }

  static String howToUpdate(Path running, String target) {
    String where = running == null ? "a build mxh cannot locate" : running.toString();
    // Backslashes are turned into slashes before comparing, so the fixed container path matches in
    // either separator style.
    if (running != null && running.toString().replace('\\', '/').equals("/opt/mxh/mxh.jar")) {
      return "This mxh runs in the Docker image. Update it with: docker pull vendor.example/mxh:" + target;
    }
    return String.join("\n",
        "This mxh runs from " + where + ", which the installer did not put there, so it is left as it is.",
        "Update it the way it was installed:",
        "  installer (another folder)  set MXH_HOME to that folder and run: mxh update",
        "  Docker                      docker pull vendor.example/mxh:" + target,
        "  Maven or Gradle             set the mxh version to " + target,
        "  a jar you copied            run the install line at https://vendor.example/mxh");
  }

  /** Compares the first three parts of two versions as numbers; a part that is not a number counts as 0. */
  static int compare(String a, String b) {
    // Parts are split on '.', '+' or '-', and only the first three count.
    // compare("1.10.0","1.9.2") gives 1 because 10 > 9, and compare("1.2.3-rc1","1.2.3") gives 0.
    String[] x = a.split("[.+-]");
    String[] y = b.split("[.+-]");
    for (int i = 0; i < 3; i++) {
      int p = i < x.length ? num(x[i]) : 0;
      int q = i < y.length ? num(y[i]) : 0;
      if (p != q) return p < q ? -1 : 1;
    }
    return 0;
  }

  private static int num(String s) {
    // A part that overflows int also counts as 0.
    try { return Integer.parseInt(s); } catch (NumberFormatException e) { return 0; }
  }

  /** The jar this process is running from, or null when it cannot be found. */
  private static Path runningJar() {
    try {
      // A missing code source gives null, and so does a location that does not convert to a file
      // path, since the exception is caught.
      var src = Update.class.getProtectionDomain().getCodeSource();
      return src == null ? null : Path.of(src.getLocation().toURI());
    } catch (Exception e) {
      return null;
    }
  }

  /** Reads an https:// or file: address as UTF-8 text. */
  private static String text(String url) {
    return new String(bytes(url), StandardCharsets.UTF_8);
  }

  private static byte[] bytes(String url) {
    if (url.startsWith("file:")) {
      try {
        return Files.readAllBytes(Path.of(URI.create(url)));
      } catch (Exception e) {
        throw new HarnessException("cannot read " + url + ": " + e.getMessage(), e);
      }
    }
    try {
      HttpResponse<byte[]> r = client().send(request(url), HttpResponse.BodyHandlers.ofByteArray());
      // The client follows redirects, so this is the status of the final response. Anything other
      // than 200 is an error.
      if (r.statusCode() != 200) throw new HarnessException(url + " answered " + r.statusCode());
      return r.body();
    } catch (HarnessException e) {
      // Rethrown as it is, so the status message is not wrapped a second time.
      throw e;
    } catch (Exception e) {
      throw new HarnessException("cannot reach " + url + ": " + e.getMessage(), e);
    }
  }

  private static void download(String url, Path to) {
    if (url.startsWith("file:")) {
      try {
        Files.copy(Path.of(URI.create(url)), to, StandardCopyOption.REPLACE_EXISTING);
        return;
      } catch (Exception e) {
        throw new HarnessException("cannot read " + url + ": " + e.getMessage(), e);
      }
    }
    try {
      // The body is streamed straight to the file. A non-200 response may leave a partial file,
      // which the caller's temp folder cleanup removes.
      HttpResponse<Path> r = client().send(request(url),
          HttpResponse.BodyHandlers.ofFile(to));
      if (r.statusCode() != 200) {
        throw new HarnessException("could not download " + url + " (" + r.statusCode() + ")");
      }
    } catch (HarnessException e) {
      throw e;
    } catch (Exception e) {
      throw new HarnessException("could not download " + url + ": " + e.getMessage(), e);
    }
  }

  private static HttpRequest request(String url) {
    // The five-minute timeout covers the whole exchange, on top of the client's 20-second connect
    // timeout.
    return HttpRequest.newBuilder(URI.create(url))
        .timeout(Duration.ofMinutes(5))
        .header("User-Agent", "mxh/" + Assess.engineVersion() + " (update)")
        .GET().build();
  }

  /** Uses HTTPS_PROXY (or https_proxy) when the JVM has no https.proxyHost set;
      otherwise the default proxy selector. */
  private static HttpClient client() {
    var b = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(20));
    // The uppercase variable is used when it is set, otherwise the lowercase one.
    String env = System.getenv("HTTPS_PROXY") != null
        ? System.getenv("HTTPS_PROXY") : System.getenv("https_proxy");
    if (System.getProperty("https.proxyHost") == null && env != null && !env.isBlank()) {
      try {
        var p = java.net.URI.create(env.contains("://") ? env : "http://" + env);
        if (p.getHost() != null) {
          b.proxy(java.net.ProxySelector.of(
              new java.net.InetSocketAddress(p.getHost(), p.getPort() > 0 ? p.getPort() : 80)));
        }
      } catch (IllegalArgumentException malformed) {
        // A malformed proxy address is ignored.
      }
    } else {
      // Reached when https.proxyHost is set or no proxy variable is present; the default selector
      // honours the JVM proxy properties.
      b.proxy(java.net.ProxySelector.getDefault());
    }
    return b.build();
  }

  private static String sha256(Path p) {
    try (var in = Files.newInputStream(p)) {
      var d = java.security.MessageDigest.getInstance("SHA-256");
      // Reads in 64 KiB chunks; the lowercase hex from HexFormat.of() is the form HEX and the
      // SHA256SUMS comparison expect.
      byte[] buf = new byte[1 << 16];
      for (int n; (n = in.read(buf)) > 0; ) d.update(buf, 0, n);
      return java.util.HexFormat.of().formatHex(d.digest());
    } catch (Exception e) {
      throw new HarnessException("cannot read " + p + ": " + e.getMessage(), e);
    }
  }

  private static void deleteTree(Path dir) {
    try (var w = Files.walk(dir)) {
      // In reverse order, deeper paths come before their parent folders, so each folder is empty
      // when it is deleted.
      w.sorted(java.util.Comparator.reverseOrder()).forEach(p -> {
        try { Files.deleteIfExists(p); } catch (java.io.IOException ignored) { }
      });
    } catch (java.io.IOException ignored) {
      // A leftover temp folder is not a reason to fail an update.
    }
  }

  private Update() { }
}
