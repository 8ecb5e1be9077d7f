package au.com.tellara.mxh.model;

import java.util.Locale;

/**
 * The evidence classes a finding carries: how it was established, how it may be worded where it is
 * published, and what it may not be taken to show.
 */
public enum Confidence {

    STATED("IBM states it: a fix list, a documented behaviour change or a removal IBM published.",
            "IBM states that ...", "That the change touches this system: IBM's statement is about the release.", true),
    MEASURED("Measured by comparing dictionaries: IBM's shipped dictionaries of the two releases, or the "
            + "customer's own export against the target's.",
            "The target release no longer ships ... / ships ... differently.",
            "That the release notes say so, or that anything fails before it is run.", true),
    CITED("Found at a cited line of what the customer supplied.",
            "Your code at <site> uses ...", "That code the customer did not supply is clean.", true),
    INFERRED("Reasoned from a pattern in what was supplied; a person confirms it.",
            "This may ... ; confirm by ...", "That it breaks: it is a lead to check, not a result.", false);

    private final String summary;
    private final String permittedWording;
    private final String publishedLimit;
    private final boolean stated;

    Confidence(String summary, String permittedWording, String publishedLimit, boolean stated) {
        this.summary = summary;
        this.permittedWording = permittedWording;
        this.publishedLimit = publishedLimit;
        this.stated = stated;
    }

    /** The class of a finding's confidence code, in any case; IllegalArgumentException for an unknown code. */
    public static Confidence parse(String code) {
        return valueOf(code.trim().toUpperCase(Locale.ROOT));
    }

    public String summary() {
        return summary;
    }

    /** How a finding of this class may be worded where it is published. */
    public String permittedWording() {
        return permittedWording;
    }

    /** What a finding of this class may not be taken to show. */
    public String publishedLimit() {
        return publishedLimit;
    }

    /** True when a finding of this class may be stated as a fact, without a hedge. */
    public boolean isStated() {
        return stated;
    }
}
