/*
 * Builds two readiness actions from a package view. deprecatedCalls loads a JSON list of
 * deprecated class and method names through the supplied resource function, then searches each
 * non-blank script source and each Java file listed as "source <path>" line by line, recording
 * "label:line" evidence. scriptsByName takes every script that no launch point names, matches its
 * upper-cased name against the HOOKS patterns, and describes what the name binds it to. It flags
 * object-structure scripts whose structure the reference knows but does not ship at the target.
 * Each method returns either an empty list or a single Action, and nothing is shared between calls
 * except the constant HOOKS list.
 */
package au.com.tellara.mxh.build.readiness;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks that read what the code is, not where it is referred from.
 *
 * <p>A scanned script reached by no launch point runs because of its name: {@code SRWO.SAVE},
 * {@code OSIN.PR}, {@code PURREQ_1.NEW}. A report composed of missing entries never sees it, and
 * yet the name is the whole of its contract. Rebinding the object structure under it, or
 * re-typing the object, changes when the script fires, and nothing anywhere records that it will.
 *
 * <p>A script that calls a class IBM has marked deprecated does not fail today. It fails on the
 * upgrade.
 */
public final class ScriptAndApiChecks {

  /**
   * Holds only static checks, so it is never instantiated.
   */
  private ScriptAndApiChecks() {}

  /**
   * Scripts calling anything on the IBM deprecated list.
   */
  public static List<Action> deprecatedCalls(PackageView pkg,
                                             java.util.function.Function<String, JsonNode> resource) {
    // A null document means there is no deprecated list to check against, so nothing is reported.
    JsonNode doc = resource.apply("mxh/changes/deprecated.json");
    if (doc == null) {
      return List.of();
    }
    // Each class name is wrapped in \b on both sides, so "Foo" does not match inside "FooBar". The
    // map keeps the JSON order, and a duplicate name collapses into one entry.
    Map<String, Pattern> classes = new LinkedHashMap<>();
    for (JsonNode c : doc.path("classes")) {
      classes.put(c.asText(), Pattern.compile("\\b" + Pattern.quote(c.asText()) + "\\b"));
    }
    Map<String, Pattern[]> methods = new LinkedHashMap<>();
    for (JsonNode m : doc.path("methods")) {
      // An entry splits at its first dot only, so "A.b" gives class "A" and call pattern ".b"
      // followed by optional spaces and "(". An entry with no dot, or with nothing after the dot,
      // is skipped.
      String[] cm = m.asText().split("\\.", 2);
      if (cm.length != 2 || cm[1].isEmpty()) {
        continue;
      }
      methods.put(m.asText(), new Pattern[]{
          Pattern.compile("\\b" + Pattern.quote(cm[0]) + "\\b"),
          Pattern.compile("\\." + Pattern.quote(cm[1]) + "\\s*\\(")});
    }

    // label and text of each script or source file to search.
    List<String[]> files = new ArrayList<>();
    // Scripts with a null or blank source have nothing to search and are left out.
    for (PackageView.Script s : pkg.scripts().values()) {
      if (s.source() != null && !s.source().isBlank()) {
        files.add(new String[]{"script " + s.name(), s.source()});
      }
    }
    for (Map.Entry<String, String> e : pkg.javaClasses().entrySet()) {
      String where = e.getValue();
      // Only values starting with the seven characters "source " point at a file; substring(7)
      // strips that prefix to leave the path.
      if (!where.startsWith("source ")) {
        continue;
      }
      // A file that cannot be read is dropped silently, so it adds no evidence and no error.
      try {
        files.add(new String[]{shortPath(where.substring(7)),
            Files.readString(Path.of(where.substring(7)))});
      } catch (Exception ignored) {
        // unreadable is not deprecated
      }
    }

    // Both sorted sets count distinct names and distinct files for the summary, while evidence
    // keeps every hit.
    Set<String> names = new TreeSet<>();
    Set<String> where = new TreeSet<>();   // the files and scripts they are found in
    List<String> evidence = new ArrayList<>();
    for (String[] f : files) {
      // The -1 limit keeps trailing empty lines, and i + 1 turns the index into a 1-based line
      // number.
      String[] lines = f[1].split("\n", -1);
      for (Map.Entry<String, Pattern> c : classes.entrySet()) {
        for (int i = 0; i < lines.length; i++) {
          if (c.getValue().matcher(lines[i]).find()) {
            names.add(c.getKey());
            where.add(f[0]);
            evidence.add(f[0] + ":" + (i + 1) + " uses " + c.getKey());
            // Each class is reported once per file, at the first line that uses it.
            break;
          }
        }
      }
      for (Map.Entry<String, Pattern[]> m : methods.entrySet()) {
        // the class and the call must both appear, so a local that merely shares the name does not
        // count
        if (!m.getValue()[0].matcher(f[1]).find()) {
          continue;
        }
        // Unlike classes, every line holding the call is reported, but only when the class name
        // appears somewhere in the same file.
        for (int i = 0; i < lines.length; i++) {
          if (m.getValue()[1].matcher(lines[i]).find()) {
            names.add(m.getKey());
            where.add(f[0]);
            evidence.add(f[0] + ":" + (i + 1) + " calls " + m.getKey());
          }
        }
      }
    }
    if (names.isEmpty()) {
      return List.of();
    }
    // One CLEAN_UP action summarises the counts. For example, 3 hits of 2 names in 1 file give "3
    // uses of 2 deprecated names in 1 file".
    return List.of(new Action("deprecated-calls", Action.Bucket.CLEAN_UP,
        "Your code calls what IBM marks deprecated",
        Checks.plural(evidence.size(), "use", "uses") + " of "
            + Checks.plural(names.size(), "deprecated name", "deprecated names")
            + " in " + Checks.plural(where.size(), "file", "files")
            + ": " + Checks.joinCodes(names, 8) + ".",
        "A deprecated class or method still works today. IBM removes it in a later release, "
            + "and code that uses it fails to compile or fails when it runs then.",
        "Replace each use (the evidence gives the file and line) with the current way of doing the"
            + " same thing, and retest the screen, cron task or integration it serves.",
        "No file of yours uses a deprecated name.",
        "Java developer / script developer", "Build", evidence, List.of()));
  }

