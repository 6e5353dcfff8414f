package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.OnGetControlArgs;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public abstract class AbstractFormPlugin implements ClickListener, ItemClickListener {
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control c = getControl(key);
            c.addClickListener(this);
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Toolbar t = getControl(key);
            t.addItemClickListener(this);
        }
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    public void onGetControl(OnGetControlArgs e) {
    }

    public void customEvent(kd.bos.form.events.CustomEventArgs e) {
    }

    public void beforeClosed(kd.bos.form.events.BeforeClosedEvent e) {
    }

    public void afterCopyData(EventObject e) {
    }

    public void beforeImportData(kd.bos.entity.datamodel.events.BeforeImportDataEventArgs e) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void beforeDeleteRow(kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs e) {
    }

    public void afterDeleteRow(kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs e) {
    }

    public void loadCustomControlMetas(kd.bos.form.events.LoadCustomControlMetasArgs e) {
    }

}
