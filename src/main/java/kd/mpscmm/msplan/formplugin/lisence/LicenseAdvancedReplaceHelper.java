/*
 * Checks the license group for advanced substitution. If the result carries a message, every
 * occurrence of the raw group number in it is replaced with the localized name before the result
 * is returned.
 */
package kd.mpscmm.msplan.formplugin.lisence;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class LicenseAdvancedReplaceHelper {

    public static LicenseCheckResult getReplaceLicenseCheckResult() {
        //高级替代 的权益号
        String groupNumber = "PRO_MMC_AS";
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup(groupNumber);
        String msg = checkResult.getMsg();
        // Only a non-empty message is rewritten; a result without one is returned unchanged.
        if (StringUtils.isNotEmpty(msg)) {
            // String.replace swaps every occurrence, so a message naming the group twice gets the
            // caption twice.
            String resMsg = msg.replace(groupNumber, ResManager.loadKDString("高级替代", "LicenseHighReplaceHelper_0", "mpscmm-msplan-formplugin"));
            checkResult.setMsg(resMsg);
        }
        return checkResult;
    }

}
