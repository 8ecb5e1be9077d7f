/*
 * Holds the command-line tool's built-in help as a fixed table and prints it in two shapes. A
 * single call at class loading fills an insertion-ordered map from command name to an Entry and
 * wraps it read-only. After that, every public method only reads that map and the alias map, so
 * nothing here changes at run time. top walks the Group constants in declaration order and scans
 * the map once per group to build the overview screen. command resolves an alias to a canonical
 * name and prints that one entry's summary, synopsis, flags and notes. canonical and usageLine
 * give a dispatcher the same set of names without printing anything.
 */
package au.com.tellara.mxh.build.cli;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The CLI's own help, carried by the jar.
 *
 * <p>Printed by {@code mxh help} and {@code mxh help <command>}; the full topic is readable
 * without a network, a checkout, or anything downloaded.
 */
public final class Help {

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated;
     * the help table is reached only through the static fields and methods.
     */
    private Help() {
    }

    /** How the commands are sorted. Order is the order they are printed. */
    public enum Group {
        /**
         * Declaration order matters: top iterates Group.values(), which returns the constants in
         * this order. Assess is therefore always printed first and Service last, whatever order
         * the commands were put into the map.
         */
        ASSESS("Assess an upgrade"),

        /**
         * The title string is printed verbatim by top as a line of its own above the group's
         * commands, so its wording and punctuation are exactly what the user sees.
         */
        GENERATE("Generate and verify test data"),

        LICENCE("Licence and packs"),

        /**
         * The caution in parentheses is part of the printed heading, because there is no separate
         * field for per-group remarks; top prints the whole string on one line.
         */
        PUBLISH("Build the shipped data (run these in a checkout — their defaults are repository paths)"),

        /**
         * The last constant ends with a semicolon because the enum body goes on to declare a
         * field, a constructor and an accessor.
         */
        SERVICE("Run a service");

        /**
         * Set once by the constructor and never reassigned; the enum exposes it only through
         * title().
         */
        private final String title;

        /**
         * Enum constructors are implicitly private, so a heading can only come from one of the
         * constant declarations above.
         */
        Group(String t) {
            // Assigned exactly once per constant when the enum class initializes, before top can
            // read it.
            title = t;
        }

        /**
         * The accessor top uses for the group heading line.
         */
        public String title() {
            return title;
        }
    }

    /**
     * One command's help. group picks the heading it appears under. summary is the one-line text
     * on the overview and after the dash in the full view. synopsis is printed after "usage: mxh
     * ". Each flags string is one printed line, already padded so descriptions start at the same
     * column; a line starting with spaces continues the flag above it. notes are printed with no
     * added indent.
     */
    public record Entry(Group group, String summary, String synopsis, List<String> flags, List<String> notes) {

        /**
         * Compact constructor: it runs before the record's fields are assigned, so reassigning the
         * parameters here changes what is stored in the record.
         */
        public Entry {
            // List.copyOf returns an unmodifiable list and throws NullPointerException for a null
            // list or a null element. Every Entry therefore holds non-null flags and notes that
            // callers cannot alter, and command relies on this when it calls isEmpty with no null
            // check. Passing List.of(), as several entries do, gives an empty list, not null.
            flags = List.copyOf(flags);
            // The same copy for notes; an empty notes list makes command skip both the blank
            // separator and the notes block.
            notes = List.copyOf(notes);
        }
    }

    /** Shared flag text so the same switch never reads two ways. */
    private static final String SHARED_PROFILE =
                    "--profile <id>              required. Profile to compose, from mxh/profiles/<id>.yaml.";
    /**
     * These shared lines are constant strings reused across entries, so every command that lists
     * the switch prints identical text. The description starts at character 28: "--search-dir
     * <dir>" is 18 characters followed by 10 spaces, matching the hand-written flag lines.
     */
    private static final String SHARED_SEARCH_DIR =
                    "--search-dir <dir>          extra directory holding profiles/ and bundles/. Repeatable.";
    /**
     * The --set line is used by generate, generate-all, replay, verify, dump-config,
     * change-watch-stubs and serve. Editing it here changes the help of all seven at once, and the
     * search-dir line has the same users.
     */
    private static final String SHARED_SET =
                    "--set <row.path=value>      overlay applied last. Repeatable. See configuration.md.";
    /**
     * Used only by generate, generate-all, replay and verify. Commands whose output defaults
     * elsewhere write their own --out line; init writes the same words as a literal of its own, so
     * it does not follow edits made here.
     */
    private static final String SHARED_OUT_BUILD = "--out <dir>                 output root. Default build/mxh.";
    /** Insertion order is display order within a group. */
    public static final Map<String, Entry> COMMANDS = commands();

