/*
 * Returns the progress plug-in's class name; every entity number gets the same
 * BatchUpdateProgressPlugin.
 */
package kd.mpscmm.msplan.formplugin.batchupd;

/**
 * @Description 批量修改进度插件工厂
 */
public class BatchUpdateFactory {

    /**
     * The plug-in that form msplan_batchupd runs to apply a batch update to records of the entity.
     */
    public static String getProgressPlugin(String entityNumber) {
        return BatchUpdateProgressPlugin.class.getName();
    }
}
