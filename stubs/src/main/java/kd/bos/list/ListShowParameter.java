package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private boolean f7ClickByFilter = true;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    private boolean showApproved = true;

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public boolean isF7ClickByFilter() {
        return f7ClickByFilter;
    }

    public void setF7ClickByFilter(boolean f7ClickByFilter) {
        this.f7ClickByFilter = f7ClickByFilter;
    }

    private java.util.List<Long> useOrgIds;

    public void setHasRight(boolean hasRight) {
    }

    public void setShowFilter(boolean showFilter) {
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
    }

    public void setF7Style(int f7Style) {
    }

    public void setShowFullScreen(boolean showFullScreen) {
    }

    public java.util.List<Long> getUseOrgIds() {
        return useOrgIds;
    }

    public void setUseOrgIds(java.util.List<Long> useOrgIds) {
        this.useOrgIds = useOrgIds;
    }
}
