package au.com.tellara.mxh.build.readiness;

import java.util.List;

/**
 * One upgrade task: what was found, why it matters, what to do, when it is done, who does it and
 * in which phase, with the evidence behind it and the documentation that explains it.
 */
public record Action(String id, Bucket bucket, String title, String found, String why, String todo,
                     String doneWhen, String owner, String when, List<String> evidence, List<Source> sources) {

    /** How a task is acted on, in the order a build sheet lists them. */
    public enum Bucket { MUST_FIX, REWIRE, RETEST, CHECK, CLEAN_UP }

    /** A page that explains a task. */
    public record Source(String label, String url) {}

    public Action {
        evidence = List.copyOf(evidence);
        sources = List.copyOf(sources);
    }
}
