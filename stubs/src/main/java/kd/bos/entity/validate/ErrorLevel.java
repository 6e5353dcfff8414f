package kd.bos.entity.validate;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public enum ErrorLevel {
    Warning, Error, FatalError
}