    /**
     * Called exactly once, from the COMMANDS initializer. A LinkedHashMap keeps insertion order,
     * which becomes the order in usageLine and the order within one group in top. A second put
     * with a key already present would replace the entry but keep the key's first position.
     */
    private static Map<String, Entry> commands() {
        // Mutable only inside this method; once it is wrapped and returned, no other reference to
        // it exists, so the table is fixed from then on.
        var m = new LinkedHashMap<String, Entry>();
        // The first put is the first name in usageLine and the first line under the Assess
        // heading. The flag strings are text only: nothing in this class parses or checks --from
        // or any other switch, so this help must be kept in step with the command's own option
        // handling by hand.
        m.put(
                        "assess",
                        new Entry(
                                        Group.ASSESS,
                                        "What breaks moving a system from one release to another.",
                                        "assess --from <package|version> [--to 9.2] [options]",
                                        List.of(
                                                        "--from <dir|version>        required. An input package directory holding manifest.yaml,",
                                                        "                            or a bare release such as 7.6.1.3 for the flag form.",
                                                        "--to <version>              target release. Required in the flag form; a package's",
                                                        "                            manifest declares it, and this overrides it.",
                                                        "--scripts-only              assess from IBM's own upgrade scripts alone. Use this for a",
                                                        "                            release no Manage image ships a dictionary for (7.6.x).",
                                                        "--solutions <a,b>           industry add-ons in play, e.g. oilandgas,hse. Applied to both",
                                                        "                            sides of the comparison.",
                                                        "--export <dir>              the customer's own data-dictionary export.",
                                                        "--target-evidence <dir>     completed, checksummed target lab snapshot; positive witness",
                                                        "                            for fields and products. Preserves the signed comparison packs.",
                                                        "--code <dir>                a source directory to scan. Repeatable.",
                                                        "--java-jars <path>          a jar of compiled customisations to scan. Repeatable.",
                                                        "--configuration <dir>       their own configuration tables as JSON: escalations, cron",
                                                        "                            tasks, actions, workflow conditions, comm templates, domains,",
                                                        "                            properties. See docs/cli-reference.md, the configuration surface.",
                                                        "--role-based-apps <dir>     their MAF application definitions (app.xml): every datasource and",
                                                        "                            field binding checked through its object structure, every element and",
                                                        "                            property against IBM's own applications at the target.",
                                                        "--decisions < file>          the reviewer's per-finding decisions (YAML or JSON): retain,",
                                                        "                            change, replace, retire or investigate, by whom and when. Printed",
                                                        "                            beside mxh's own proposal, never over it. A package names its",
                                                        "                            own with `decisions:` in manifest.yaml; this overrides it.",
                                                        "--preflight                 inventory the package and stop: what each surface holds, what",
                                                        "                            was declared not supplied, what is silent and what supplying",
                                                        "                            it would add. Writes preflight.md and preflight.json; assesses",
                                                        "                            nothing.",
                                                        "--objects <A,B>             limit to these objects.",
                                                        "--baseline <dir>            a previous assessment output, to report what moved since.",
                                                        "--pdf                       also print report.pdf. Needs a headless Chrome, Chromium or Edge",
                                                        "                            already on the machine; set MXH_BROWSER if it is somewhere odd.",
                                                        "--sign <key.pem>            sign the report set.",
                                                        "--out <dir>                 output directory. Default build/mxh-assess. --output is a synonym."),
                                        List.of(
                                                        "Writes report.html (open it: overview, plan, every finding beside your code, evidence), assessment.md,",
                                                        "assessment.json, readiness.md/.json, findings.xlsx and preflight-db2.sql. Nothing contacts",
                                                        "a network and nothing of the customer's leaves the machine.",
                                                        "Worked end to end in docs/assessing-an-upgrade.md.")));
        // Registered in the Assess group right after assess, so the overview lists the two next to
        // each other. The usage line becomes "usage: mxh verify-closure --baseline <assessment
        // dir> [options]".
        m.put(
                        "verify-closure",
                        new Entry(
                                        Group.ASSESS,
                                        "After the upgrade: per finding, closed, not closed, or could not be checked.",
                                        "verify-closure --baseline <assessment dir> [options]",
                                        List.of(
                                                        "--baseline <dir>            required. The assessment being closed.",
                                                        "--export <dir>              the upgraded system's data-dictionary export.",
                                                        "--birt-evidence <dir>       birt-execution@1 records from the target; closes BIRT findings on a recorded pass only.",
                                                        "--code <dir>                a source directory to scan. Repeatable.",
                                                        "--java-jars <path>          a jar of compiled customisations to scan. Repeatable.",
                                                        "--customer <name>           name for the report header.",
                                                        "--out <dir>                 output directory. Default build/mxh-closure. --output is a synonym."),
                                        List.of(
                                                        "A surface that was not supplied is reported as unchecked, never as a closure.")));
        // The synopsis is two literals joined with +, one for each way of calling birt. The " | "
        // between them lands on the same printed usage line, so the full view shows both forms
        // side by side.
        m.put(
                        "birt",
                        new Entry(
                                        Group.ASSESS,
                                        "One BIRT report: static assessment, target execution and observed result kept apart.",
                                        "birt --design <file|dir> [--to 9.2] [--inventory <dir>] [--libraries <dir>] [--execution <dir>] [options]"
                                                        + " | birt --judge <runner-output.json>",
                                        List.of(
                                                        "--design <file|dir>         a .rptdesign, or a directory of them. Required unless --judge.",
                                                        "--to <version>              the target release whose shipped dictionary the design is read against. Default 9.2.",
                                                        "--inventory <dir>           the target's REPORT / REPORTPARAM / REPORTLOOKUP harvest (JSON, one file per table).",
                                                        "--libraries <dir>           the report libraries available on the target; without it libraries are 'target execution required'.",
                                                        "--execution <dir>           runner outputs or birt-execution@1 records; a design with none is could-not-check.",
                                                        "--target-evidence <dir>     the lab snapshot whose environment names the build (MAXUPG) the records are about.",
                                                        "--judge < file>              turn one runner output into a birt-execution@1 record and exit 2 on a fail.",
                                                        "--out <dir>                 output directory. Default build/mxh-birt. --output is a synonym."),
                                        List.of(
                                                        "Writes one birt-execution@1 record per design, birt.md and birt-summary.json. A static pass is never",
                                                        "promoted to a run: targetExecution.status is pass only when a runner saw the report complete on the",
                                                        "named build and produce output, fail when the product reported an error, could-not-check otherwise.")));
        // The parentheses and bars in the synopsis show three alternative sources; they are
        // display text only. The --structures switch with its choice list is too wide for the flag
        // column, so its description starts on the following padded continuation line.
        m.put(
                        "collect",
                        new Entry(
                                        Group.ASSESS,
                                        "Build the input package from the customer's Maximo: by database, by API, or from a Migration Manager package.",
                                        "collect --out <dir> --release <from> --to <target> (--smp <dir> [--db-url <jdbc>] | --url <maximo> | --package <zip>) [options]",
                                        List.of(
                                                        "--out <dir>                 the package directory to write; mxh assess --from <dir> reads it.",
                                                        "--release <version>         the release the customer is on (estate.release).",
                                                        "--to <version>              the target release.",
                                                        "--solutions <a,b>           industry add-ons installed. Default none.",
                                                        "--customer <name>           name for the manifest.",
                                                        "--smp <dir>                 the SMP folder: products, maximo.properties (the database), the JDBC",
                                                        "                            driver in lib, and the deployed customisation classes.",
                                                        "--db-url <jdbc url>         the database, when not read from maximo.properties.",
                                                        "--db-user <user>            read-only database user. Default from maximo.properties.",
                                                        "--db-password-env <NAME>    environment variable holding the password. Default MXH_DB_PASSWORD.",
                                                        "--jdbc-jar <path>           the driver jar, when not found in the SMP folder's lib.",
                                                        "--url <maximo base url>     REST instead of the database, e.g. https://host/maximo.",
                                                        "--apikey-env <NAME>         environment variable holding the apikey. Default MXH_APIKEY.",
                                                        "--os TABLE=OS[/childkey]    override the object structure a table is read through. Repeat with commas.",
                                                        "--package <zip>             a Migration Manager package the customer exported from the DM* structures,",
                                                        "                            for a site that opens neither the database nor the API.",
                                                        "--structures <auto|few|one|shipped>",
                                                        "                            auto (default): the customer's temporary MXH_* structures when the site serves",
                                                        "                            them (the few plan, then the one plan), else the shipped one for that table;",
                                                        "                            few or one: that plan only; shipped: the defaults only.",
                                                        "--structures-script <dir>   write mxh-structures-create.py, mxh-structures-remove.py and mxh-structures.md:",
                                                        "                            the temporary structures a customer creates so --url can read every table on",
                                                        "                            a release whose shipped structures do not expose it. No data is read.",
                                                        "--structures-plan <few|one> few (default): five structures on IBM's relationships (dictionary, domains,",
                                                        "                            scripts, security, configuration); one: MXH_META, everything under one root.",
                                                        "--capture-script <dir>      write mxh-capture.ps1: built-in PowerShell a customer runs on a laptop that",
                                                        "                            reaches Maximo, saving the pages --url would read. User ids are hashed and",
                                                        "                            other person fields dropped before anything is written.",
                                                        "--captured <dir>            read saved pages instead of the live API; accepts --os overrides",
                                                        "                            for customer-specific structures and UTF-8 BOM pages. A capture with",
                                                        "                            no available surfaces is an error, not a successful empty package.",
                                                        "--exported <date>           the date to record. Default today."),
                                        List.of(
                                                        "Four ways to hand a Maximo over, all producing the same package: the customer exports it themselves",
                                                        "(sql/export-dd.sql, docs/handing-over.md), or a Migration Manager package they export, or this command",
                                                        "reads the database, or this command reads the REST API. The customer picks; nothing downstream changes.",
                                                        "Writes the dictionary, scripts, presentations, launch points, configuration, security (counts and",
                                                        "one-way hashes, never a user id), MAXVARS, products and the deployed classes as one package with a",
                                                        "manifest. A table the source cannot serve leaves its surface declared not_supplied with the reason.",
                                                        "Passwords and apikeys come from the environment and are never written.")));
        // --contact is described inside the --partner line rather than on a line of its own, so
        // the full view prints four flag lines even though the synopsis shows five switches.
        m.put(
                        "publish-report",
                        new Entry(
                                        Group.ASSESS,
                                        "The public rendering of an assessment: every finding, none of the method.",
                                        "publish-report --from <assessment dir> --out <dir> [--pdf] [--partner <name> --contact <contact>]",
                                        List.of(
                                                        "--from <dir>                the output directory of an mxh assess run (assessment.json, assessment.md).",
                                                        "--out <dir>                 where the public set goes. Default build/mxh-public.",
                                                        "--pdf                       also print report.pdf with the browser on the machine.",
                                                        "--partner <name>            name on the cover of the partner documents; --contact <contact> beside it."),
                                        List.of(
                                                        "Rewrites the assessment so a page shows the findings, grades, owners, actions, closure tests and",
                                                        "decisions exactly as delivered, and none of how mxh knew: no IBM script name, no image or registry,",
                                                        "no derivation. Run id and counts are unchanged. Refuses to write a page that still names the method.",
                                                        "The website's sample is published this way by mxh integration.")));
        // Lines that begin with spaces continue the flag above them. command adds the same
        // two-space indent to every line, so these stay aligned under the description column.
        m.put(
                        "decision-report",
                        new Entry(
                                        Group.ASSESS,
                                        "Turn an existing assessment into a prioritized, traceable decision register without rewriting its findings.",
                                        "decision-report --from <assessment dir> [--estate <input package>] [--highlights <json>] [--out <dir>]",
                                        List.of(
                                                        "--from <dir>                directory containing assessment.json.",
                                                        "--estate <dir>              optional input package with configuration/crontaskinstance.json",
                                                        "                            for explicit inactive cron-instance evidence.",
                                                        "--highlights <json>         optional reviewer first-decision queue: checked findingRefs",
                                                        "                            and/or sourceChecks (requires --estate for file checks).",
                                                        "--out <dir>                 output directory. Default build/mxh-decision."),
                                        List.of(
                                                        "Writes decision.html, decision.json and actions.xlsx. Original finding indices, grades,",
                                                        "evidence and sites remain in the trace appendix. Confirmed means static target incompatibility,",
                                                        "not a reproduced live outage or upgrade sign-off. No customer data is uploaded.")));
        // A single flag and a single note still each get their own blank separator, because
        // command tests only whether a list is empty, not its size.
        m.put(
                        "baselines",
                        new Entry(
                                        Group.ASSESS,
                                        "Assess every release-to-release move from our own packs, with no customer data.",
                                        "baselines [--out < file>]",
                                        List.of("--out < file>                Default mxh-mbo/src/main/resources/mxh/changes/baselines.json."),
                                        List.of("Includes direct-versus-staged route comparison. Minutes to run; commit the result.")));
        // The --out default shown is a file path, not a directory; the help only states it and
        // applies nothing.
        m.put(
                        "ecosystem",
                        new Entry(
                                        Group.ASSESS,
                                        "Every harvested industry add-on's real footprint on a release.",
                                        "ecosystem [--base 9.2] [--out < file>]",
                                        List.of(
                                                        "--base <version>            release to measure against. Default 9.2.",
                                                        "--out < file>                Default mxh-mbo/src/main/resources/mxh/changes/ecosystem.json."),
                                        List.of("New objects, extended objects, attributes added. No customer data. Seconds to run.")));
        // First Generate entry. The Generate heading follows Assess in Group order, so top shows
        // init after every Assess command, even those such as fixes and export-sql that are
        // inserted later in this method.
        m.put(
                        "init",
                        new Entry(
                                        Group.GENERATE,
                                        "Scan a Maximo codebase and write a working mxh/ configuration.",
                                        "init [--dir .] [--version 9.2] [options]",
                                        List.of(
                                                        "--dir <dir>                 repository to scan. Default the current directory.",
                                                        "--version <version>         Maximo version to profile for. Default 9.2.",
                                                        "--id <name>                 bundle name. Default the directory name.",
                                                        "--no-generate               write the config only, skip the first generate.",
                                                        "--force                     overwrite an existing mxh/ configuration.",
                                                        "--out <dir>                 output root. Default build/mxh."),
                                        List.of(
                                                        "Writes mxh/bundles/<id>.yaml and mxh/profiles/mas-9.{0,1,2}.yaml, then generates once.",
                                                        "Nothing outside mxh/ and --out is written.")));
        // The flags mix shared constants with one literal line. Each prints at its position in
        // this list, so the --profile line comes first and --allow-errors last.
        m.put(
                        "generate",
                        new Entry(
                                        Group.GENERATE,
                                        "Build fixtures, stubs and the drift report for one profile.",
                                        "generate --profile <id> [options]",
                                        List.of(
                                                        SHARED_PROFILE,
                                                        SHARED_OUT_BUILD,
                                                        SHARED_SEARCH_DIR,
                                                        SHARED_SET,
                                                        "--allow-errors              do not fail the run on error findings."),
                                        List.of("Exits 1 when a finding is logged at error severity, unless --allow-errors.")));
        // notes is List.of(), so command prints the summary, usage and flags but no trailing notes
        // block.
        m.put(
                        "generate-all",
                        new Entry(
                                        Group.GENERATE,
                                        "Generate for several profiles in one run.",
                                        "generate-all [--profiles mas-9.0,mas-9.1,mas-9.2,mas-9.3] [options]",
                                        List.of(
                                                        "--profiles <a,b>            comma-separated. Default mas-9.0,mas-9.1,mas-9.2,mas-9.3.",
                                                        SHARED_OUT_BUILD,
                                                        SHARED_SEARCH_DIR,
                                                        SHARED_SET,
                                                        "--allow-errors              do not fail the run on error findings."),
                                        List.of()));
        // All four flags come from the shared constants, so this entry's flag text cannot drift
        // from generate's.
        m.put(
                        "replay",
                        new Entry(
                                        Group.GENERATE,
                                        "Rebuild every artefact from the log alone and diff it against the lock.",
                                        "replay --profile <id> [--out build/mxh]",
                                        List.of(SHARED_PROFILE, SHARED_OUT_BUILD, SHARED_SEARCH_DIR, SHARED_SET),
                                        List.of("No sources, no network, no model. Exits 1 on any mismatch.")));
        // canonical matches whole keys only, so "verify" never resolves to verify-closure or
        // verify-psdi-shim, even though they share the prefix.
        m.put(
                        "verify",
                        new Entry(
                                        Group.GENERATE,
                                        "CI gate: the generated bytes match the lock and the log chain is intact.",
                                        "verify [--profiles mas-9.0,...] [--out build/mxh]",
                                        List.of(
                                                        "--profiles <a,b>            comma-separated. Default mas-9.0,mas-9.1,mas-9.2,mas-9.3.",
                                                        SHARED_OUT_BUILD,
                                                        SHARED_SEARCH_DIR,
                                                        SHARED_SET),
                                        List.of("Exits 1 if a generated byte moved without the log moving with it.")));
        // Takes the shared profile, search-dir and set lines but not the shared --out line; the
        // entry has no output-directory flag at all.
        m.put(
                        "dump-config",
                        new Entry(
                                        Group.GENERATE,
                                        "Print the composed configuration for a profile, as YAML.",
                                        "dump-config --profile <id> [--set row.path=value]",
                                        List.of(SHARED_PROFILE, SHARED_SEARCH_DIR, SHARED_SET),
                                        List.of("The fastest way to see what a --set overlay actually did.")));
        // Last Generate entry in insertion order, so it closes that group in top.
        m.put(
                        "import-dd",
                        new Entry(
                                        Group.GENERATE,
                                        "Import a customer's own data-dictionary export as project metadata.",
                                        "import-dd --version 9.2 [--dir inputs/dd/9.2] [options]",
                                        List.of(
                                                        "--version <version>         required. The release this export came from.",
                                                        "--dir <dir>                 the export. Default inputs/dd/<version>.",
                                                        "--dest <dir>                Default src/test/resources/mxh/metadata-project.",
                                                        "--objects <A,B>             limit to these objects."),
                                        List.of(
                                                        "Project metadata overrides pack metadata, so objects become complete rather than",
                                                        "partial and unknown-attribute findings stop being noise. The export never leaves the",
                                                        "machine.",
                                                        "mxh export-sql dictionary prints the SQL that produces the export.")));
        // First Licence-group entry. Its synopsis is just "doctor", so the usage line does not
        // show the optional --dir listed below it.
        m.put(
                        "doctor",
                        new Entry(
                                        Group.LICENCE,
                                        "Check this machine is ready to run an assessment.",
                                        "doctor",
                                        List.of("--dir <dir>                 check the packs in this directory instead of the jar's."),
                                        List.of(
                                                        "Checks Java 17 or newer, the jar in use, every pack's integrity and signature, the",
                                                        "licence, a browser for --pdf and the console encoding, and says what to do about each.",
                                                        "Exits 0 when an assessment can run and 1 when it cannot. A missing browser is a note:",
                                                        "every report is written as HTML without one. Offline.")));
        // Notes print line by line exactly as split here, so rewording one sentence means
        // rebalancing the neighbouring strings by hand to keep the line lengths even.
        m.put(
                        "update",
                        new Entry(
                                        Group.LICENCE,
                                        "Update mxh to the latest release, or to the version you name.",
                                        "update [--check] [--version <version>]",
                                        List.of(
                                                        "--check                     say whether a newer mxh is out, and change nothing.",
                                                        "--version <version>         this version instead of the latest; an earlier one goes back.",
                                                        "--base-url <url>            where releases are served from (MXH_BASE_URL). Default https://www.acmeware.example/mxh/releases."),
                                        List.of(
                                                        "Downloads the release, checks it against the SHA-256 published with it, installs it beside",
                                                        "the version you have in ~/.mxh/versions/ and switches to it. Restart mxh ui to use it.",
                                                        "Goes online only when you run it, and sends nothing. On Windows the switch happens when",
                                                        "the running mxh closes. A jar the installer did not put in ~/.mxh (Docker, Maven, a copy)",
                                                        "is left as it is, with the command that updates it.")));
        // Inserted after the Licence entries but grouped as ASSESS, so top prints it under Assess
        // right after ecosystem because it filters by group. usageLine follows raw insertion order
        // and shows it after update instead. The Assess block therefore ends "…baselines,
        // ecosystem, fixes, export-sql".
        m.put(
                        "fixes",
                        new Entry(
                                        Group.ASSESS,
                                        "What IBM changed between two levels: fix packs, patches, fixes and security fixes.",
                                        "fixes --from <level> --to <level> [--add-ons <a,b>] [--out <dir>]",
                                        List.of(
                                                        "--from <level>              required. Your level now: a fix pack (7.6.1.1), a release (9.1)",
                                                        "                            or a patch (9.1.5).",
                                                        "--to <level>                required. The level you are moving to, later than --from.",
                                                        "--add-ons <a,b>             update scripts of these add-ons too, e.g. scheduler,linear.",
                                                        "                            name:from-to moves an industry add-on between two of its own",
                                                        "                            versions and lists its update scripts' changes, e.g.",
                                                        "                            oilandgas:8.1.17-9.2.45 (an image tag or a product version).",
                                                        "--out <dir>                 Default ./mxh-fixes-<from>-to-<to>."),
                                        List.of(
                                                        "Every IBM update script between the two levels (named records it deletes or rewrites,",
                                                        "system properties it sets, security options, relationships and indexes, the objects,",
                                                        "attributes, domains and applications it removes or changes), the documented behaviour",
                                                        "changes, the Java API IBM removed, and IBM's fix lists, security fixes (CVE), behaviour",
                                                        "notes and deprecations for the patches on the way, each linked to IBM's page. Reads no",
                                                        "customer data and needs no metadata pack. Writes report.html, readiness.json and",
                                                        "readiness.md. Offline.")));
        // The first five lines are positional words rather than switches. They are padded to the
        // same column so they render like flags, and the "[dictionary|…|all]" in the synopsis
        // lists the same words.
        m.put(
                        "export-sql",
                        new Entry(
                                        Group.ASSESS,
                                        "Print the read-only SELECTs that build an input package.",
                                        "export-sql [dictionary|security|launch-points|configuration|all] [--out < file>]",
                                        List.of(
                                                        "dictionary                  the four dictionary tables, plus ALNDOMAIN, one CSV each.",
                                                        "security                    groups, grants, restrictions and membership counts, as JSON.",
                                                        "launch-points               SCRIPTLAUNCHPOINT and LAUNCHPOINTVARS, as JSON.",
                                                        "configuration               every configuration table an assessment reads, as JSON.",
                                                        "all                         every part. The default.",
                                                        "--out < file>                write to a file instead of the console."),
                                        List.of(
                                                        "Plain SELECTs: the same text runs on Db2, Oracle and SQL Server. The columns are the ones",
                                                        "mxh collect reads, so a hand export and a collected one match. Nothing is written to",
                                                        "the database.")));
        // Empty flags list, so command skips the blank line and the flags block and goes straight
        // from usage to the notes.
        m.put(
                        "version",
                        new Entry(
                                        Group.LICENCE,
                                        "Print the mxh build and metadata pack versions.",
                                        "version",
                                        List.of(),
                                        List.of("mxh --version prints the same line.")));
        // ALIASES maps "license" to this key. Renaming the key without updating ALIASES would make
        // canonical("license") return null, because the resolved name is checked against COMMANDS.
        m.put(
                        "licence",
                        new Entry(
                                        Group.LICENCE,
                                        "Show the licence (the packs are free to use), install a key, or issue one.",
                                        "licence <status|install|keygen|issue> [options]",
                                        List.of(
                                                        "status                      the packs' licence and any key installed. The default subcommand.",
                                                        "install --key <key>         write the key to $MXH_HOME/licence, mode 600.",
                                                        "keygen [--out <dir>]        publisher: a new Ed25519 keypair. Default the current directory.",
                                                        "issue --signing-key < file> --org <name> [--days 365] [--id <id>] [--expiry <date>]",
                                                        "                            publisher: sign a key for one organisation."),
                                        List.of(
                                                        "The packs are free to use; a key is optional and names your organisation for support.",
                                                        "Offline: no licence server, no phone-home. MXH_LICENCE_KEY beats an installed file.")));
        // Subcommands are listed first and the global switches after them. Entry has no nesting,
        // so the options of stamp and sign are written inside those subcommands' own left-hand
        // column.
        m.put(
                        "pack",
                        new Entry(
                                        Group.LICENCE,
                                        "List the shipped dictionaries, or check their integrity and signatures.",
                                        "pack <list|verify|stamp|sign> [options]",
                                        List.of(
                                                        "list                        pack, version, file count, integrity, signature.",
                                                        "verify                      non-zero exit if a file was edited or a signature fails.",
                                                        "stamp [--pack-version <v>]  publisher: hash every metadata file. Default this month.",
                                                        "sign --signing-key < file>   publisher: sign the manifest.",
                                                        "--dir <dir>                 read the packs from this directory instead. list and verify",
                                                        "                            otherwise use a metadata checkout if there is one below you,",
                                                        "                            and the packs inside the running jar if there is not.",
                                                        "                            stamp and sign write files, so they always need a checkout.",
                                                        "--version <v>               limit to one release. Repeatable."),
                                        List.of(
                                                        "Read integrity=ok signature=valid on every row before quoting anything off a pack.",
                                                        "A pack that fails either is not evidence. Worth running in CI.",
                                                        "Read from a jar, integrity covers every file the manifest lists; a classpath cannot be",
                                                        "asked what else is in it, so an extra file is the one thing only a checkout can catch.")));
        // First Publish entry; its empty notes list means the full view ends after the flags.
        m.put(
                        "compile-snapshots",
                        new Entry(
                                        Group.PUBLISH,
                                        "Turn Acmeware record snapshots into shipped pack metadata.",
                                        "compile-snapshots --version 9.2 [options]",
                                        List.of(
                                                        "--version <version>         required.",
                                                        "--snapshots <dir>           Default snapshots/tellara.",
                                                        "--dest <dir>                Default mxh-mbo/src/main/resources/mxh/metadata."),
                                        List.of()));
        // The synopsis shows concrete example values rather than placeholders and is printed
        // verbatim after "usage: mxh ".
        m.put(
                        "refresh-tellara",
                        new Entry(
                                        Group.PUBLISH,
                                        "Pull fresh object records from Acmeware into the snapshots directory.",
                                        "refresh-tellara --version 9.2 --objects WORKORDER,LABOR",
                                        List.of(
                                                        "--version <version>         required.",
                                                        "--objects <A,B>             required. Comma-separated object names.",
                                                        "--snapshots <dir>           Default snapshots/tellara."),
                                        List.of(
                                                        "Needs MXH_TELLARA_MCP_URL, and MXH_TELLARA_TOKEN if the endpoint wants one.",
                                                        "Follow it with compile-snapshots for the same version.")));
        // Shared constants can sit between literal lines; each prints exactly where it is placed
        // in the list.
        m.put(
                        "change-watch-stubs",
                        new Entry(
                                        Group.PUBLISH,
                                        "A rule-shaped YAML stub for every Change Watch item a profile does not model.",
                                        "change-watch-stubs --profile <id> [options]",
                                        List.of(
                                                        SHARED_PROFILE,
                                                        "--feed < file>               Default snapshots/tellara/change-watch/feed.md.",
                                                        "--out <dir>                 Default build/change-watch-stubs.",
                                                        SHARED_SEARCH_DIR,
                                                        SHARED_SET),
                                        List.of(
                                                        "Each stub carries since, evidence and empty assumptions; object and attribute are",
                                                        "left as prompts for a human to fill in.")));
        // The two notes are indented differently in the source, which has no effect: each string
        // prints as written, with no indent added.
        m.put(
                        "verify-psdi-shim",
                        new Entry(
                                        Group.PUBLISH,
                                        "Check every member mxh-psdi-shim declares against the real IBM psdi.* API.",
                                        "verify-psdi-shim [--corpus corpus/api] [--out < file>]",
                                        List.of(
                                                        "--corpus <dir>              harvested API corpus. Default corpus/api.",
                                                        "--out < file>                Default docs/psdi-shim-compat.md."),
                                        List.of("By name and JVM descriptor, per version. Static: never touches a live Maximo classpath.",
                                                "Exits non-zero on any gap.")));
        // Last Publish entry, so it ends the Publish block just before the Service heading in top.
        m.put(
                        "integration",
                        new Entry(
                                        Group.PUBLISH,
                                        "Build the versioned package www.acmeware.example consumes.",
                                        "integration [--out integration] [--check]",
                                        List.of(
                                                        "--out <dir>                 Default integration.",
                                                        "--check                     verify the package is current instead of writing it."),
                                        List.of("Releases, canonical copy, the claim registry, the report schema and the sample.",
                                                "No packs, no corpus, no product source.")));
        // First Service entry. Service is the last Group constant, so these commands end the
        // overview, just before the fixed "Start here" block.
        m.put(
                        "ui",
                        new Entry(
                                        Group.SERVICE,
                                        "Open mxh in your browser: a form for every command, live output, and your reports.",
                                        "ui [--port 0] [--no-open]",
                                        List.of(
                                                        "--port <n>                  Default 0, which picks a free port and prints the address.",
                                                        "--no-open                   print the address and do not open a browser."),
                                        List.of(
                                                        "Everything the page does is an ordinary mxh command run on this machine. Each form shows",
                                                        "the command line it builds, with a Copy button, so what you click once can go into a script",
                                                        "or CI. Type a command line into the bar at the top instead and the form fills itself in.",
                                                        "Reports a run writes open from the page. It listens on 127.0.0.1 only, needs no network,",
                                                        "and asks for the token in the address it prints. Run it from your project folder: relative",
                                                        "paths and ./mxh resolve there. Stop with Ctrl+C.")));
        // The "..." after --fixtures in the synopsis is display text marking the flag as
        // repeatable; nothing here enforces it.
        m.put(
                        "serve",
                        new Entry(
                                        Group.SERVICE,
                                        "A live OSLC endpoint over the fake, for driving an integration by hand.",
                                        "serve --profile <id> [--fixtures <dir>]... [--port 0]",
                                        List.of(
                                                        SHARED_PROFILE,
                                                        "--fixtures <dir>            a directory holding index.json. Repeatable.",
                                                        "--variants                  load fixture variants as well as the base rows.",
                                                        "--port <n>                  Default 0, which picks a free port and prints it.",
                                                        SHARED_SEARCH_DIR,
                                                        SHARED_SET),
                                        List.of("Runs until stdin closes or the process is stopped.")));
        // The --scrub description wraps onto a continuation line. The default attribute list is
        // only printed here; this class applies no scrubbing.
        m.put(
                        "record",
                        new Entry(
                                        Group.SERVICE,
                                        "Record real responses from a live Maximo into fixtures.",
                                        "record --base <url> --version 9.2 --os <structure> --object <NAME> [options]",
                                        List.of(
                                                        "--base <url>                required. e.g. https://host/maximo.",
                                                        "--version <version>         required.",
                                                        "--os <structure>            required. Object structure, e.g. mxapiwodetail.",
                                                        "--object <NAME>             required. Object name, e.g. WORKORDER.",
                                                        "--where <clause>            OSLC where clause.",
                                                        "--select <fields>           Default *.",
                                                        "--schema                    also fetch the JSON schema.",
                                                        "--schema-path <path>        Default /oslc/jsonschemas.",
                                                        "--api-path <path>           Default api.",
                                                        "--http <path>               an extra path to record. Repeatable.",
                                                        "--page-size <n>             Default 50.",
                                                        "--apikey-env <NAME>         environment variable holding the apikey header.",
                                                        "                            Default MXH_APIKEY.",
                                                        "--scrub <A,B>               attributes to blank. Default REPORTEDBY,PHONE,CHANGEBY,",
                                                        "                            PERSONID,EMAILADDRESS,DISPLAYNAME.",
                                                        "--out <dir>                 Default inputs."),
                                        List.of("The apikey is read from the environment and is never written to a file or a log.")));
        // Last entry, so it ends usageLine's list and the Service group. Its second note begins
        // with two spaces, which survive because notes get no added indent.
        m.put(
                        "mcp",
                        new Entry(
                                        Group.SERVICE,
                                        "Where the MCP server jar is. The CLI does not host it.",
                                        "mcp",
                                        List.of(),
                                        List.of(
                                                        "The server is a separate artefact so an agent can run it without the build classpath:",
                                                        "  java -jar mxh-mcp/target/mxh-mcp.jar      (or ~/.mxh/mxh-mcp.jar from a release)",
                                                        "This command prints that pointer and exits 2.")));
        // Wraps the map in a read-only view, so put or remove on COMMANDS throws
        // UnsupportedOperationException. m is local and is exposed only through this view, so the
        // table cannot change after construction.
        return Collections.unmodifiableMap(m);
    }

