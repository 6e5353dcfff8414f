package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

/**
 * Stand-in for the platform's base-data field control: written from the project's calls only. A
 * user's F7 fires beforeF7Select, then opens the base entity's list; the row chosen there comes back
 * into the field.
 */
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void f7(int row) {
        MainEntityType type = view.getModel().getDataEntityType();
        IDataEntityProperty property = type.findProperty(key);
        ListShowParameter lsp = ShowFormHelper.createShowListForm(property instanceof kd.bos.entity.property.MulBasedataProp
                ? ((kd.bos.entity.property.MulBasedataProp) property).getBaseEntityId() : ((BasedataProp) property).getBaseEntityId(), false);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, property, row, lsp);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(evt);
            if (evt.isCancel()) {
                return;
            }
        }
        ListShowParameter shown = (ListShowParameter) evt.getFormShowParameter();
        shown.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        if (shown.getCloseCallBack() == null) {
            // a plug-in's own callback replaces the field's fill
            shown.setCloseCallBack(new CloseCallBack(this, "f7:" + row));
        }
        view.showForm(shown);
    }

    /** The F7 list closed: its chosen row becomes the field's value. */
    public void f7Closed(String actionId, Object returnData) {
        if (returnData instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) returnData).isEmpty()) {
            int row = Integer.parseInt(actionId.substring(3));
            Object pk = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
            if (row < 0) {
                view.getModel().setValue(key, pk);
            } else {
                view.getModel().setValue(key, pk, row);
            }
            for (kd.bos.form.field.events.AfterF7SelectListener l : new ArrayList<>(afterF7SelectListeners)) {
                l.afterF7Select(new kd.bos.form.field.events.AfterF7SelectEvent(this));
            }
        }
    }

    /**
     * f7 never reads this flag in this stub, so the F7 list opens the same way whatever is set,
     * unlike the platform, where it turns on choosing several rows in the F7 list.
     */
    private boolean f7MultipleSelect;

    public void setF7MultipleSelect(boolean f7MultipleSelect) {
        this.f7MultipleSelect = f7MultipleSelect;
    }

    private final List<kd.bos.form.field.events.AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();

    public void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    /** A click on the field from code or by the user opens its F7 for the current row. */
    @Override
    public void click() {
        f7(-1);
    }
}