  /**
   * The shapes a script's name takes when Maximo fires it, and what it is bound to, in words that
   * work for any of them.
   */
  private record Hook(Pattern name, String kind, String binds) {}

  /**
   * Names are tested in list order, and the first pattern that matches wins. The binds text uses
   * positional capture groups, so "WORKORDER.SAVE" gives "runs on every save of WORKORDER, ...".
   */
  private static final List<Hook> HOOKS = List.of(
      new Hook(Pattern.compile("^([A-Z0-9_]+)\\.(NEW|SAVE|DUPLICATE|AFTERDUPLICATE)$"), "object",
          "runs on every %2$s of %1$s, from screens, the API, integration and cron tasks alike"),
      new Hook(Pattern.compile("^OSIN\\.([A-Z0-9_]+)$"), "intobject",
          "runs on every inbound message for object structure %1$s"),
      new Hook(Pattern.compile("^OSOUT\\.([A-Z0-9_]+)$"), "intobject",
          "runs on every outbound message for object structure %1$s"),
      new Hook(Pattern.compile("^OSACTION\\.([A-Z0-9_]+)\\.([A-Z0-9_]+)$"), "intobject",
          "answers the API action %2$s on object structure %1$s"),
      new Hook(Pattern.compile("^OSQUERY\\.([A-Z0-9_]+)\\.([A-Z0-9_]+)$"), "intobject",
          "answers the API query %2$s on object structure %1$s"),
      new Hook(Pattern.compile("^APISYSACTION\\.([A-Z0-9_]+)$"), "api",
          "answers the API action %1$s on every object structure"),
      new Hook(Pattern.compile("^PUBLISH\\.([A-Z0-9_]+)\\.(EVENTFILTER|USEREXIT\\.OUT\\.BEFORE"
              + "|USEREXIT\\.OUT\\.AFTER|EXTEXIT\\.OUT)$"), "channel",
          "runs on publish channel %1$s (%2$s)"),
      new Hook(Pattern.compile("^INVOKE\\.([A-Z0-9_]+)\\.(.+)$"), "channel",
          "runs on invocation channel %1$s (%2$s)"),
      new Hook(Pattern.compile("^([A-Z]+)\\.([A-Z0-9_]+)\\.(USEREXIT\\.IN\\.BEFORE"
              + "|USEREXIT\\.IN\\.AFTER|USEREXIT\\.IN\\.MBO|EXTEXIT\\.IN)$"), "service",
          "runs on %1$s messages to enterprise service %2$s (%3$s)"),
      new Hook(Pattern.compile("^MXERR\\.([A-Z0-9_]+)\\.([A-Z0-9_]+)$"), "error",
          "runs whenever Manage raises message %1$s.%2$s"),
      new Hook(Pattern.compile("^MAXROLE\\.([A-Z0-9_]+)$"), "role",
          "decides who role %1$s resolves to"));

