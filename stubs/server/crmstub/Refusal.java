// Stand-in for the CRM server: an action's refusal, answered as a Result with its code and message.
package crmstub;

/**
 * Thrown by an action that refuses the request; the server answers
 * {@code {resultCode: code, errorMsg: message}}.
 */
public class Refusal extends Exception {

    private static final long serialVersionUID = 1L;

    /** The code the app's callbacks read as a session error: they send the user to the login. */
    public static final int SESSION_ERROR = 402;
    /** Codes the app's status enum names. */
    public static final int USER_NOT_FOUND = 502;
    public static final int FORBIDDEN = 501;
    /** A request the server can't serve (a missing or wrong field, a wrong code): the app's server-error code. */
    public static final int BAD_REQUEST = 505;
    /** A wrong password; the login screen offers to recover it. */
    public static final int WRONG_PASSWORD = 40000;

    private final int code;

    public Refusal(int code, String message) {
        super(message);
        this.code = code;
    }

    public int code() {
        return code;
    }
}
