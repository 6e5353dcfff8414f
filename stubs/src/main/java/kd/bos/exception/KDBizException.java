package kd.bos.exception;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class KDBizException extends KDException {
    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(ErrorCode code, Object... args) {
        super(code, args);
    }
}
