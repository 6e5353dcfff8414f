package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class ShowFormHelper {
    /** A look-up list of the entity, opened modal as the platform's F7 list form. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(formId);
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    /**
     * This stub ignores showApproved and returns the same list form as the two-argument call,
     * whereas the platform uses it to filter the listed data by audit status.
     */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int showApproved) {
        return createShowListForm(formId, isMultiSelect);
    }

    public static String getBizAppId(FormShowParameter parameter) {
        return parameter.getAppId();
    }
}
