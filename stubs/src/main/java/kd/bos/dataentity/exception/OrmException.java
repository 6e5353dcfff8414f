package kd.bos.dataentity.exception;

import kd.bos.exception.KDException;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class OrmException extends KDException {
    public OrmException(String message) {
        super(message);
    }
}
