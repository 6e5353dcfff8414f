package kd.bos.exception;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class KDException extends RuntimeException {
    private ErrorCode errorCode;

    public KDException(String message) {
        super(message);
    }

    public KDException(ErrorCode code, Object... args) {
        this(null, code, args);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
    }

    private static String format(ErrorCode code, Object... args) {
        String s = code.getMessage();
        for (int i = 0; args != null && i < args.length; i++) {
            s = s.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return s;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
