package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public interface Row {
    Object get(String field);

    Long getLong(String field);

    String getString(String field);

    Date getDate(String field);

    BigDecimal getBigDecimal(String field);
}
