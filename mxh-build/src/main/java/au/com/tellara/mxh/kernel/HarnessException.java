package au.com.tellara.mxh.kernel;

/** A failure the user can act on: bad input or I/O. mxh prints its message and exits 2. */
public class HarnessException extends RuntimeException {

    public HarnessException(String message) {
        super(message);
    }

    public HarnessException(String message, Throwable cause) {
        super(message, cause);
    }
}
