/*
 * List plugin for allocation scene types that handles the setdefault toolbar item: the single
 * selected row becomes the only default scene type, and the list is then refreshed. setDefaultTpl
 * checks the selection and skips a row that is already the default, while setDefaultAllocCategory
 * writes the flag with direct SQL inside one transaction.
 */
package kd.mpscmm.msplan.formplugin.alloc;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description: 分配场景类型-列表插件
 */
public class AllocCategoryListPlugin extends AbstractListPlugin {
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("setdefault".equals(itemKey)) {
            this.setDefaultTpl();
            // The refresh runs even when nothing was updated, for example after an empty or
            // multiple selection.
            this.refreshList();
        }
    }

    /**
     * @Description: 将选中的分配场景类型设置为默认
     */
    private void setDefaultTpl() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // An empty selection does nothing, and selecting more than one row only shows a tip.
        if (!selectedRows.isEmpty()) {
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("一次只能选择一条数据。","AllocCategoryListPlugin_0","mpscmm-msplan-formplugin"));
            } else {
                ListSelectedRow listSelectedRow = selectedRows.get(0);
                Long categoryId = (Long) listSelectedRow.getPrimaryKeyValue();
                DynamicObject categoryObj = BusinessDataServiceHelper.loadSingle(categoryId, "msplan_scenetype");
                // If the record cannot be loaded, categoryObj is null and the update still runs
                // with the selected id.
                if (null != categoryObj && categoryObj.getBoolean("isdefault")) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中行已为默认场景类型。","AllocCategoryListPlugin_1","mpscmm-msplan-formplugin"));

                } else {
                    setDefaultAllocCategory(categoryId);
                }
            }
        }
    }


    /**
     * @Description: 设置分配场景类型为默认场景，其余场景类型取消默认，保证默认场景类型唯一。
     * @Param billTypeId 场景类型id
     */
    public static void setDefaultAllocCategory(final Long billTypeId) {
        final String defaultSql = "UPDATE t_msplan_scenetype SET fisdefault = 1 WHERE fid = ? ";
        final String otherSql = "UPDATE t_msplan_scenetype SET fisdefault = 0 WHERE fid <> ? ";
        final SqlParameter[] params = new SqlParameter[]{
                new SqlParameter("fid", -5, billTypeId)
        };
        // Both updates share one transaction, so setting the chosen row and clearing the others
        // succeed or fail together; for id 7, row 7 gets 1 and every other row gets 0.
        try (final TXHandle txHandle = TX.required()) {
            DB.execute(DBRoute.of("scm"), defaultSql, params);
            DB.execute(DBRoute.of("scm"), otherSql, params);
        } catch (final Throwable e) {
            // KDException and OrmException are rethrown unchanged; any other throwable is wrapped
            // in a KDException carrying the SQL error code and its message.
            if (e instanceof KDException) {
                throw (KDException) e;
            } else if (e instanceof OrmException) {
                throw (OrmException) e;
            } else {
                throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s.", e.getMessage())});
            }
        }
    }


    /**
     * @Description: 刷新列表
     **/
    protected void refreshList() {
        ListView view = (ListView) this.getView();
        view.refresh();
    }

}
