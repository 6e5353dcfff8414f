/*
 * Opens forms for a console client and drives their plug-ins through the open, bind, operation,
 * confirm, close and row events in a fixed order. show builds the view, links it to its parent
 * page and calls open, which creates the model and the plug-ins and then loads or creates data
 * before binding. Controls are made lazily by getControl from the metadata kind or the field's
 * property type and are cached by key. Operations run against Store, and the results and messages
 * go to Client as text. describe renders the model and control states as lines of text.
 */
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Client;
import kd.bos.stub.Meta;
import kd.bos.stub.Store;

/**
 * Stand-in for the platform's form view: it holds the model, the controls by key, the page cache and
 * the plug-ins named in the form's metadata, and fires their events in the platform's order.
 */
public class FormView implements IFormView {
    /** Control kinds of the metadata's "controls" and the classes that stand for them. */
    public static final Map<String, String> CONTROL_CLASSES = new HashMap<>();
    private static final String[] KNOWN_OPS = {"saveandnew", "newentry", "deleteentry", "save", "submit", "unsubmit", "audit", "unaudit", "delete", "new",
        "refresh", "close", "modify", "view", "enable", "disable", "donothing"};
    private static int pages;

    static {
        CONTROL_CLASSES.put("toolbar", "kd.bos.form.control.Toolbar");
        CONTROL_CLASSES.put("entry", "kd.bos.form.control.EntryGrid");
        CONTROL_CLASSES.put("wizard", "kd.bos.form.container.Wizard");
        CONTROL_CLASSES.put("container", "kd.bos.form.container.Container");
        CONTROL_CLASSES.put("label", "kd.bos.form.control.Label");
        CONTROL_CLASSES.put("codeedit", "kd.bos.form.control.CodeEdit");
        CONTROL_CLASSES.put("basedata", "kd.bos.form.field.BasedataEdit");
        CONTROL_CLASSES.put("button", "kd.bos.form.control.Button");
        CONTROL_CLASSES.put("billlist", "kd.bos.list.BillList");
        CONTROL_CLASSES.put("treeentrygrid", "kd.bos.form.control.TreeEntryGrid");
        CONTROL_CLASSES.put("time", "kd.bos.form.field.TimeEdit");
        CONTROL_CLASSES.put("entry", "kd.bos.form.control.EntryGrid");
        CONTROL_CLASSES.put("cardentry", "kd.bos.form.cardentry.CardEntry");
        CONTROL_CLASSES.put("tab", "kd.bos.form.container.Tab");
        CONTROL_CLASSES.put("custom", "kd.bos.ext.form.control.CustomControl");
        CONTROL_CLASSES.put("treeview", "kd.bos.form.control.TreeView");
        CONTROL_CLASSES.put("search", "kd.bos.form.control.Search");
        CONTROL_CLASSES.put("filtergrid", "kd.bos.form.control.FilterGrid");
        CONTROL_CLASSES.put("label", "kd.bos.form.control.Label");
        CONTROL_CLASSES.put("treeview", "kd.bos.form.control.TreeView");
        CONTROL_CLASSES.put("search", "kd.bos.form.control.Search");
        CONTROL_CLASSES.put("vector", "kd.bos.form.control.Vector");
        CONTROL_CLASSES.put("entry", "kd.bos.form.control.EntryGrid");
        CONTROL_CLASSES.put("qty", "kd.bos.form.field.QtyEdit");
        CONTROL_CLASSES.put("mulcombo", "kd.bos.form.field.MulComboEdit");
        CONTROL_CLASSES.put("datetime", "kd.bos.form.field.DateTimeEdit");
        CONTROL_CLASSES.put("image", "kd.bos.form.control.Image");
    }

    protected final Meta meta;
    protected final FormShowParameter param;
    protected FormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Object> controls = new HashMap<>();
    protected final Map<String, Boolean> enabled = new LinkedHashMap<>();
    /** Row-level enable states, held by the row itself: a deleted or rebuilt row takes them away. */
    private final Map<DynamicObject, Map<String, Boolean>> rowEnabled = new java.util.IdentityHashMap<>();
    protected final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final String pageId = "page" + (++pages);
    protected FormView parent;
    protected Object returnData;
    protected boolean closed;
    protected boolean openedByList;