  /**
   * Scripts Maximo runs because of what they are called, rather than because a launch point says so.
   *
   * <p>An object structure script bound to an IBM object structure that the target no longer
   * ships makes the action a must-fix.
   */
  public static List<Action> scriptsByName(PackageView pkg, IbmReference ref) {
    // Launch-point script names are read from either key spelling, then trimmed and upper-cased so
    // they compare with the upper-cased script names below.
    Set<String> launched = new TreeSet<>();
    for (Map<String, String> lp : pkg.launchPoints()) {
      String s = lp.getOrDefault("autoscript", lp.getOrDefault("AUTOSCRIPT", ""));
      if (!s.isBlank()) {
        launched.add(s.trim().toUpperCase(Locale.ROOT));
      }
    }
    // carried records whether the reference lists any object structure at the target release.
    // Without that, the broken check below stays off rather than flagging every structure.
    Set<String> targetIntobjects = new TreeSet<>();
    boolean carried = false;
    for (String n : ref.names("intobject")) {
      if (ref.releasesOf("intobject", n).contains(ref.target())) {
        carried = true;
        targetIntobjects.add(n);
      }
    }
    Map<String, List<String>> byKind = new TreeMap<>();
    List<String> evidence = new ArrayList<>();
    List<String> broken = new ArrayList<>();
    for (String name : pkg.scripts().keySet()) {
      // The HOOKS patterns use upper-case classes only, so a name is upper-cased before matching.
      String n = name.toUpperCase(Locale.ROOT);
      if (launched.contains(n)) {
        continue; // a real launch point is reported where it is, not guessed at here
      }
      for (Hook h : HOOKS) {
        Matcher m = h.name().matcher(n);
        if (!m.matches()) {
          continue;
        }
        // Capture groups 1..n become the format arguments, with index 0 holding %1$s.
        Object[] groups = new Object[m.groupCount()];
        for (int i = 0; i < groups.length; i++) {
          groups[i] = m.group(i + 1);
        }
        // For object hooks, the raw event in group 2 is replaced by words; AFTERDUPLICATE falls
        // through to the default.
        if (h.kind().equals("object")) {
          // the object event in words for the description
          String s;
          switch (m.group(2)) {
            case "NEW":
              s = "new record";
              break;
            case "SAVE":
              s = "save";
              break;
            case "DUPLICATE":
              s = "duplicate";
              break;
            default:
              s = "duplicate, once it is complete,";
              break;
          }
          groups[1] = s;
        }
        // String.format ignores surplus arguments, so hooks with fewer placeholders still format.
        String what = String.format(Locale.ROOT, h.binds(), groups);
        evidence.add(n + ": " + what);
        // byKind is a TreeMap, so the summary parts come out in alphabetical order of the kind
        // key.
        byKind.computeIfAbsent(h.kind(), k -> new ArrayList<>()).add(n);
        // Group 1 is the structure name in every intobject hook. A structure is flagged only if
        // the reference knows it in some release but not at the target, so structures missing from
        // the reference are never flagged.
        if (h.kind().equals("intobject") && carried && !targetIntobjects.contains(m.group(1))
            && !ref.releasesOf("intobject", m.group(1)).isEmpty()) {
          broken.add(n + " (IBM object structure " + m.group(1)
              + " is not shipped at " + ref.target() + ")");
        }
        // Stops at the first matching hook, so one script is counted under one kind only.
        break;
      }
    }
    // No name-bound script was found, so no action is produced.
    if (evidence.isEmpty()) {
      return List.of();
    }
    List<String> parts = new ArrayList<>();
    // Each part reads "count phrase", such as "2 on object structures"; an unlisted kind shows its
    // raw key.
    byKind.forEach((k, v) -> {
      int size = v.size();
      String s;
      switch (k) {
        case "object":
          s = "on object events";
          break;
        case "intobject":
          s = "on object structures";
          break;
        case "channel":
          s = "on publish or invocation channels";
          break;
        case "service":
          s = "on enterprise services";
          break;
        case "api":
          s = "as API actions";
          break;
        case "error":
          s = "on error messages";
          break;
        case "role":
          s = "as roles";
          break;
        default:
          s = k;
          break;
      }
      parts.add(size + " " + s);
    });
    // Broken entries go to the front of the evidence. This is why the count below subtracts
    // broken.size(), leaving one evidence line per matched script.
    if (!broken.isEmpty()) {
      evidence.addAll(0, broken.stream()
          .map(b -> "bound to something the target removes: " + b).toList());
    }
    // Any broken binding raises the action to MUST_FIX in the Build phase; otherwise it is a
    // RETEST for the test cycle.
    return List.of(new Action("scripts-by-name",
        broken.isEmpty() ? Action.Bucket.RETEST : Action.Bucket.MUST_FIX,
        "Scripts that run because of their name",
        Checks.plural(evidence.size() - broken.size(), "script runs", "scripts run")
            + " with no launch point, because of the name they carry: " + String.join(", ", parts)
            + (broken.isEmpty()
            ? "."
            : "; " + broken.size() + " bound to an IBM object structure " + ref.target()
            + " does not ship."),
        "A launch-point review does not see these, yet each runs every time its object, structure,"
            + " channel, service or message is used. A change to what it is bound to changes what it"
            + " does, silently.",
        "Retest each on the target with the event that triggers it (the evidence says which), and"
            + " rebind any whose object structure the target removes.",
        "Each script has run once on the test system through the event that triggers it, with the"
            + " expected result.",
        "Script developer / integration developer",
        broken.isEmpty() ? "Test cycle" : "Build", evidence, List.of()));
  }

  /**
   * Normalises backslashes and keeps the path from whichever of "/src/" or "/java/" occurs last.
   * For example, "C:\p\src\main\java\a\B.java" becomes "java/a/B.java"; with neither present, only
   * the file name is kept.
   */
  private static String shortPath(String p) {
    String s = p.replace('\\', '/');
    int i = Math.max(s.lastIndexOf("/src/"), s.lastIndexOf("/java/"));
    return i >= 0 ? s.substring(i + 1) : s.substring(s.lastIndexOf('/') + 1);
  }
}
