package kd.bos.form;

import java.util.List;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface IClientViewProxy {
    /** Sends one row's values to the client's grid of the entry. */
    void appendRow(String entryKey, List<Object> rowValues);

    void invokeControlMethod(String key, String methodName, Object... args);
}