    protected FormView(Meta meta, FormShowParameter param) {
        this.meta = meta;
        this.param = param;
        param.setPageId(pageId);
    }

    /** Opens a form as the client does: the view, then the plug-ins' lifecycle. */
    public static FormView show(FormShowParameter param, FormView parent) {
        FormView view = param instanceof ListShowParameter ? new ListView((ListShowParameter) param)
                : new FormView(Meta.get(param.getFormId()), param);
        view.parent = parent != null ? parent : Client.view(param.getParentPageId());
        if (view.parent != null) {
            parent = view.parent;
            if (param.getParentFormId() == null) {
                param.setParentFormId(parent.getEntityId());
            }
            if (param.getAppId() == null) {
                param.setAppId(parent.param.getAppId());
            }
            param.setParentPageId(parent.pageId);
        }
        Client.push(view);
        Client.say(view, "open", view.caption());
        view.open();
        return view;
    }

    protected String caption() {
        return param.getFormId() + (param.getPkId() == null ? "" : " " + param.getPkId()) + " (" + param.getOpenStyle().getShowType() + ")"
                + (param.getCustomParams().isEmpty() ? "" : " params " + param.getCustomParams());
    }

    protected void createPlugins(List<String> classNames) {
        for (String name : classNames) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
    }

    protected void open() {
        model = new FormDataModel(meta.getType(), this);
        createPlugins(meta.getPlugins());
        createPlugins(param.getCustPlugins());
        plugins.forEach(AbstractFormPlugin::initialize);
        customize();
        refreshEntityType();
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
        plugins.forEach(p -> p.preOpenForm(new PreOpenFormEventArgs(param)));
        if (param.getPkId() != null) {
            model.load(param.getPkId());
            plugins.forEach(p -> p.afterLoadData(new EventObject(this)));
        } else {
            model.createNewData();
            plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
        }
        bind();
    }

    protected void bind() {
        plugins.forEach(p -> p.beforeBindData(new EventObject(this)));
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
        model.setInitialized(true);
        model.setDataChanged(false);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.propertyChanged(e);
        }
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public String getEntityId() {
        return meta.getId();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return pageCache.get(key);
            }

            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            public void remove(String key) {
                pageCache.remove(key);
            }

