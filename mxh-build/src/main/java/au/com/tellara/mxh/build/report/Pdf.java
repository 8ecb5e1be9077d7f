/*
 * Turns written HTML pages into PDFs by running an external headless browser once per page with
 * its print-to-PDF switch. The browser comes either from the MXH_BROWSER variable or from the
 * first entry in a fixed candidate list whose --version probe succeeds. find reports a missing
 * browser as empty, while browser() throws. render checks the chosen binary once, then prints each
 * .html page to a same-named .pdf beside it, each run in a throwaway profile directory. Every
 * browser process runs under a timeout and is killed with its descendants when it overruns.
 * Failures surface as HarnessException, carrying the browser's captured output where there is any.
 */
package au.com.tellara.mxh.build.report;

import au.com.tellara.mxh.kernel.HarnessException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Renders the assessment pages to PDF by printing them with a system browser (headless Chrome,
 * Chromium or Edge), so mxh carries no PDF engine of its own.
 */
public final class Pdf {

    /** The environment variable naming the browser {@code --pdf} renders with. */
    public static final String ENV = "MXH_BROWSER";

    /** Browser names and install paths tried, in order, when {@link #ENV} is not set. */
    private static final List<String> CANDIDATES = candidates();

    /** Longest a single render may run before the browser is stopped and the run fails. */
    static final long RENDER_SECONDS = 120;

    /**
     * When probed, bare names are looked up on the PATH. The macOS bundle paths come next, then
     * Windows locations, and this order decides which installed browser is used.
     */
    private static List<String> candidates() {
        List<String> list = new ArrayList<>(List.of(
                "chrome-headless-shell",
                "google-chrome", "google-chrome-stable", "chromium", "chromium-browser",
                "microsoft-edge", "microsoft-edge-stable",
                "chrome.exe", "msedge.exe",
                "/Applications/Google Chrome.app/Contents/MacOS/Google Chrome",
                "/Applications/Chromium.app/Contents/MacOS/Chromium",
                "/Applications/Microsoft Edge.app/Contents/MacOS/Microsoft Edge"));
        // Windows installs under the roots the environment names, then the conventional fixed paths.
        for (String env : List.of("ProgramFiles", "ProgramFiles(x86)", "LocalAppData")) {
            // An unset or blank variable adds nothing; each set root contributes three paths,
            // which are tried before the fixed C: paths below.
            String root = System.getenv(env);
            if (root != null && !root.isBlank()) {
                list.add(root + "\\Google\\Chrome\\Application\\chrome.exe");
                list.add(root + "\\Microsoft\\Edge\\Application\\msedge.exe");
                list.add(root + "\\Chromium\\Application\\chrome.exe");
            }
        }
        list.add("C:\\Program Files\\Google\\Chrome\\Application\\chrome.exe");
        list.add("C:\\Program Files (x86)\\Google\\Chrome\\Application\\chrome.exe");
        list.add("C:\\Program Files\\Microsoft\\Edge\\Application\\msedge.exe");
        list.add("C:\\Program Files (x86)\\Microsoft\\Edge\\Application\\msedge.exe");
        // Built once when the class loads, so later environment changes are not seen; the returned
        // list is unmodifiable.
        return List.copyOf(list);
    }

    private Pdf() { }

    /**
     * Render every page that was written, to a PDF beside it.
     *
     * @param pages the {@code .html} pages the run wrote
     * @return the {@code .pdf} files written, in order
     * @throws HarnessException when no browser can be found
     */
    public static List<Path> render(List<Path> pages) {
        // Chooses the browser before any page is touched, and throws if none runs.
        return render(pages, browser());
    }

    /** {@link #render(List)} with the browser named. */
    public static List<Path> render(List<Path> pages, String browser) {
        // The named browser is probed here even when browser() has just probed it, so a
        // caller-supplied name is checked as well.
        if (!runnable(browser)) {
            throw new HarnessException("pdf: " + browser + " will not run. Set " + ENV
                    + " to a Chrome, Chromium or Edge binary, or leave it unset and let mxh look for one.");
        }
        List<Path> out = new ArrayList<>();
        for (Path page : pages) {
            // Entries not ending in .html are skipped, so the result can be shorter than pages. A
            // failed render throws, and PDFs written before it remain on disk.
            if (!page.getFileName().toString().endsWith(".html")) {
                continue;
            }
            out.add(render(browser, page));
        }
        return out;
    }

    private static Path render(String browser, Path page) {
        return render(browser, page, RENDER_SECONDS);
    }

