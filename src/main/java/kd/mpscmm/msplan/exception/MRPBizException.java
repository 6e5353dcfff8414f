/*
 * Wraps KDBizException so that the message of an error code is filled with arguments when the
 * exception is thrown.
 */
package kd.mpscmm.msplan.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Business exception of the planning application: the error code's message is a format whose %s
 * places the arguments fill.
 */
public class MRPBizException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public MRPBizException(ErrorCode code, Object... args) {
        // With no arguments the message is used as is, so a literal % in it is not read as a
        // format; with arguments, "%s not found" and X become "X not found".
        super(new ErrorCode(code.getCode(), args == null || args.length == 0 ? code.getMessage()
                : String.format(code.getMessage(), args)));
    }
}
