package kd.bos.list.query;

/** Stand-in for the platform's list page-row cache: the stand-in reads every list anew, so it keeps none. */
public class PageRowCacheUtils {
    public static void clearPageRowcache(String pageId, String listKey) {
    }
}
