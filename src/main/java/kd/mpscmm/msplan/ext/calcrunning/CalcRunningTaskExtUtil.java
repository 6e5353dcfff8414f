/*
 * Reads the deployment settings of running calculation tasks from JVM system properties.
 */
package kd.mpscmm.msplan.ext.calcrunning;

/**
 * Settings of running calculation tasks that a deployment may change.
 */
public class CalcRunningTaskExtUtil {
    /** System property that sets how often a failed service call of a plan row is sent again. */
    public static final String SEND_FAIL_RETRY_COUNT = "mpscmm.msplan.schedule.sendFailRetryCount";

    /** How often a failed send is retried; none unless the property sets it. */
    public static int getSendFailRetryCount() {
        // Integer.getInteger reads the system property on every call, so a changed value takes
        // effect at once; a missing or non-numeric value gives 0.
        return Integer.getInteger(SEND_FAIL_RETRY_COUNT, 0);
    }
}