    /** Aliases that resolve to a canonical name. */
    public static final Map<String, String> ALIASES = Map.of("license", "licence");

    /** Resolve a possibly-aliased command name; null when it is not a command. */
    public static String canonical(String name) {
        // Names that are not aliases pass through unchanged; only "license" is rewritten, to
        // "licence".
        var resolved = ALIASES.getOrDefault(name, name);
        // Returns null, not the input, for anything absent from COMMANDS, including an alias whose
        // target is missing. For example, "license" becomes "licence", is found, and is returned;
        // "lic" stays "lic", is not found, and gives null.
        return COMMANDS.containsKey(resolved) ? resolved : null;
    }

    /** One line listing every command. */
    public static String usageLine() {
        // Joins the keys in insertion order with "|", giving "usage: mxh
        // <assess|verify-closure|birt|…|mcp> [options]". Aliases are not keys, so "license" never
        // appears here.
        return "usage: mxh <" + String.join("|", COMMANDS.keySet()) + "> [options]";
    }

    /**
     * Prints the overview to the given stream: a fixed header, one block per group that has
     * commands, a fixed starter list, then the exit-code and reference lines. Nothing is returned
     * and the map is only read.
     */
    public static void top(PrintStream out) {
        out.println("mxh — the IBM Maximo upgrade assessment and test harness.");
        out.println();
        // The fixed usage lines print before any group, so they appear even if every group were
        // skipped.
        out.println("usage: mxh <command> [options]");
        out.println("       mxh help <command>        everything that command takes");
        out.println();
        // Outer loop over groups and inner loop over every command, so each entry is examined once
        // per group. With five groups that is five passes over the table, and each group keeps the
        // insertion order of its own entries.
        for (var g : Group.values()) {
            // A fresh list per group collects its lines first, so the heading can be held back
            // until at least one command is known to belong.
            var lines = new ArrayList<String>();
            for (var e : COMMANDS.entrySet()) {
                // Enum constants are singletons, so comparing by identity with == is correct here.
                if (e.getValue().group() == g) {
                    // Two spaces, the name left-justified in a 20-character field, a space, then
                    // the summary. "assess" becomes "  assess" plus 14 padding spaces. A name
                    // longer than 20 characters would not be cut; it would push its summary to the
                    // right.
                    lines.add(String.format("  %-20s %s", e.getKey(), e.getValue().summary()));
                }
            }
            // Skips the heading and blank line for a group with no commands. Every group has
            // entries now, but an emptied group would otherwise print a bare title.
            if (lines.isEmpty()) {
                continue;
            }
            // Printed only after the emptiness check, so a heading is never followed by nothing.
            out.println(g.title());
            // Prints the collected lines in the order the inner loop found them, which is
            // insertion order within the group.
            lines.forEach(out::println);
            // The blank line after each printed group separates the blocks and also comes before
            // "Start here".
            out.println();
        }
        // The starter lines are fixed text, not taken from COMMANDS; renaming a command leaves
        // them stale unless they are edited as well.
        out.println("Start here");
        out.println("  mxh ui                    the same commands in a browser, with forms and live output");
        out.println("  mxh licence status        the packs' licence: free to use, no key needed");
        out.println("  mxh pack                  the shipped dictionaries, with integrity and signature");
        // A literal example invocation; its flags are not checked against the assess entry's flag
        // list.
        out.println("  mxh assess --from 7.6.1.3 --to 9.2 --scripts-only --out ./round-1");
        out.println();
        // These exit codes are printed text only; neither method in this class returns or sets an
        // exit code.
        out.println("Exit codes: 0 ok · 1 usage error or a gate failed · 2 bad input or I/O");
        // Points to help <command>, which command answers from the same in-memory table, so the
        // full reference needs no file on disk.
        out.println("`mxh help <command>` is the full reference on this machine. The longer prose version,");
        out.println("docs/cli-reference.md, ships with the source.");
    }

