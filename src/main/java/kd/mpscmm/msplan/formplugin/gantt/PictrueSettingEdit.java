/*
 * Edits a list of items that each carry a picture and a display colour. Rows are created from the
 * "items" map passed in by the opener, and after binding each row's colour is painted as the
 * background of its colordisplay cell. Each row's picture address is rebuilt from its pictrueval
 * basedata record. Clicking picture opens the pictrueval selector, and the pictrueval change
 * handler then recomputes the picture. Clicking colordisplay opens a modal colour picker whose
 * result comes back through closedCallBack. Clearing a picture also clears pictrueval and resets
 * the colour to white.
 */
package kd.mpscmm.msplan.formplugin.gantt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;

public class PictrueSettingEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys route into click(), which opens the picture selector or the colour dialog.
        this.addClickListeners("picture", "colordisplay");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        final FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        final Object items_paramobj = formShowParameter.getCustomParam("items");
        // Only a Map parameter fills the entry; a missing or differently typed parameter leaves
        // the entry without rows.
        if (items_paramobj instanceof Map && items_paramobj != null) {
            final Map<String, String> itemsMap = (Map<String, String>) items_paramobj;
            this.initEntry(itemsMap);
        }

    }

    /**
     * Each map key goes to itemvalue and its value to item, one row per entry, in the map's
     * iteration order; for example {"A":"Alpha"} gives one row with item "Alpha" and itemvalue
     * "A".
     */
    private void initEntry(final Map<String, String> itemsParams) {
        // An empty map returns before any rows are created.
        if (itemsParams.size() == 0) {
            return;
        }
        // The returned row indexes are walked in step with the iterator through the counter i, so
        // the map size and the array length always match.
        final int[] index = getModel().batchCreateNewEntryRow("entryentity",
                itemsParams.size());
        int i = 0;
        final Iterator<Map.Entry<String, String>> iterator =
                itemsParams.entrySet().iterator();
        while (iterator.hasNext()) {
            final Map.Entry<String, String> next = iterator.next();
            this.getModel().setValue("item", next.getValue(), index[i]);
            this.getModel().setValue("itemvalue", next.getKey(), index[i]);
            i++;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both helpers read the rows that were just bound; colour styles and picture addresses are
        // not stored with the rows and have to be rebuilt each time.
        this.initColor();
        this.initPicture();
    }

    private void initPicture() {
        final DynamicObjectCollection entry =
                this.getModel().getEntryEntity("entryentity");
        int index = 0;
        String rootUrl = UrlService.getDomainContextUrl();
        // The trailing slash is removed before prefixing, so a context address "ctx/" and a stored
        // path "/img/a.png" join as "ctx/img/a.png".
        if (rootUrl.endsWith("/")) {
            rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
        }
        for (DynamicObject row : entry) {
            final DynamicObject pictrueval = row.getDynamicObject("pictrueval");
            // A row without a picture record keeps its current picture value.
            if (pictrueval != null) {
                String picture =
                        pictrueval.getString("picture");
                // picture type "1" holds a path relative to the domain context
                if ("1".equals(pictrueval.getString(
                        "picturetype"))) {
                    picture = rootUrl + picture;
                }
                this.getModel().setValue("picture", picture,
                                         index);
            }
            // The index advances for every row, including skipped ones, so it stays equal to the
            // row position used by setValue.
            index++;
        }
    }


    private void initColor() {
        final DynamicObjectCollection entry =
                this.getModel().getEntryEntity("entryentity");
        final List<CellStyle> styles = new ArrayList<>(10);
        for (int i = 0; i < entry.getRowCount(); i++) {
            // A null colour becomes white inside getBackGroundColorCell.
            final Object colorvalue = ((DynamicObject) entry.get(i)).get("colorvalue");
            styles.add(this.getBackGroundColorCell("colordisplay", colorvalue, i));
        }
        final EntryGrid entryentity = this.getControl("entryentity");
        // One style per row is sent to the grid in a single call.
        entryentity.setCellStyle(styles);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String name = e.getProperty().getName();
        final ChangeData[] changeSet = e.getChangeSet();
        // Each change in the set is handled separately, so a batch change over several rows
        // updates every affected row.
        for (final ChangeData changeData : changeSet) {
            switch (name) {
                case "picture":
                    this.clearPictureAndColor(changeData);
                    break;
                case "pictrueval":
                    this.setPicture(changeData);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A cleared record (null new value) leaves the picture field as it is. Otherwise the picture
     * is built with the same domain-prefix rule as initPicture and written to the changed row.
     */
    private void setPicture(final ChangeData changeData) {
        final Object newValue = changeData.getNewValue();
        final int rowIndex = changeData.getRowIndex();
        if (newValue != null) {
            DynamicObject newVal = (DynamicObject) newValue;
            String picture = newVal.getString("picture");
            String rootUrl = UrlService.getDomainContextUrl();
            if (rootUrl.endsWith("/")) {
                rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
            }
            if ("1"
                    .equals(newVal.getString("picturetype"))) {

                picture = rootUrl + picture;

            }
            this.getModel().setValue("picture", picture,
                                     rowIndex);
        }
    }

    private void clearPictureAndColor(final ChangeData changeData) {
        final Object newValue = changeData.getNewValue();
        // Only a null or empty string counts as a cleared picture; any other value leaves the row
        // untouched.
        if (newValue == null || (newValue instanceof String && ""
                .equals(newValue.toString()))) {
            final int rowIndex = changeData.getRowIndex();
            // The clear runs between beginInit and endInit so it happens without the usual change
            // events, and updateView then refreshes the field on screen.
            this.getModel().beginInit();
            this.getModel()
                    .setValue("pictrueval", null, rowIndex);
            this.getModel().endInit();
            this.getView().updateView("pictrueval",
                                      rowIndex);
            // The colour is reset to white and only this row's cell style is repainted.
            this.setColorVal("#ffffff", rowIndex);
        }
    }


    @Override
    public void click(final EventObject evt) {
        final Control source = (Control) evt.getSource();
        final String key = source.getKey();
        if ("picture".equals(key)) {
            this.showPictureSelect();
        } else if ("colordisplay".equals(key)) {
            this.showColorSelect();
        }
    }

    private void showColorSelect() {
        // The current colour is handed to the dialog as "color"; the action id "colorSelect" is
        // what closedCallBack matches on.
        final int index = getModel().getEntryCurrentRowIndex("entryentity");
        final Object colorvalue = getModel().getValue("colorvalue", index);
        final FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("msplan_color_select");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(false);
        formShowParameter.setShowClose(false);
        formShowParameter.setCustomParam("color", colorvalue);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "colorSelect"));
        this.getView().showForm(formShowParameter);
    }

    private void showPictureSelect() {
        this.getModel().getEntryCurrentRowIndex("entryentity");
        // The selector is opened by simulating a click on the pictrueval field; the chosen record
        // arrives through propertyChanged.
        final BasedataEdit pictrueval =
                this.getControl("pictrueval");
        pictrueval.click();
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final Object returnData = closedCallBackEvent.getReturnData();
        // Null return data means the dialog closed without a choice, so the colour is kept.
        if (returnData == null) {
            return;
        }
        if ("colorSelect".equals(closedCallBackEvent.getActionId())) {
            // The row is read when the dialog closes, so the colour goes to whichever row is
            // current at that moment.
            final int index = getModel().getEntryCurrentRowIndex("entryentity");
            this.setColorVal(returnData, index);
        }
    }

    private void setColorVal(final Object returnData, final int index) {
        this.getModel().setValue("colorvalue", returnData, index);
        final List<CellStyle> styles = new ArrayList<>(1);
        styles.add(this.getBackGroundColorCell("colordisplay", returnData, index));
        final EntryGrid entryentity = this.getControl("entryentity");
        entryentity.setCellStyle(styles);
    }

    /**
     * The first argument is used as the field key. For example ("colordisplay", "#ff0000", 2)
     * gives a red background on row 2 of colordisplay, and a null value gives "#ffffff".
     */
    protected CellStyle getBackGroundColorCell(final String currColor, final Object newValue,
            final int rowIndex) {
        final String colorVal = newValue == null ? "#ffffff" : newValue.toString();
        final CellStyle c = new CellStyle();
        c.setBackColor(colorVal);
        c.setFieldKey(currColor);
        c.setRow(rowIndex);
        return c;
    }

    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The primary key is returned to the opener only when the record has one.
        final DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity(true);
        final Object pkValue = dataEntity.getPkValue();
        if (pkValue != null) {
            this.getView().returnDataToParent(pkValue);
        }
        final DynamicObjectCollection entryentity =
                this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // The ordinals are looked up once on the row type and reused for every row below.
        final int ordinal1 = entryentity.getDynamicObjectType().getProperty("picture").getOrdinal();
        final int ordinal2 = entryentity.getDynamicObjectType().getProperty("item").getOrdinal();
        final int ordinal3 =
                entryentity.getDynamicObjectType().getProperty("itemvalue").getOrdinal();
        // these fields are display-only, so they must not mark the form as changed
        for (final DynamicObject dynamicObject : entryentity) {
            dynamicObject.getDataEntityState().setBizChanged(ordinal1, false);
            dynamicObject.getDataEntityState().setBizChanged(ordinal2, false);
            dynamicObject.getDataEntityState().setBizChanged(ordinal3, false);
        }
    }


}
