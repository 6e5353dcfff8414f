/*
 * Opens the two allocation dialogs as modal forms that share one setup: both get the entity
 * number, the caption and the caller's close callback, and each then adds its own parameters
 * before the view shows it.
 */
package kd.mpscmm.msplan.mservice.service.alloc.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.FilterParams;
import kd.mpscmm.msplan.mservice.service.alloc.pojo.TreeNodeParams;

/**
 * Opens the allocation dialogs: the field-tree picker (returns a JSON array of {id, text}) and the
 * data filter editor (returns a HashMap with filterJson and filterDesc).
 */
public class AllocPageShowHelper {
    public static final String FORM_ATTRIBUTE_TREE = "msplan_allocattrtree";
    public static final String FORM_DATA_FILTER = "msplan_allocdatafilter";

    public static void showAttributeTreePage(IFormView view, String entityNumber, TreeNodeParams params, CloseCallBack callBack, String caption) {
        FormShowParameter parameter = newParameter(FORM_ATTRIBUTE_TREE, entityNumber, callBack, caption);
        // The tree parameters travel as one JSON string that fastjson builds from the
        // TreeNodeParams getters, so a field added there needs a getter to be sent.
        parameter.setCustomParam("treeNodeParams", JSON.toJSONString(params));
        view.showForm(parameter);
    }

    public static void showDataFilterPage(IFormView view, String entityNumber, FilterParams params, CloseCallBack callBack, String caption) {
        FormShowParameter parameter = newParameter(FORM_DATA_FILTER, entityNumber, callBack, caption);
        // Unlike the tree parameters, the filter is passed as two plain strings rather than as one
        // serialized object.
        parameter.setCustomParam("filterJson", params.getFilterJson());
        parameter.setCustomParam("filterDesc", params.getFilterDesc());
        view.showForm(parameter);
    }

    private static FormShowParameter newParameter(String formId, String entityNumber, CloseCallBack callBack, String caption) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        // Every dialog opened through this helper uses the modal show type.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entityNumber", entityNumber);
        parameter.setCloseCallBack(callBack);
        return parameter;
    }
}
