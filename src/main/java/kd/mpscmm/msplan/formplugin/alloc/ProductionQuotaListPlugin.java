/*
 * List plugin that turns the toolbar disable and enable clicks into a bulk change of usestatus on
 * the selected production quota records. itemClick maps the button key to a target status.
 * toggleUseStatus loads the selected records by id, sets the status, saves them, refreshes the
 * list and reports how many were changed.
 */
package kd.mpscmm.msplan.formplugin.alloc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 生产配额列表插件
 *
 * <p>功能说明：
 *
 * <ol>
 *   <li>提供工具栏【禁用】和【启用】按钮的点击响应逻辑
 *   <li>【禁用】：将选中记录的 usestatus 设为 B（不可用）
 *   <li>【启用】：将选中记录的 usestatus 设为 A（可用）
 *   <li>操作完成后自动刷新列表并提示操作结果
 * </ol>
 */
public class ProductionQuotaListPlugin extends AbstractListPlugin {

  /** 插件应用名称（用于 ResManager 资源定位） */
  private static final String APPLICATION_NAME = "mpscmm-msplan-formplugin";

  // ==================== 工具栏按钮标识常量 ====================

  /** 工具栏按钮标识 - 禁用 */
  private static final String OP_DISABLE = "disable";

  /** 工具栏按钮标识 - 启用 */
  private static final String OP_ENABLE = "enable";

  // ==================== 使用状态常量 ====================

  /** 使用状态 - 可用 */
  private static final String STATUS_AVAILABLE = "A";

  /** 使用状态 - 不可用 */
  private static final String STATUS_DISABLED = "B";

  /** 配额数据实体 */
  private static final String ENTITY_PRODUCTION_QUOTA = "msplan_productionquota";

  // ==================== 工具栏按钮点击事件 ====================

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String key = evt.getItemKey();
    // Other toolbar keys fall through, handled only by the superclass.
    if (OP_DISABLE.equals(key)) {
      this.toggleUseStatus(STATUS_DISABLED);
    } else if (OP_ENABLE.equals(key)) {
      this.toggleUseStatus(STATUS_AVAILABLE);
    }
  }

  /**
   * 批量切换选中记录的 usestatus（启用/禁用）
   *
   * <p>对选中的记录在数据库层面更新 usestatus 字段，然后刷新列表展示最新数据，最后弹出操作结果提示。
   *
   * @param targetStatus 目标使用状态（A=可用，B=不可用）
   */
  private void toggleUseStatus(String targetStatus) {
    BillList billList = (BillList) this.getControl("billlistap");
    // Without the billlistap list control, nothing happens and no message is shown.
    if (billList == null) {
      return;
    }
    ListSelectedRowCollection selectedRows = billList.getSelectedRows();
    Object[] selectedIds = selectedRows.getPrimaryKeyValues();
    if (selectedIds == null || selectedIds.length == 0) {
      String emptyMsg =
          ResManager.loadKDString(
              "请选择需要操作的数据。",
              "ProductionQuotaListPlugin_0",
              APPLICATION_NAME);
      this.getView().showTipNotification(emptyMsg);
      return;
    }
    // 批量查询选中记录并更新 usestatus
    QFilter idFilter = new QFilter("id", "in", selectedIds);
    DynamicObject[] dataObjs =
        BusinessDataServiceHelper.load(ENTITY_PRODUCTION_QUOTA, "id,usestatus", new QFilter[] {idFilter});
    if (dataObjs == null || dataObjs.length == 0) {
      // If none of the ids still exist, the method returns without any message.
      return;
    }
    for (DynamicObject obj : dataObjs) {
      // Every loaded record is set regardless of its current status, so enabling an already
      // available record simply saves it again.
      obj.set("usestatus", targetStatus);
    }
    SaveServiceHelper.save(dataObjs);
    // 刷新列表视图以展示最新数据
    this.getView().invokeOperation("refresh");
    // 弹出操作结果提示
    String statusName =
        STATUS_AVAILABLE.equals(targetStatus)
            ? ResManager.loadKDString("启用", "ProductionQuotaListPlugin_1", APPLICATION_NAME)
            : ResManager.loadKDString("禁用", "ProductionQuotaListPlugin_2", APPLICATION_NAME);
    // The count is the number of records loaded, which can be fewer than the rows selected. For
    // example, enabling three found records reports 启用 with 3.
    String msg =
        ResManager.loadKDString(
            "已成功%1$s %2$s 条数据。",
            "ProductionQuotaListPlugin_3",
            APPLICATION_NAME);
    this.getView()
        .showSuccessNotification(
            String.format(msg, statusName, dataObjs.length));
  }

}
