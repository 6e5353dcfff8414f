package kd.bos.exception;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class BosErrorCode {
    public static final ErrorCode sQL = new ErrorCode("sQL", "{0}");
    public static final ErrorCode bOS = new ErrorCode("bOS", "{0}");
}
