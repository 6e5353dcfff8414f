package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/**
 * Stand-in for the platform's licence service. There is no licence server here: every check is
 * refused, and no setting, key or date changes that.
 */
public class LicenseServiceHelper {
    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(false, "No licence for " + groupNumber + ".");
    }
}
