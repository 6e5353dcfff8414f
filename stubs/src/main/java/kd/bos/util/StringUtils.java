package kd.bos.util;

/** Stand-in for the platform's class of this name: the same helpers as kd.bos.dataentity.utils.StringUtils. */
public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
