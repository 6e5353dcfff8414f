/*
 * Shows rows passed in through show parameters in an entry grid whose columns are created at
 * runtime, with paging controls. "MetaCols" lists the column names and "dataMap" holds groups of
 * rows whose values line up with those columns by position. getEntityType and onGetControl
 * register the dynamic text columns from a column description kept Base64-serialized in the page
 * cache, because the metaList field lives only in this plugin instance. afterCreateNewData
 * flattens all row groups into one cached list; after that the page field, the pagerow field and
 * the navigation buttons only redraw the rows of the current page.
 */
package kd.mpscmm.msplan.formplugin.fetchdata;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.mpscmm.common.dynamic.BaseMeta;
import kd.mpscmm.common.dynamic.EntryEntityMeta;
import kd.mpscmm.common.dynamic.TextMeta;

/**
 * @Desc :   动态单据前台入口
 */
public class MsplanFetchDataQueryPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static Log log = LogFactory.getLog(MsplanFetchDataQueryPlugin.class);


    private static final String ENTRYENTITY = "entryentity";

    /**
     * Column descriptions built from MetaCols, kept only for the life of this plugin instance.
     */
    private List<BaseMeta> metaList;

    @Override
    public void initialize() {
        // Marks the entry grid as custom so its column controls can be supplied at runtime.
        getView().addCustomControls(new String[]{ENTRYENTITY});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The navigation buttons only change the page field; the rows are redrawn by
        // propertyChanged.
        this.addClickListeners(new String[]{"previous", "next", "first", "last", "selectall","cancelselect"});
        EntryGrid entryGrid = getControl(ENTRYENTITY);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        // The full row list is read back from the page cache on every change, since no field holds
        // it.
        List dataList = (List) SerializationUtils.deSerializeFromBase64(getCache("datalist"));
        int currentPage = (int) getModel().getValue("page");
        // 100 rows per page unless pagerow holds a value, which is stored as text and parsed.
        int pageRow = 100;
        if (getModel().getValue("pagerow") != null) {
            pageRow = Integer.parseInt((String) getModel().getValue("pagerow"));
        }
        if ("page".equals(fieldName)) {
            int page = (int) getModel().getValue("page");
            fillEntryEntityData(dataList, pageRow, page);
            getModel().setDataChanged(false);
        } else if ("pagerow".equals(fieldName)) {
            // A new page size changes the page count and restarts at page 1.
            setPageCountCache(dataList.size(), pageRow);
            getModel().setValue("page", 1);
            // When the page already is 1, setting it to 1 changes nothing, so no page event fires
            // and the rows are drawn here instead.
            if (currentPage == 1) {
                fillEntryEntityData(dataList, pageRow, 1);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        int currentPage = (int) getModel().getValue("page");
        if ("next".equals(key)) {
            // No upper bound is checked here; fillEntryEntityData turns a page past the last one
            // into the last page.
            int nextPage = currentPage + 1;
            getModel().setValue("page",nextPage);
        } else if ("previous".equals(key)) {
            // Stays on page 1 rather than going to page 0.
            if (currentPage <= 1) {
                return;
            }
            getModel().setValue("page",currentPage - 1);
        } else if ("last".equals(key)) {
            // Defaults to page 1 when no page count has been cached yet.
            int pageCount = 1;
            if (getPageCache().get("pagecount") != null) {
                pageCount = Integer.parseInt(getPageCache().get("pagecount"));
            }
            getModel().setValue("page", pageCount);
        } else if ("first".equals(key)) {
            getModel().setValue("page",1);
        }

    }

    private void setPageCountCache(int counts, int pageSize) {
        int pageCount = 1;
        // Ceiling division, e.g. 250 rows at 100 per page give 3 pages and 200 rows give 2.
        if (counts % pageSize != 0) {
            pageCount = counts / pageSize + 1;
        } else {
            pageCount = counts / pageSize;
        }
        // 无数据时也保留一页
        if (pageCount < 1) {
            pageCount = 1;
        }
        setPageCount(pageCount);
    }

    private void getDataCounts(HashMap<String, Object> dataMap) {
        // Joins the row lists of every group into one list; the group order follows HashMap
        // iteration, not their order in the JSON. The result is cached Base64-serialized under
        // "datalist".
        List dataList = new ArrayList(dataMap.size());
        Iterator iterator = dataMap.entrySet().iterator();
        while (iterator.hasNext()) {
            HashMap.Entry<String, ArrayList> entry = (Map.Entry) iterator.next();
            ArrayList list = entry.getValue();
            dataList.addAll(list);
        }
        String ds = SerializationUtils.serializeToBase64(dataList);
        getPageCache().put("datalist", ds);
    }

    private void initEntryView() {
        List<BaseMeta> baseMetaList = getMetaList();
        // The column description is cached before loadView so later reads through getEntryElement
        // see the same columns.
        cacheEntryElement(baseMetaList);
        getEntryElement().loadView(getView());
    }




    private void setPageCount(int pageCount) {
        Label label = getControl("pagecount");
        String pageCountText = String.valueOf(pageCount);
        label.setText(pageCountText);
        // The cached count is what fillEntryEntityData and the last button read.
        getPageCache().put("pagecount", pageCountText);
    }

    private void clearEntryData() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
        int rowCount = entryEntity.getRowCount();
        // Collects every row index so all rows are deleted in one call.
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = i;
        }
        model.deleteEntryRows(ENTRYENTITY, rows);
    }

    private void fillEntryEntityData(List dataList, int pageSize, int page) {
        clearEntryData();
        // All navigation buttons are enabled first and disabled again below on the first or last
        // page.
        this.getView().setEnable(Boolean.TRUE, new String[]{"first", "previous", "next", "last"});
        int pageCount = Integer.parseInt(getPageCache().get("pagecount"));
        // A page past the end is replaced by the last page; that change fires propertyChanged,
        // which draws the last page.
        if (page > pageCount) {
            getModel().setValue("page",pageCount);
            return;
        }
        // e.g. 250 rows, size 100, page 3: start is 200 and the end becomes 250 because page 3 is
        // the last page.
        int startIndex = (page - 1) * pageSize;
        int endIndex = page * pageSize;
        if (page == pageCount) {
            endIndex = dataList.size();
            this.getView().setEnable(Boolean.FALSE, new String[]{"next", "last"});
        }
        if (page == 1) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"previous", "first"});
        }
        List<BaseMeta> metaList = getMetaList();
        EntryGrid entryGrid = getEntryElement().getControl(getView());
        getModel().beginInit();
        // In init mode the model does not notify the client, so each row's client values are built
        // from the grid binding and appended through the client view proxy.
        for (int i = startIndex; i < endIndex; i++) {
            ArrayList values = (ArrayList) dataList.get(i);
            int rowIndex = getModel().createNewEntryRow(ENTRYENTITY);
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRYENTITY, rowIndex);
            for (int k = 0; k < metaList.size(); k++) {
                BaseMeta baseMeta = metaList.get(k);
                // Values are taken by position, the k-th value into the k-th column, and always
                // stored as text through String.valueOf.
                entryRowEntity.set(baseMeta.getName(), String.valueOf(values.get(k)));
            }
            BindingContext bindCtx = new BindingContext(entryRowEntity.getDataEntityType(), entryRowEntity, rowIndex);
            List<Object> rowValues = entryGrid.getRowBindValue(bindCtx);
            IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
            proxy.appendRow(ENTRYENTITY, rowValues);
        }
        getModel().endInit();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        //获取动态列数据
        if (this.getView().getFormShowParameter().getCustomParam("dataMap") != null) {
            // The entry view is set up before filling because filling uses the cached entry
            // element's grid control; the first page is drawn with a fixed size of 100.
            HashMap<String, Object> dataMap = getDataMap();
            initEntryView();
            getDataCounts(dataMap);
            List dataList = (List) SerializationUtils.deSerializeFromBase64(getCache("datalist"));
            setPageCountCache(dataList.size(), 100);
            fillEntryEntityData(dataList, 100, 1);
        }
    }

    private String getCache(String key) {
        return getPageCache().get(key);
    }

    private void putCache(String key, String value) {
        getPageCache().put(key, value);
    }

    private EntryEntityMeta getEntryElement() {
        String elements = getCache("entry_element");

        // Without a cached description an empty one is cached and returned, so the grid has no
        // dynamic columns.
        if (elements == null) {
            List<BaseMeta> elementList = new ArrayList<>();
            return cacheEntryElement(elementList);
        }
        return (EntryEntityMeta) SerializationUtils.deSerializeFromBase64(elements);
    }

    private EntryEntityMeta cacheEntryElement(List<BaseMeta> elementList) {
        EntryEntityMeta entryElement = new EntryEntityMeta(ENTRYENTITY);
        entryElement.setItems(elementList);
        // The description is returned as read back from the cache, so callers hold the same
        // serialized state that later reads return.
        String s = SerializationUtils.serializeToBase64(entryElement);
        putCache("entry_element", (String) s);
        return (EntryEntityMeta) SerializationUtils.deSerializeFromBase64(getCache("entry_element"));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        EntryEntityMeta entryEntityMeta = getEntryElement();
        List<BaseMeta> baseMetaList = entryEntityMeta.getItems();
        // Only keys matching a dynamic column name get a runtime control; other keys keep the
        // control the platform supplies.
        Optional<BaseMeta> first = baseMetaList.stream().filter(x -> x.getName().equals(e.getKey())).findFirst();
        if (first.isPresent()) {
            BaseMeta element = first.get();
            Control control = element.getControl(getView());
            e.setControl(control);
        }

    }

    private HashMap<String, Object> getDataMap() {
        HashMap<String, Object> dataMap = new HashMap<>();
        JSONObject jsonObject = (JSONObject) this.getView().getFormShowParameter().getCustomParam("dataMap");
        try {
            // If parsing fails the error is logged and the empty map is kept, so no rows are
            // shown.
            dataMap = JSONUtils.cast(jsonObject.toJSONString(), HashMap.class);
        } catch (IOException ioException) {
            log.error(ExceptionUtils.getExceptionStackTraceMessage(ioException));
        }
        // MetaCols sits in the same object as the row groups; removing it leaves only row lists to
        // flatten.
        dataMap.remove("MetaCols");
        return dataMap;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // The dynamic columns are registered on this clone, which is then returned as the
            // form's entity type.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        // The isExist flag makes the column description be built from MetaCols only once per page;
        // later calls reuse the cached one.
        if (getCache("isExist") == null) {
            List<BaseMeta> baseMetaList = getMetaList();
            cacheEntryElement(baseMetaList);
            getPageCache().put("isExist", "true");
        }

        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
        EntryEntityMeta entryEntityMeta = getEntryElement();
        entryEntityMeta.registerEntryProp(entryType);
        e.setNewEntityType(newMainType);
        entryEntityMeta.registerEntryEdit((EntryGrid)this.getControl("entryentity"), this.getView());
    }

    private List<BaseMeta> getMetaList() {
        if (metaList != null) {
            return metaList;
        }
        if (this.getView().getFormShowParameter().getCustomParam("MetaCols") != null) {
            String fieldString = (String) this.getView().getFormShowParameter().getCustomParam("MetaCols");
            // Each comma-separated entry becomes one text column; e.g. "billentry.qty" gives
            // column key "qty" with the full string as the second argument, while "a.b.c" gives
            // key "b".
            String[] fields = fieldString.split("[,]");
            metaList = new ArrayList<>(fields.length);
            for (Object field : fields) {
                String fieldName = field.toString();
                if (field.toString().contains(".")) {
                    fieldName = field.toString().split("[.]")[1];
                }
                TextMeta textMeta = new TextMeta(fieldName, field.toString(), ENTRYENTITY);
                metaList.add(textMeta);
            }
            return metaList;
        }
        // Without MetaCols an empty list is kept, so later calls return it without reading the
        // parameter again.
        metaList = new ArrayList<>();
        return metaList;
    }


}
