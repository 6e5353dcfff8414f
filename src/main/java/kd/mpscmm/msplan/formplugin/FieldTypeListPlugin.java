/*
 * List plugin that limits field-type records by the app and parent form the list was opened from,
 * and tags save and submit operations. setFilter adds no filter for the excluded apps and forms.
 * Otherwise it takes the mrp rules, then the mps rules, then falls back to matching fieldtype
 * against the app id. beforeDoOperation passes the list marker and app id as operation variables.
 */
package kd.mpscmm.msplan.formplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class FieldTypeListPlugin extends AbstractListPlugin {
    /**
     * Lists opened from these apps show every field type unfiltered.
     */
    private static final Set<String> excludeAppIds = new HashSet<>(16);
    private static final Set<String> excludeFormIds;
    
    static {
        excludeAppIds.add("msmpmm");
        excludeAppIds.add("msplan");
        excludeAppIds.add("pom");
        excludeAppIds.add("im");
        excludeAppIds.add("fmm");
        
        excludeFormIds = new HashSet<>(4);
        // 排除资源策略表单
        excludeFormIds.add("mrp_res_scheme");
    }
    
    @Override
    public void setFilter(SetFilterEvent e) {
        String appId = getView().getFormShowParameter().getAppId();
        // A null app id or parent form id becomes "" so the set lookups and equals checks never
        // meet null. An empty app id then ends in the fieldtype = "" filter unless the parent form
        // matches a rule.
        appId = appId == null ? "" : appId;
        
        // 父页面标识
        String pFromId = getView().getFormShowParameter().getParentFormId();
        pFromId = pFromId == null ? "" : pFromId;

        QFilter fieldFilter = null;
        // 排除的应用不过滤
        if (excludeAppIds.contains(appId)) {
            return;
        }
        // 排除的父表单不过滤
        if (excludeFormIds.contains(pFromId)) {
            return;
        }
        
        if (isMrpRelatedApp(appId, pFromId)) {
            fieldFilter = buildMrpRelatedFilter(pFromId);
        }
        else if (isMpsRelatedApp(appId, pFromId)) {
            fieldFilter = buildMpsRelatedFilter(pFromId);
        }
        else if (isNeedFilter(appId, pFromId)) {
            fieldFilter = new QFilter("fieldtype", "=", appId);
        }
        
        if (fieldFilter != null) {
            e.getCustomQFilters().add(fieldFilter);
        }
    }
    
    /**
     * 是否为mrp相关的应用或父表单
     */
    private boolean isMrpRelatedApp(String appId, String parentFormId) {
        // Either the mrp app or the mrp parameter form as parent selects the mrp rules.
        return "mrp".equals(appId) || "mrp_appparameter".equals(parentFormId);
    }
    
    /**
     * 是否为mps应用
     */
    private boolean isMpsRelatedApp(String appId, String parentFormId) {
        return "mps".equals(appId);
    }
    
    private QFilter buildMrpRelatedFilter(String parentFormId) {
        // 如果是能力评估，允许选择mps字段
        if ("mps_capability_assess".equals(parentFormId)) {
            // In the mrp context, capability assessment allows mps fields only.
            return new QFilter("fieldtype", "=", "mps");
        }
        // Other mrp cases allow the default type "0" and mrp.
        return new QFilter("fieldtype", "in", new String[] {"0", "mrp"});
    }
    
    private QFilter buildMpsRelatedFilter(String parentFormId) {
        // 如果是推演方案，允许选择mps/mrp/默认字段
        if ("mps_planprogram".equals(parentFormId)) {
            return new QFilter("fieldtype", "in", new String[] {"0", "mrp", "mps"});
        }
        // 日程池的运行方案允许选择mrp/默认字段
        if ("mps_orderpoolrunplan".equals(parentFormId)) {
            return new QFilter("fieldtype", "in", new String[] {"0", "mrp"});
        }
        // Any other mps parent form allows mps fields only.
        return new QFilter("fieldtype", "=", "mps");
    }

    private boolean isNeedFilter(String appId, String parentFormId) {
        // This returns true for every input, so each app not handled above is filtered by
        // fieldtype equal to its own app id.
        return true;
    }
    
    /**
     * 保存、提交前传入列表标识和当前应用id
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Only save and submit carry "operate_list" = "list" and the current app id to the
        // operation.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            operate.getOption().setVariableValue("operate_list", "list");
            operate.getOption().setVariableValue("appId", this.getView().getFormShowParameter().getAppId());
        }
    }
}
