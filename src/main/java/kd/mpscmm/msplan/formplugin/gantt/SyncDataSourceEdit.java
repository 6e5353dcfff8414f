/*
 * Copies selected entry configurations from the parent view's gantt data source onto other saved
 * data sources. The user picks target records in the multi-basedata field datasource, whose
 * selector is limited by the parent's task entity number, and switches on the entries and
 * subentries to copy. Clicking btnok checks that there is at least one target and one switched-on
 * entry, then asks for confirmation. On Yes, confirmCallBack loads each target in full and merges
 * the parent's rows into it by key fields, all inside one transaction. It then saves all targets,
 * runs the syncdatasource operation, returns a success message to the parent and closes.
 */
package kd.mpscmm.msplan.formplugin.gantt;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.consts.SyncDataSourceConst;
import kd.mpscmm.common.util.FiledSetUtil;

public class SyncDataSourceEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * The F7 hook is added only when the datasource control exists; btnok clicks are handled in
     * click().
     */
    public void registerListener(EventObject e) {
        BasedataEdit datasource = (BasedataEdit) this.getControl("datasource");
        if (datasource != null) {
            datasource.addBeforeF7SelectListener(this);
        }

        this.addClickListeners(new String[] {"btnok"});
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Datasource changes carry a basedata collection, not a flag, so they return before the
        // Boolean read below.
        if (StringUtils.equals(name, "datasource")) {
            return;
        }
        ChangeData[] changeData = e.getChangeSet();
        // Every other handled property is read as a Boolean from its first change.
        boolean isOpen = (Boolean) changeData[0].getNewValue();
        // crossset toggles three cross-related controls and entityfilter toggles subentryentity;
        // other switches change nothing on screen here.
        if (StringUtils.equals(name, "crossset")) {
            this.getView().setVisible(isOpen, new String[] {"crosscontententry", "crossmoveentry", "crossiconset"});
        } else if (StringUtils.equals(name, "entityfilter")) {
            this.getView().setVisible(isOpen, new String[] {"subentryentity"});
        }

    }

    public void afterBindData(EventObject e) {
        // All four optional areas start hidden and appear only when their switches change.
        this.getView().setVisible(false, new String[] {"crosscontententry", "crossmoveentry", "crossiconset", "subentryentity"});
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String sourceID = evt.getProperty().getName();
        if (sourceID.equals("datasource")) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // The task entity comes from the parent view, and its number is passed to the list as
            // the custom parameter "taskEntity".
            DynamicObject taskEntity = (DynamicObject) this.getView().getParentView().getModel().getValue("taskentity");
            showParameter.setShowApproved(false);
            showParameter.setCustomParam("taskEntity", taskEntity.getString("number"));
        }

    }

    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if (StringUtils.equals("btnok", key)) {
            MulBasedataDynamicObjectCollection datasource = (MulBasedataDynamicObjectCollection) this.getModel().getValue("datasource");
            // A null or empty selection skips straight to the tip notification.
            if (datasource != null && datasource.size() != 0) {
                boolean isopen = false;

                // The loop stops at the first switched-on entry; if none is on, isopen stays false
                // and the user gets a tip instead of the confirmation.
                for (String entryName : SyncDataSourceConst.ENTRYNAMELIST) {
                    isopen = (Boolean) this.getModel().getValue(entryName);
                    if (isopen) {
                        break;
                    }
                }

                if (!isopen) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择需要同步的数据源页签。", "SyncDataSourceEdit_3", "mpscmm-msplan-formplugin", new Object[0]));
                    return;
                }

                String message = ResManager.loadKDString("数据源同步将以当前数据源的配置覆盖所选数据源，是否继续？", "SyncDataSourceEdit_1", "mpscmm-msplan-formplugin", new Object[0]);
                // The callback id "syncDataSource" is what confirmCallBack checks.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("syncDataSource", this);
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, confirmCallBacks);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要同步的数据源。", "SyncDataSourceEdit_2", "mpscmm-msplan-formplugin", new Object[0]));
            }
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Nothing happens unless both the callback id and the Yes result match.
        if (messageBoxClosedEvent.getCallBackId().equals("syncDataSource") && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            MulBasedataDynamicObjectCollection datasource = (MulBasedataDynamicObjectCollection) this.getModel().getValue("datasource");
            List<String> newEntryNameList = new ArrayList<>(10);
            Map<String, List<String>> subEntryMap = new HashMap<>();

            // Collects the switched-on entries and, for each, its switched-on subentries. For
            // example, entry A on with subentries [a1, a2] where only a2 is on gives [A] and
            // {A:[a2]}. An entry with no subentry list, or with none switched on, has no key in
            // subEntryMap.
            for (String entryName : SyncDataSourceConst.ENTRYNAMELIST) {
                boolean isopen = (Boolean) this.getModel().getValue(entryName);
                if (isopen) {
                    newEntryNameList.add(entryName);
                    List<String> subEntries = (List) SyncDataSourceConst.map.get(entryName);
                    if (subEntries == null) {
                        continue;
                    }
                    List<String> subEntryNames = new ArrayList<>(subEntries.size());

                    for (String subEntry : subEntries) {
                        isopen = (Boolean) this.getModel().getValue(subEntry);
                        if (isopen) {
                            subEntryNames.add(subEntry);
                        }
                    }

                    if (subEntryNames.size() > 0) {
                        subEntryMap.put(entryName, subEntryNames);
                    }
                }
            }

            // One timestamp is shared by every saved record.
            Date date = new Date();
            int size = datasource.size();
            List<Long> idlist = new ArrayList<>(size);

            for (DynamicObject object : datasource) {
                // Each multi-basedata row wraps the real record in fbasedataid, and only its id is
                // collected for the full load below.
                DynamicObject ganttDataSource = object.getDynamicObject("fbasedataid");
                idlist.add(ganttDataSource.getLong("id"));
            }

            // Loading by the msplan_gantt_source type brings back the complete records with their
            // entries, which the merge needs.
            DynamicObject[] ganttDataSources = BusinessDataServiceHelper.load(idlist.toArray(), BusinessDataServiceHelper.newDynamicObject("msplan_gantt_source").getDataEntityType());
            TXHandle h0 = TX.required("syncDataSource");
            Throwable primary = null;

            try {
                try {
                    for (DynamicObject ganttDataSource : ganttDataSources) {
                        for (String entryName : newEntryNameList) {
                            // The source rows are the parent view's current in-memory entry rows;
                            // fields lists the key fields filedMap gives for this entry.
                            DynamicObjectCollection presentEntrys = this.getView().getParentView().getModel().getEntryEntity(entryName);
                            DynamicObjectCollection newEntrys = ganttDataSource.getDynamicObjectCollection(entryName);
                            List<String> fields = (List) SyncDataSourceConst.filedMap.get(entryName);

                            for (DynamicObject presentEntry : presentEntrys) {
                                boolean exsitSet = false;

                                for (DynamicObject newEntry : newEntrys) {
                                    // a row matches when all key fields are equal
                                    int index = 0;

                                    // Two nulls count as equal, basedata values compare by number,
                                    // and other values compare by getString; one null against one
                                    // non-null never counts. For example, with keys [a, b], source
                                    // a="X", b=null and target a="X", b=null give index 2, which
                                    // is a match.
                                    for (String field : fields) {
                                        if (newEntry.get(field) == null && presentEntry.get(field) == null) {
                                            ++index;
                                        } else if (newEntry.get(field) != null && presentEntry.get(field) != null) {
                                            if (newEntry.get(field) instanceof DynamicObject && presentEntry.get(field) instanceof DynamicObject) {
                                                if (newEntry.getDynamicObject(field).getString("number").equals(presentEntry.getDynamicObject(field).getString("number"))) {
                                                    ++index;
                                                }
                                                // Basedata fields skip the string comparison below
                                                // whether or not the numbers matched.
                                                continue;
                                            }

                                            if (newEntry.getString(field).equals(presentEntry.getString(field))) {
                                                ++index;
                                            }
                                        }
                                    }

                                    // Every matching target row is overwritten, not just the
                                    // first. Fields named in noSetFileds are skipped, and only the
                                    // switched-on subentries are replaced.
                                    if (index == fields.size()) {
                                        FiledSetUtil.setFiledData(presentEntry, newEntry, SyncDataSourceConst.noSetFileds);
                                        this.setSubEntryData(newEntry, subEntryMap.get(entryName), SyncDataSourceConst.noSetFileds, presentEntry);
                                        exsitSet = true;
                                    }
                                }

                                // Without a match a new row is appended with seq equal to the new
                                // row count. Its subentries are filled from the full subentry list
                                // for the entry, not only the switched-on ones.
                                if (!exsitSet) {
                                    DynamicObject newRow = newEntrys.addNew();
                                    FiledSetUtil.setFiledData(presentEntry, newRow, SyncDataSourceConst.noSetFileds);
                                    newRow.set("seq", newEntrys.size());
                                    this.setSubEntryData(newRow, (List) SyncDataSourceConst.map.get(entryName), SyncDataSourceConst.noSetFileds, presentEntry);
                                }
                            }

                            // The updated collection is set back on the target record.
                            ganttDataSource.set(entryName, newEntrys);
                        }

                        ganttDataSource.set("modifier", RequestContext.get().getCurrUserId());
                        ganttDataSource.set("modifytime", date);
                        // The branches exclude each other, so colour entries are copied only when
                        // the highlight group entry is not selected.
                        if (newEntryNameList.contains("highlightgroupentry")) {
                            ganttDataSource.set("highcolorvalue", this.getView().getParentView().getModel().getValue("highcolorvalue"));
                        } else if (newEntryNameList.contains("colorentryentity")) {
                            DynamicObjectCollection colorentrycolls = (DynamicObjectCollection) this.getView().getParentView().getModel().getValue("colorentryentity");
                            DynamicObjectCollection colls = ganttDataSource.getDynamicObjectCollection("colorentryentity");
                            // Target colour rows are replaced wholesale with no key matching.
                            colls.clear();

                            // The parent view's colour rows are given the target's key as parent
                            // and a null id, changing those rows in the parent model.
                            for (DynamicObject obj : colorentrycolls) {
                                obj.setParent(ganttDataSource.getPkValue());
                                obj.set("id", null);
                            }

                            for (DynamicObject obj : colorentrycolls) {
                                DynamicObject newObj = colls.addNew();
                                newObj.set("colorconditon", obj.get("colorconditon"));
                                newObj.set("colorvalue", obj.get("colorvalue"));
                                newObj.set("color", obj.get("color"));
                                newObj.set("remark", obj.get("remark"));
                                newObj.set("colorcondfilter", obj.get("colorcondfilter"));
                                newObj.set("colorcondfilter_tag", obj.get("colorcondfilter_tag"));
                            }
                        }
                    }

                    // All targets are saved in one call inside the transaction.
                    SaveServiceHelper.save(ganttDataSources);
                } catch (Throwable throwable) {
                    // Any failure marks the transaction for rollback and rethrows, so no target is
                    // saved partly.
                    h0.markRollback();
                    throw throwable;
                }

                // Runs only after a successful save: it triggers the operation, sends the success
                // text to the parent and closes this form.
                this.getView().invokeOperation("syncdatasource");
                this.getView().returnDataToParent(ResManager.loadKDString("同步成功。", "SyncDataSourceEdit_4", "mpscmm-msplan-formplugin", new Object[0]));
                this.getView().close();
            } catch (Throwable failure) {
                primary = failure;
                throw failure;
            } finally {
                // The handle is always closed; on the failure path a close error is added as
                // suppressed so the original error is still the one thrown.
                if (h0 != null) {
                    if (primary != null) {
                        try {
                            h0.close();
                        } catch (Throwable closeFailure) {
                            primary.addSuppressed(closeFailure);
                        }
                    } else {
                        h0.close();
                    }
                }

            }
        }

    }

    /**
     * For each named subentry, the target rows are cleared and every source row is copied without
     * the noSetFileds fields. A null name list does nothing.
     */
    private void setSubEntryData(DynamicObject newEntry, List<String> subEntryNameList, List<String> noSetFileds, DynamicObject presentEntry) {
        if (subEntryNameList != null) {
            for (String subEntryName : subEntryNameList) {
                DynamicObjectCollection subPresentEntrys = presentEntry.getDynamicObjectCollection(subEntryName);
                DynamicObjectCollection subNewEntrys = newEntry.getDynamicObjectCollection(subEntryName);
                subNewEntrys.clear();
                FiledSetUtil.setEntryDatas(subPresentEntrys, subNewEntrys, noSetFileds);
                newEntry.set(subEntryName, subNewEntrys);
            }
        }

    }
}