            public String getPageId() {
                return pageId;
            }
        };
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Object c = controls.get(key);
        if (c == null && (customControls.contains(key) || controlClass(key) == null)) {
            c = customControl(key);
            if (c != null) {
                controls.put(key, c);
            }
        }
        if (c == null) {
            c = customControl(key);
            if (c != null) {
                controls.put(key, c);
                return (T) c;
            }
            String cls = controlClass(key);
            if (cls == null) {
                return null;
            }
            try {
                Control control = (Control) Class.forName(cls).getDeclaredConstructor().newInstance();
                control.setKey(key);
                control.setView(this);
                controls.put(key, c = control);
                if (control instanceof kd.bos.form.control.Toolbar) {
                    plugins.forEach(((kd.bos.form.control.Toolbar) control)::addItemClickListener);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return (T) c;
    }

    protected String controlClass(String key) {
        String kind = meta.getControls().get(key);
        if (kind != null) {
            return CONTROL_CLASSES.getOrDefault(kind.split(":")[0], "kd.bos.form.control.Control");
        }
        IDataEntityProperty p = (model == null ? meta.getType() : model.getDataEntityType()).findProperty(key);
        if (p == null) {
            return null;
        }
        String edit = p instanceof kd.bos.entity.property.MulBasedataProp ? "MulBasedataEdit" : p instanceof BasedataProp ? "BasedataEdit" : p instanceof ComboProp ? "ComboEdit"
                : p instanceof DecimalProp ? "DecimalEdit" : p instanceof BooleanProp ? "CheckBoxEdit"
                : p instanceof DateTimeProp ? "DateEdit" : p instanceof TextProp ? "TextEdit" : p instanceof FieldProp ? "FieldEdit" : null;
        return edit != null ? "kd.bos.form.field." + edit : CONTROL_CLASSES.getOrDefault(p instanceof EntryProp ? "entry" : "", "kd.bos.form.control.Control");
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        show(parameter, this);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            IDataEntityProperty p = model.getDataEntityType().findProperty(k);
            DynamicObjectCollection rows = p == null || !(((DynamicProperty) p).getParent() instanceof EntryType) ? null
                    : model.getEntryEntity(((DynamicProperty) p).getParent().getName());
            if (rows != null && row >= 0 && row < rows.size()) {
                rowEnabled.computeIfAbsent(rows.get(row), r -> new HashMap<>()).put(k, enable);
            }
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String k : keys) {
            visible.put(k, show);
        }
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
        // Only an EntryGrid already created under this key is rebound here; for any other key this
        // stub does nothing, while the platform refreshes that control on the client.
        if (controls.get(key) instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) controls.get(key)).bindData();
        }
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void showTipNotification(String message) {
        Client.say(this, "tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        Client.say(this, "error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Client.say(this, "success", message);
    }

    @Override
    public void showMessage(String message) {
        Client.say(this, "message", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Client.say(this, "confirm", message);
        Client.confirm(this, options, listener);
    }

    /** The user's answer to a confirm this view showed. */
    public void confirmAnswered(ConfirmCallBackListener listener, kd.bos.form.MessageBoxResult result) {
        if (listener.getPlugin() == this) {
            if (result == kd.bos.form.MessageBoxResult.Yes) {
                model.setDataChanged(false);
                close();
            }
            return;
        }
        kd.bos.form.events.MessageBoxClosedEvent e = new kd.bos.form.events.MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (listener.getPlugin() == null || listener.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        }
    }

    protected String operationType(String key) {
        String t = meta.getOperations().get(key);
        if (t != null) {
            return t.split(":")[0];
        }
        for (String k : KNOWN_OPS) {
            if (k.equals(key)) {
                return k;
            }
        }
        return "donothing";
    }

    protected ListSelectedRowCollection selectedData() {
        return null;
    }

    /** Operation types and the operate classes a plug-in sees as the event's source. */
    public static final Map<String, String> OPERATE_CLASSES = new HashMap<>();

    static {
        OPERATE_CLASSES.put("save", "kd.bos.entity.operate.Save");
        OPERATE_CLASSES.put("submit", "kd.bos.entity.operate.Submit");
        OPERATE_CLASSES.put("audit", "kd.bos.entity.operate.Audit");
        OPERATE_CLASSES.put("delete", "kd.bos.entity.operate.Delete");
        OPERATE_CLASSES.put("donothing", "kd.bos.entity.operate.Donothing");
        OPERATE_CLASSES.put("saveandnew", "kd.bos.entity.operate.SaveAndNew");
        OPERATE_CLASSES.put("newentry", "kd.bos.form.operate.formop.NewEntry");
        OPERATE_CLASSES.put("deleteentry", "kd.bos.form.operate.formop.DeleteEntry");
    }

    protected AbstractOperate createOperate(String type, String key) {
        try {
            AbstractOperate op = (AbstractOperate) Class.forName(OPERATE_CLASSES.getOrDefault(type, "kd.bos.form.operate.FormOperate"))
                    .getDeclaredConstructor().newInstance();
            op.setOperateKey(key);
            op.setType(type);
            op.setView(this);
            if (pendingOption != null) {
                op.setOption(pendingOption);
                pendingOption = null;
            }
            return op;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        String type = operationType(operateKey);
        AbstractOperate operate = createOperate(type, operateKey);
        OperationResult result = new OperationResult();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, operateKey, selectedData());
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                return result;
            }
        }
        if (!operate.getOption().getVariables().isEmpty()) {
            Client.say(this, "operation " + operateKey + " option", new java.util.TreeMap<>(operate.getOption().getVariables()).toString());
        }
        if (!runOperation(type, operateKey)) {
            result.setSuccess(false);
            return result;
        }
        if (hasPk(model.getDataEntity().getPkValue())) {
            result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, selectedData(), result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** Runs the operation's own work; false when it failed and the after event is not fired. */
    protected boolean runOperation(String type, String key) {
        DynamicObject data = model.getDataEntity();
        // Operations here do only the work in these cases, writing straight to Store; the platform
        // runs them through its operation service, with validators and operation plug-ins, which
        // this stub skips apart from the required-field check in mustInputFilled.
        switch (type) {
            case "submit":
            case "audit":
                for (String f : new String[] {"billstatus", "status"}) {
                    if (data.getDynamicObjectType().getProperty(f) != null) {
                        data.set(f, "submit".equals(type) ? "B" : "C");
                    }
                }
                // fall through: the record is stored as well
            case "save":
            case "saveandnew":
                if (!mustInputFilled(key)) {
                    return false;
                }
                Store.get().save(data);
                param.setPkId(data.getPkValue());
                model.setDataChanged(false);
                Client.say(this, "success", key + " succeeded");
                if ("saveandnew".equals(type)) {
                    runOperation("new", key);
                }
                return true;
            case "delete":
                if (hasPk(data.getPkValue())) {
                    Store.get().delete(meta.getId(), data.getPkValue());
                }
                Client.say(this, "success", key + " succeeded");
                return true;
            case "new":
                param.setPkId(null);
                model.createNewData();
                plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
                bind();
                return true;
            case "refresh":
                if (hasPk(data.getPkValue())) {
                    model.load(data.getPkValue());
                    plugins.forEach(p -> p.afterLoadData(new EventObject(this)));
                    bind();
                }
                return true;
            case "close":
                close();
                return true;
            case "newentry":
            case "insertentry": {
                // "newentry:caption:ENTRY" names the entry; else the first one. insertentry adds the row at the current row.
                String[] def = meta.getOperations().getOrDefault(key, "").split(":");
                String entry = def.length > 2 ? def[2] : model.getDataEntityType().getAllEntities().keySet().iterator().next();
                model.insertEntryRow(entry, "newentry".equals(type) ? model.getEntryRowCount(entry) : model.getEntryCurrentRowIndex(entry));
                return true;
            }
            case "deleteentry": {
                String entry = model.getDataEntityType().getAllEntities().keySet().iterator().next();
                kd.bos.form.control.EntryGrid grid = getControl(entry);
                model.deleteEntryRows(entry, grid.getSelectRows());
                grid.selectRows();
                return true;
            }
            default:
                return true;
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        kd.bos.form.events.BeforeClosedEvent beforeClosed = new kd.bos.form.events.BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(beforeClosed));
        if (beforeClosed.isCancel()) {
            return;
        }
        if (beforeClosed.isCheckDataChange() && model.getDataChanged()) {
            showConfirm("数据已修改，是否放弃修改并关闭？", MessageBoxOptions.OKCancel, new ConfirmCallBackListener("closecheck", this));
            return;
        }
        closed = true;
        if (returnData instanceof String && ((String) returnData).startsWith("rO0")) {
            Client.say(this, "returned", String.valueOf(kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64((String) returnData)));
        } else if (returnData instanceof String) {
            Client.say(this, "returned", (String) returnData);
        }
        Client.remove(this);
        Client.say(this, "closed", param.getFormId());
        if (returnData != null && !(returnData instanceof ListSelectedRowCollection)) {
            Client.say(this, "returned", format(returnData instanceof Map ? new java.util.TreeMap<>((Map<?, ?>) returnData) : returnData));
        }
        if (parent != null) {
            parent.childClosed(this);
        }
    }

    protected static void markOpenedByList(FormView child) {
        child.openedByList = true;
    }

    protected static boolean isOpenedByList(FormView child) {
        return child.openedByList;
    }

    protected void childClosed(FormView child) {
        CloseCallBack cb = child.param.getCloseCallBack();
        if (cb == null) {
            return;
        }
        if (cb.getPlugin() instanceof BasedataEdit) {
            ((BasedataEdit) cb.getPlugin()).f7Closed(cb.getActionId(), child.returnData);
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), child.returnData);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (cb.getPlugin() == p || (cb.getPlugin() == null && p.getClass().getName().equals(cb.getClassName()))) {
                p.closedCallBack(e);
            }
        }
    }

    /** What the user sees of the form: fields, entries, control states and the page's parameters. */
    public String describe() {
        StringBuilder sb = new StringBuilder("form " + param.getFormId() + (!hasPk(model.getDataEntity().getPkValue()) ? "" : " id=" + model.getDataEntity().getPkValue())
                + (param.getCaption() == null ? "" : " caption " + param.getCaption()) + "\n");
        describe(sb, model.getDataEntityType(), model.getDataEntity(), "  ");
        for (Map.Entry<String, Object> e : new java.util.TreeMap<>(controls).entrySet()) {
            String state = e.getValue() instanceof Control ? ((Control) e.getValue()).state() : null;
            if (state != null && !meta.getControls().containsKey(e.getKey())) {
                sb.append("  ").append(e.getKey()).append(": ").append(state).append('\n');
            }
        }
        for (Map.Entry<String, String> c : meta.getControls().entrySet()) {
            if (controls.get(c.getKey()) instanceof kd.bos.form.control.FilterGrid) {
                sb.append("  ").append(c.getKey()).append(": ").append(controls.get(c.getKey())).append('\n');
            } else if (controls.get(c.getKey()) instanceof Control && ((Control) controls.get(c.getKey())).state() != null) {
                sb.append("  ").append(c.getKey()).append(": ").append(((Control) controls.get(c.getKey())).state()).append('\n');
            } else if (controls.get(c.getKey()) instanceof kd.bos.form.control.Label) {
                sb.append("  ").append(c.getKey()).append(": ").append(((kd.bos.form.control.Label) controls.get(c.getKey())).getText()).append('\n');
            }
            if (controls.get(c.getKey()) instanceof kd.bos.form.control.TreeView) {
                sb.append("  tree ").append(c.getKey()).append(":\n").append(((kd.bos.form.control.TreeView) controls.get(c.getKey())).describe());
            }
            if (controls.get(c.getKey()) instanceof kd.bos.list.BillList) {
                sb.append(((kd.bos.list.BillList) controls.get(c.getKey())).describe());
            }
        }
        for (Map.Entry<String, Boolean> e : enabled.entrySet()) {
            if (!e.getValue() && !meta.getType().getAllFields().containsKey(e.getKey())) {
                sb.append("  ").append(e.getKey()).append(" (disabled)\n");
            }
        }
        for (Map.Entry<String, Boolean> e : visible.entrySet()) {
            if (!e.getValue() && !meta.getType().getAllFields().containsKey(e.getKey())) {
                sb.append("  ").append(e.getKey()).append(" (hidden)\n");
            }
        }
        for (Map.Entry<String, Object> e : new java.util.TreeMap<>(controls).entrySet()) {
            if (e.getValue() instanceof kd.bos.form.control.Label && ((kd.bos.form.control.Label) e.getValue()).getText() != null) {
                sb.append("  ").append(e.getKey()).append(": ").append(((kd.bos.form.control.Label) e.getValue()).getText()).append('\n');
            } else if (e.getValue() instanceof kd.bos.form.container.Wizard) {
                sb.append("  ").append(e.getKey()).append(" steps ").append(((kd.bos.form.container.Wizard) e.getValue()).getSteps()).append('\n');
            }
        }
        return sb.toString();
    }

    private void describe(StringBuilder sb, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, DynamicObject data, String indent) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof FieldProp && p != type.getPrimaryKey()) {
                sb.append(indent).append(p.getName()).append(" = ").append(format(data.get(p.getName()))).append(flags(p.getName())).append('\n');
            }
        }
        describeEntries(sb, type, data, indent);
    }

    private void describeEntries(StringBuilder sb, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, DynamicObject data, String indent) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                sb.append(indent).append("entry ").append(p.getName()).append(" (").append(rows.size()).append(" rows)\n");
                StringBuilder captions = new StringBuilder();
                for (IDataEntityProperty q : ((EntryProp) p).getItemType().getProperties()) {
                    Object c = controls.get(q.getName());
                    if (c instanceof FieldEdit && ((FieldEdit) c).getCaption() != null && !Boolean.FALSE.equals(visible.get(q.getName()))) {
                        captions.append(' ').append(q.getName()).append('=').append(((FieldEdit) c).getCaption());
                    }
                }
                sb.append(captions.length() == 0 ? "" : indent + "  columns:" + captions + "\n");
                for (IDataEntityProperty q : ((EntryProp) p).getItemType().getProperties()) {
                    if (controls.get(q.getName()) instanceof ComboEdit && ((ComboEdit) controls.get(q.getName())).getComboItems() != null) {
                        sb.append(indent).append("  ").append(q.getName()).append(" items ").append(((ComboEdit) controls.get(q.getName())).getComboItems()).append('\n');
                    }
                }
                for (int i = 0; i < rows.size(); i++) {
                    sb.append(indent).append("  row ").append(i + 1).append(':');
                    EntryType et = ((EntryProp) p).getItemType();
                    for (IDataEntityProperty q : et.getProperties()) {
                        if (Boolean.FALSE.equals(visible.get(q.getName())) && format(rows.get(i).get(q.getName())).matches("0?")) {
                            continue;
                        }
                        if (q instanceof FieldProp && q != et.getPrimaryKey() && !"seq".equals(q.getName())) {
                            sb.append(' ').append(q.getName()).append('=').append(format(rows.get(i).get(q.getName())));
                            Boolean en = rowEnabled.getOrDefault(rows.get(i), Map.of()).get(q.getName());
                            sb.append(en != null && !en ? "(disabled)" : "");
                            Object grid = controls.get(p.getName());
                            sb.append(grid instanceof kd.bos.form.control.EntryGrid && ((kd.bos.form.control.EntryGrid) grid).isLink(q.getName(), i) ? "(link)" : "");
                            sb.append(controls.get(q.getName()) instanceof FieldEdit && ((FieldEdit) controls.get(q.getName())).isMustInput() ? "(required)" : "");
                        }
                    }
                    sb.append('\n');
                    if (et.getProperties().stream().anyMatch(q -> q instanceof EntryProp)) {
                        describeEntries(sb, et, rows.get(i), indent + "    ");
                    }
                }
            }
        }
    }

    private String flags(String key) {
        StringBuilder sb = new StringBuilder();
        Object c = controls.get(key);
        if (c instanceof FieldEdit && ((FieldEdit) c).isMustInput()) {
            sb.append(" (required)");
        }
        if (Boolean.FALSE.equals(enabled.get(key))) {
            sb.append(" (disabled)");
        }
        if (Boolean.FALSE.equals(visible.get(key))) {
            sb.append(" (hidden)");
        }
        if (c instanceof FieldEdit && ((FieldEdit) c).getCaption() != null) {
            sb.append(" caption ").append(((FieldEdit) c).getCaption());
        }
        if (c instanceof kd.bos.form.field.QtyEdit && ((kd.bos.form.field.QtyEdit) c).getTips() != null) {
            sb.append(" tips ").append(((kd.bos.form.field.QtyEdit) c).getTips().getContent());
        }
        if (c instanceof ComboEdit && ((ComboEdit) c).getComboItems() != null) {
            sb.append(" items ").append(((ComboEdit) c).getComboItems());
        }
        return sb.toString();
    }

    public static String format(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            ((List<DynamicObject>) v).forEach(o -> items.add(format(o.get("fbasedataid"))));
            return items.toString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object number = o.getDynamicObjectType().getProperty("number") != null ? o.get("number") : null;
            return o.getPkValue() + (number == null || "".equals(number) ? "" : " " + number);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        if (v instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            ((List<DynamicObject>) v).forEach(o -> items.add(format(o.get("fbasedataid"))));
            return items.toString();
        }
        if (v instanceof Collection) {
            List<String> items = new ArrayList<>();
            ((Collection<?>) v).forEach(o -> items.add(format(o)));
            return items.toString();
        }
        return v.toString();
    }

    /** Keys of the controls that the plug-ins hand out in onGetControl. */
    private final java.util.Set<String> customControls = new java.util.HashSet<>();

    @Override
    public void addCustomControls(String... keys) {
        customControls.addAll(java.util.Arrays.asList(keys));
    }

    private Control customControl(String key) {
        kd.bos.form.events.OnGetControlArgs e = new kd.bos.form.events.OnGetControlArgs(this, key);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.onGetControl(e);
        }
        return e.getControl();
    }

    /**
     * The page's entity type for this request: each request (console command) asks the plug-ins'
     * getEntityType again, and the model takes the type one of them gives.
     */
    public void refreshEntityType() {
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs e = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(meta.getType());
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.getEntityType(e);
        }
        if (e.getNewEntityType() != null) {
            model.setEntityType(e.getNewEntityType());
        }
    }

    public void fireAfterAddRow(String entryKey, int row, DynamicObject rowData) {
        kd.bos.entity.datamodel.events.AfterAddRowEventArgs e = new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(model,
                (EntryProp) model.getDataEntityType().findProperty(entryKey), new kd.bos.entity.datamodel.RowDataEntity[] {new kd.bos.entity.datamodel.RowDataEntity(row, rowData)});
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterAddRow(e);
        }
    }

    @Override
    public void showConfirm(String message, String title, MessageBoxOptions options, kd.bos.form.ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        Client.say(this, "confirm", message + (buttonNames == null ? "" : " " + new java.util.TreeMap<>(buttonNames).values()));
        Client.confirm(this, options, listener);
    }

    /** The client's view proxy: rows sent to the client's grid are shown from the model. */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) new kd.bos.form.IClientViewProxy() {
                public void appendRow(String entryKey, List<Object> rowValues) {
                }

                /** A control method that a plug-in invokes is shown to the user. */
                public void invokeControlMethod(String key, String method, Object... args) {
                    Client.say(FormView.this, "client " + key + "." + method, java.util.Arrays.deepToString(args));
                }
            };
        }
        // Any service type other than IClientViewProxy gives null in this stub, while the
        // platform's view hands out its other services too.
        return null;
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        Client.say(this, "operation result", title);
        for (kd.bos.entity.operate.result.OperateErrorInfo info : result.getAllErrorInfo()) {
            Client.say(this, "error", info.getMessage());
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, kd.bos.form.ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showMessage(String title, String message, kd.bos.form.MessageTypes type) {
        Client.say(this, "message", title + ": " + message.trim().replace("\r\n", " | "));
    }

    @Override
    public void showErrMessage(String errorCode, String message) {
        Client.say(this, "error", errorCode + " " + message);
    }

    /** An event of a custom control, sent by the control's front end. */
    public void customEvent(String key, String eventName, String eventArgs) {
        kd.bos.form.events.CustomEventArgs e = new kd.bos.form.events.CustomEventArgs(getControl(key), key, eventName, eventArgs);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.customEvent(e);
        }
    }


    /** The platform's check before a save: every shown field a plug-in made required holds a value. */
    private boolean mustInputFilled(String key) {
        for (Map.Entry<String, Object> e : controls.entrySet()) {
            if (e.getValue() instanceof FieldEdit && ((FieldEdit) e.getValue()).isMustInput() && !Boolean.FALSE.equals(visible.get(e.getKey()))
                    && meta.getType().getProperty(e.getKey()) != null && "".equals(format(model.getValue(e.getKey())).trim())) {
                Client.say(this, "error", key + " refused: " + e.getKey() + " is required");
                return false;
            }
        }
        return true;
    }

    /** A user's delete of entry rows: beforeDeleteRow (cancelable), the delete, afterDeleteRow. */
    public void deleteRows(String entryKey, int[] rows) {
        kd.bos.entity.property.EntryProp entry = (kd.bos.entity.property.EntryProp) meta.getType().findProperty(entryKey);
        kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs before = new kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs(this, entry, rows);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        model.deleteEntryRows(entryKey, rows);
        kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs after = new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(this, entry, rows);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDeleteRow(after);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        Client.say(this, "control " + key, config.toString());
    }

    /** Whether a record's key names a stored record: null, and 0 of a new record, do not. */
    protected static boolean hasPk(Object pk) {
        return pk != null && !Long.valueOf(0L).equals(pk);
    }

    private kd.bos.dataentity.OperateOption pendingOption;

    public void invokeOperation(String operateKey, kd.bos.dataentity.OperateOption option) {
        pendingOption = option;
        invokeOperation(operateKey);
    }

    /** Forms built at run time: the plug-ins' control metadata. */
    protected void customize() {
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(param);
        plugins.forEach(p -> p.loadCustomControlMetas(metas));
    }

    @Override
    public void showSuccessNotification(String message, Integer showTime) {
        showSuccessNotification(message);
    }

    /** The client sends the page's pending actions to another page: nothing to do in one JVM. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** Controls added at run time are found by key through onGetControl or their property. */
    @Override
    public void createControlIndex(List<Control> items) {
        items.forEach(c -> controls.remove(c.getKey()));
    }

    /** The kind of a control in the form's metadata (e.g. "billlist:ENTITY"), or null. */
    public String controlKind(String key) {
        return meta.getControls().get(key);
    }
}