    /** One command, in full. Returns false when the name is not a command. */
    public static boolean command(String name, PrintStream out) {
        // Aliases are resolved first, so "help license" prints the licence entry rather than
        // failing.
        var key = canonical(name);
        // Unknown name: nothing is printed to the stream, and the false result leaves any error
        // message to the caller.
        if (key == null) {
            return false;
        }
        // get cannot return null here, because canonical has just confirmed the key is present.
        var e = COMMANDS.get(key);
        // The header uses the canonical key, not the name that was typed, so "license" prints "mxh
        // licence — Show the licence…".
        out.println("mxh " + key + " — " + e.summary());
        out.println();
        // Synopsis strings leave out the leading "mxh ", so it is added here and also in the
        // header line above.
        out.println("usage: mxh " + e.synopsis());
        // An empty flags list, as for version and mcp, prints neither the blank separator nor any
        // flag lines.
        if (!e.flags().isEmpty()) {
            out.println();
            // Adds a two-space indent to every flag line. Because the strings are pre-padded to
            // character 28, the descriptions line up at output column 30, and continuation lines
            // stay under them.
            e.flags().forEach(f -> out.println("  " + f));
        }
        // The same emptiness test for notes, so entries with List.of() notes end straight after
        // their flags.
        if (!e.notes().isEmpty()) {
            out.println();
            // Notes get no added indent, unlike flags, so any leading spaces must be written into
            // the note string itself.
            e.notes().forEach(n -> out.println(n));
        }
        // True tells the caller that the full entry was printed.
        return true;
    }
}
