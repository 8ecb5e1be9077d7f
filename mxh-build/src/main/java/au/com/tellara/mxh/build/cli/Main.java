package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.HarnessException;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The mxh command line: parses the options and hands them to the command named first. */
public final class Main {

    private Main() {}

    public static void main(String[] args) {
        System.exit(run(args, System.out, System.err));
    }

    /** The exit code of one command line: 0 ok, 1 usage error or a gate failed, 2 bad input or I/O. */
    static int run(String[] args, PrintStream out, PrintStream err) {
        String name = args.length == 0 ? "help" : args[0];
        if (name.equals("--version")) name = "version";
        try {
            if (name.equals("help")) {
                if (args.length < 2) {
                    Help.top(out);
                    return 0;
                }
                if (Help.command(args[1], out)) return 0;
                err.println(Help.usageLine());
                return 1;
            }
            String command = Help.canonical(name);
            if (command == null) {
                err.println(Help.usageLine());
                return 1;
            }
            Map<String, List<String>> o = options(args);
            Path root = Path.of("").toAbsolutePath();
            switch (command) {
                case "version":
                    out.println(Doctor.versionLine());
                    return 0;
                case "doctor":
                    return Doctor.run(o, out);
                case "update":
                    return Update.run(o, out);
                case "fixes":
                    return Fixes.run(o);
                case "birt":
                    return Birt.run(o, root);
                case "verify-closure":
                    return VerifyClosure.run(o, root);
                case "integration":
                    return Integration.run(o, root);
                default:
                    err.println("mxh " + command + " is not part of this build. Run mxh help for the commands it has.");
                    return 1;
            }
        } catch (HarnessException e) {
            err.println("mxh: " + e.getMessage());
            return 2;
        }
    }

    /** {@code --name value} pairs after the command; a repeated flag keeps every value, and a
        flag with no value maps to an empty list. */
    static Map<String, List<String>> options(String[] args) {
        Map<String, List<String>> o = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            if (!args[i].startsWith("--")) {
                throw new HarnessException("unexpected argument " + args[i] + ": options are written --name value");
            }
            List<String> values = o.computeIfAbsent(args[i].substring(2), k -> new ArrayList<>());
            if (i + 1 < args.length && !args[i + 1].startsWith("--")) values.add(args[++i]);
        }
        return o;
    }

    /** The first value of an option, or {@code def} when it was not given a value. */
    public static String one(Map<String, List<String>> o, String name, String def) {
        List<String> v = o.get(name);
        return v == null || v.isEmpty() ? def : v.get(0);
    }

    /** The first value of an option that must be given. */
    public static String required(Map<String, List<String>> o, String name) {
        String v = one(o, name, null);
        if (v == null || v.isBlank()) throw new HarnessException("--" + name + " is required");
        return v;
    }
}
