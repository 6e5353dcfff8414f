package kd.bos.db;

import java.sql.ResultSet;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
