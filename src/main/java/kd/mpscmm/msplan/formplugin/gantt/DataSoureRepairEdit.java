/*
 * Lists the gantt data sources ("msplan_gantt_source") whose task entity number matches the
 * "entityselect" value, filling the "entryentity" grid when the form first binds and refilling it
 * whenever the selection changes. Clicking "btnok" loads the full data sources for the selected
 * grid rows. For each cross-set row, it rebuilds the label sub-entries: the date, outsourcing and
 * detail fields of each old sub-entry, plus a task-name label for "pmts_task", become separate
 * sub-entries. All repaired sources are marked as changed and saved in one call.
 */
package kd.mpscmm.msplan.formplugin.gantt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.gantt.model.GanttLabel;

public class DataSoureRepairEdit extends AbstractBasePlugIn {
  @Override
  public void registerListener(EventObject e) {
    // Only "btnok" gets a click listener, so click below only has to handle that key.
    this.addClickListeners(new String[]{"btnok"});
  }

  @Override
  public void beforeBindData(EventObject e) {
    // Filling the grid before binding means it shows the sources for the initial "entityselect"
    // value as soon as the form opens.
    setData();
  }

  private void setData() {
    // Rows are appended to the model's entry collection without clearing it first, since this runs
    // only at bind time.
    DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
    String entity = (String) getModel().getValue("entityselect");
    QFilter qFilter = new QFilter("taskentity.number", "=", entity);
    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("msplan_gantt_source", "id,number,name", qFilter.toArray());

    for(DynamicObject dynamicObject : dynamicObjects) {
      DynamicObject newentry = entryentity.addNew();
      newentry.set("id", dynamicObject.get("id"));
      newentry.set("number", dynamicObject.get("number"));
      newentry.set("name", dynamicObject.get("name"));
    }
  }

  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    if (e.getProperty().getName().equals("entityselect")) {
      // Clearing the grid first keeps rows from the previously selected entity from staying next
      // to the new ones.
      this.getModel().deleteEntryData("entryentity");

      String entity = (String) getModel().getValue("entityselect");
      QFilter qFilter = new QFilter("taskentity.number", "=", entity);
      DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("msplan_gantt_source", "id,number,name", qFilter.toArray());
      // One grid row is created per query result, and the loop writes them by index from 0; this
      // lines up only because the entries were deleted just above.
      int[] sizes = this.getModel().batchCreateNewEntryRow("entryentity", dynamicObjects.size());
      for (int i = 0; i < sizes.length; i++) {
        getModel().setValue("id", dynamicObjects.get(i).get("id"), i);
        getModel().setValue("number", dynamicObjects.get(i).get("number"), i);
        getModel().setValue("name", dynamicObjects.get(i).get("name"), i);
      }
    }
  }


  @Override
  public void click(EventObject evt) {
    Button btn = (Button)evt.getSource();
    if (btn.getKey().equals("btnok")) {
      String entity = (String) getModel().getValue("entityselect");
      EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");

      int[] selectRows = entryGrid.getSelectRows();
      // With no rows selected, nothing is loaded or saved; only a tip is shown.
      if(selectRows.length == 0) {
        this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行修复。", "DataSoureRepairEdit_1", "mpscmm-msplan-formplugin", new Object[0]));
      } else {
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        //收集要处理的数据源id
        List<Long> idlist = new ArrayList<>(entryentity.size());
        // The nested loop collects ids in grid order, and each row at most once. For example,
        // selected rows {2, 0} give the id of row 0 and then the id of row 2.
        for (int i = 0; i < entryentity.size(); i++) {
          for (int selectRow : selectRows) {
            if (i == selectRow) {
              DynamicObject object = (DynamicObject) entryentity.get(i);
              idlist.add(object.getLong("id"));
              break;
            }
          }
        }

        //load排程数据源实体
        DynamicObject[] ganttDataSources = BusinessDataServiceHelper.load(idlist.toArray(), BusinessDataServiceHelper.newDynamicObject("msplan_gantt_source").getDataEntityType());
        for (DynamicObject ganttDataSource : ganttDataSources) {
          DynamicObjectCollection crossset = ganttDataSource.getDynamicObjectCollection("crossset");
          for (DynamicObject object : crossset) {
            //原标签分录数据
            DynamicObjectCollection crosscontententry = object.getDynamicObjectCollection("crosscontententry");
            // The old sub-entries are copied out before the clear below, because the same
            // collection is then emptied and refilled while the copies are read.
            DynamicObjectCollection newCrosscontententry = new DynamicObjectCollection();
            newCrosscontententry.addAll(crosscontententry);

            //清空原数据，重新追加
            crosscontententry.clear();
            for (DynamicObject dynamicObject : newCrosscontententry) {
              String cviewalias = dynamicObject.getString("cviewalias");
              String cviewid = dynamicObject.getString("cviewid");

              //日期标签
              String entrycrossflagcontent = dynamicObject.getString("entrycrossflagcontent");
              String entrycrossflagcontentdesc = dynamicObject.getString("entrycrossflagcontentdesc");
              String ltype = dynamicObject.getString("ltype");
              String labelformat = dynamicObject.getString("labelformat");
              String entryflagconnector = dynamicObject.getString("entryflagconnector");
              // The counter restarts for each old sub-entry, so "seq" numbering restarts at 1
              // every time. For example, an old row with a date and a detail value produces seq 1
              // and 2, and the next old row again starts at 1.
              int i = 0;
              // Each label is produced only when its content field is not blank; the sixth
              // constructor argument marks the kind: "1" date here, "5" outsourcing, "6" detail,
              // "3" task name.
              if(StringUtils.isNotBlank(entrycrossflagcontent)){
                //标签对象，日期标签序号, 标签类型（1表示内容标签）
                GanttLabel ganttLabel = new GanttLabel(entrycrossflagcontent, entrycrossflagcontentdesc, ltype, labelformat, entryflagconnector, "1", cviewalias, cviewid);
                i++;
                setGanttLabel(ganttLabel, crosscontententry, i, "1", 0L);
              }

              //外协标签
              String entrycrossfcone = dynamicObject.getString("entrycrossfcone");
              String entrycrossfcdescone = dynamicObject.getString("entrycrossfcdescone");
              String ltypeone = dynamicObject.getString("ltypeone");
              String labelformatone = dynamicObject.getString("labelformatone");
              String entryflagconnectorone = dynamicObject.getString("entryflagconnectorone");
              if(StringUtils.isNotBlank(entrycrossfcone)) {
                //标签对象，外协标签序号，标签类型（1表示内容标签）
                GanttLabel ganttLabel = new GanttLabel(entrycrossfcone, entrycrossfcdescone, ltypeone, labelformatone,
                        entryflagconnectorone, "5", cviewalias, cviewid);
                i++;
                setGanttLabel(ganttLabel, crosscontententry, i, "1", 0L);
              }

              //明细内容1
              String entrycrossflagdetailconte = dynamicObject.getString("entrycrossflagdetailconte");
              String entrycrossflagdetaildesc = dynamicObject.getString("entrycrossflagdetaildesc");
              String ltypeonewo = dynamicObject.getString("ltypeonewo");
              String labelformattwo = dynamicObject.getString("labelformattwo");
              String entryflagdetailconnector = dynamicObject.getString("entryflagdetailconnector");
              if(StringUtils.isNotBlank(entrycrossflagdetailconte)) {
                GanttLabel ganttLabel = new GanttLabel(entrycrossflagdetailconte, entrycrossflagdetaildesc, ltypeonewo, labelformattwo, entryflagdetailconnector, "6", cviewalias, cviewid);
                i++;
                setGanttLabel(ganttLabel, crosscontententry, i, "1", 0L);
              }

              //追加任务名称列
              if(entity.equals("pmts_task")) {
                GanttLabel ganttLabel = new GanttLabel("", "", "2", "", "", "3", cviewalias, cviewid);
                i++;
                setGanttLabel(ganttLabel, crosscontententry, i, "2", 1619580581375377408L);
              }
            }

            //修复后重新塞入
            object.set("crosscontententry", crosscontententry);
          }
          //标识发生了变化
          ganttDataSource.set("ischange", true);
        }
        // All selected sources are saved in one call, and the success notification is shown only
        // after that call returns.
        SaveServiceHelper.save(ganttDataSources);
        this.getView().showSuccessNotification(ResManager.loadKDString("修复成功。", "HistoryTaskRepairEdit_0", "mmc-fmm-formplugin", new Object[0]));
      }
    }
  }

  /**
   * Appends one new sub-entry to the given collection and copies the label's getters into its
   * fields. The labelkind and customimpl come from the caller: "1" and 0 for content labels, "2"
   * and the fixed id for the task-name label.
   */
  private void setGanttLabel(GanttLabel ganttLabel, DynamicObjectCollection crosscontententry, int i, String labelkind, Long customimpl) {
    DynamicObject object = crosscontententry.addNew();
    object.set("seq", i);
    //标签描述
    object.set("labeldesc", ganttLabel.getName());
    //标签标志
    object.set("labelflag", ganttLabel.getFlag());
    //标签格式化字符串
    object.set("lblformat", ganttLabel.getFormat());
    //标签类型
    object.set("lbltype", ganttLabel.getType());
    //标签连接符
    object.set("labelconnector", ganttLabel.getConnector());
    //标签占位符号
    object.set("lableseat", ganttLabel.getPosition());
    //所属视图
    object.set("cviewalias", ganttLabel.getCviewalias());
    //所属视图ID
    object.set("cviewid", ganttLabel.getCviewid());
    //标签种类
    object.set("labelkind", labelkind);
    //自定义实现
    object.set("customimpl", customimpl);
  }
}