    /** {@link #render(String, Path)} with the timeout named. */
    static Path render(String browser, Path page, long timeoutSeconds) {
        // The anchored pattern swaps only a trailing .html, so report.html becomes report.pdf in
        // the same directory.
        Path pdf = page.resolveSibling(page.getFileName().toString().replaceFirst("\\.html$", ".pdf"));
        // A fresh browser profile for every render, removed afterwards.
        Path profile;
        try {
            profile = Files.createTempDirectory("mxh-pdf");
        } catch (Exception e) {
            throw new HarnessException("pdf: cannot create a temporary profile", e);
        }
        // Both the output and the page are passed as absolute paths, so the result does not depend
        // on the browser's working directory.
        List<String> cmd = List.of(
                browser,
                "--headless",
                "--no-sandbox",
                "--disable-gpu",
                // Leave out the browser's own URL and date header and footer.
                "--no-pdf-header-footer",
                "--user-data-dir=" + profile,
                "--print-to-pdf=" + pdf.toAbsolutePath(),
                // The page is opened as a file URL with the #print fragment.
                page.toAbsolutePath().toUri() + "#print");
        // log stays null if creating the temporary file fails, which is why the cleanup below
        // checks it.
        Path log = null;
        try {
            // The browser's output goes to a temporary log, shown only when a render fails.
            log = Files.createTempFile("mxh-pdf", ".log");
            Process p = new ProcessBuilder(cmd)
                    .redirectErrorStream(true)
                    .redirectOutput(log.toFile())
                    .start();
            // A browser can hang, or exit having printed nothing; both are checked.
            if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                // On timeout the whole process tree is stopped before throwing, so no browser is
                // left running after the run fails.
                stop(p);
                throw new HarnessException("pdf: " + browser + " did not finish rendering "
                        + page + " within " + timeoutSeconds + " seconds, so it was stopped. Set "
                        + ENV + " to another Chrome, Chromium, Edge or chrome-headless-shell binary, or leave "
                        + "--pdf off: the same pages are written as HTML.");
            }
            // The log is read before the checks because finally deletes it. A non-zero exit, a
            // missing file or an empty file each count as failure.
            String output = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
            if (p.exitValue() != 0 || !Files.isRegularFile(pdf) || Files.size(pdf) == 0) {
                throw new HarnessException("pdf: " + browser + " failed to render "
                        + page + "\n" + output);
            }
            return pdf;
        } catch (HarnessException e) {
            // Rethrown unchanged, so the timeout and failure messages above are not wrapped by the
            // generic catch below.
            throw e;
        } catch (Exception e) {
            throw new HarnessException("pdf: rendering " + page + " with " + browser
                    + ": " + e.getMessage(), e);
        } finally {
            // Runs on success and on failure; deleteTree and the log delete swallow their own
            // errors, so cleanup never replaces the exception being thrown.
            deleteTree(profile);
            if (log != null) {
                try {
                    Files.deleteIfExists(log);
                } catch (Exception ignored) { }
            }
        }
    }

    /** Stop the browser and everything it started, rather than the parent alone. */
    private static void stop(Process p) {
        // Descendants are killed first, while the parent still holds them; killing only the parent
        // could leave its children running.
        p.descendants().forEach(ProcessHandle::destroyForcibly);
        p.destroyForcibly();
    }

    /** The browser {@code --pdf} will render with, if there is one. */
    public static Optional<String> find() {
        // A set but unrunnable variable yields empty, with no fallback to the candidates.
        String declared = System.getenv(ENV);
        if (declared != null && !declared.isBlank()) {
            return runnable(declared) ? Optional.of(declared) : Optional.empty();
        }
        for (String candidate : CANDIDATES) {
            if (runnable(candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    private static String browser() {
        // A set variable is final: if it does not run, an error is thrown and the candidates are
        // never tried.
        String declared = System.getenv(ENV);
        if (declared != null && !declared.isBlank()) {
            if (!runnable(declared)) {
                throw new HarnessException(ENV + " is set to " + declared + ", which will not run."
                        + " Point it at a Chrome, Chromium or Edge binary.");
            }
            return declared;
        }
        for (String candidate : CANDIDATES) {
            if (runnable(candidate)) {
                return candidate;
            }
        }
        throw new HarnessException(
                "pdf: no browser found to render with. mxh prints the report pages with a headless "
                        + "Chrome, Chromium or Edge rather than bundling a PDF engine, so install one of "
                        + "those and re-run, or set " + ENV + " to its path. Without --pdf the same pages "
                        + "are written as HTML and print from any browser.");
    }

    /** Whether {@code binary --version} starts and exits zero within 20 seconds. */
    private static boolean runnable(String binary) {
        // Any failure to start, such as a name not on the PATH, counts as not runnable; a probe
        // that outruns 20 seconds is stopped along with its descendants.
        try {
            // The output is not needed; it is discarded rather than left in an unread pipe.
            Process p = new ProcessBuilder(binary, "--version")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            if (p.waitFor(20, TimeUnit.SECONDS)) {
                return p.exitValue() == 0;
            }
            stop(p);
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private static void deleteTree(Path dir) {
        // Reverse order puts each directory's contents before the directory itself, so the deepest
        // paths go first; each failed delete is ignored, so one leftover file does not stop the
        // rest.
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (Exception ignored) { }
            });
        } catch (Exception ignored) { }
    }
}
