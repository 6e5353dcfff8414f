package kd.bos.form;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class FormShowParameter implements Serializable {
    private String formId;
    private String appId;
    private String parentFormId;
    private String parentPageId;
    private String pageId;
    private String caption;
    private Object pkId;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private Map<String, Object> customParams = new HashMap<>();
    private kd.bos.bill.OperationStatus status = kd.bos.bill.OperationStatus.ADDNEW;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams.putAll(customParams);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public kd.bos.bill.OperationStatus getStatus() {
        return status;
    }

    public void setStatus(kd.bos.bill.OperationStatus status) {
        this.status = status;
    }

    private boolean showTitle = true;
    private boolean showClose = true;

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    private final java.util.List<String> custPlugins = new java.util.ArrayList<>();

    /** A plug-in the opener adds to the form it opens. */
    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }

    public java.util.List<String> getCustPlugins() {
        return custPlugins;
    }

    public FormShowParameter getShowParameter() {
        return this;
    }


    /** A show parameter from a map: "formId" names the form, the other entries are custom parameters. */
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        FormShowParameter p = new FormShowParameter();
        map.forEach((k, v) -> {
            if ("formId".equals(k)) {
                p.setFormId((String) v);
            } else {
                p.setCustomParam(k, v);
            }
        });
        return p;
    }
}
