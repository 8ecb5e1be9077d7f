package au.com.tellara.mxh.model;

/** The evidence classes a finding carries. */
public enum Confidence {
    ;

    public static Confidence parse(String code) {
        throw new UnsupportedOperationException("issue 8: model.Confidence");
    }

    public String summary() {
        throw new UnsupportedOperationException("issue 8: model.Confidence");
    }

    public String permittedWording() {
        throw new UnsupportedOperationException("issue 8: model.Confidence");
    }

    public String publishedLimit() {
        throw new UnsupportedOperationException("issue 8: model.Confidence");
    }

    public boolean isStated() {
        throw new UnsupportedOperationException("issue 8: model.Confidence");
    }
}
