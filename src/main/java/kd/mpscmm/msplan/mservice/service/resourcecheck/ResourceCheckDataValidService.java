/*
 * Validates a resource check configuration before it is saved or run, and reports whether any
 * problem was found, with each problem as a Chinese message line. Only one branch of rules
 * applies. The branch is chosen by check range first and by check type second, so a configuration
 * reports at most one problem.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 资源检查配置校验
 */
public class ResourceCheckDataValidService {

    /**
     * Checks that the configuration can run: what its range and check type need is filled in, and a
     * SQL script runs. Returns {"result": Boolean, "msg": the reasons, one a line}.
     */
    public Map<String, Object> checkData(DynamicObject config, String opKey, boolean isTestSql) {
        StringBuilder msg = new StringBuilder();
        // Range B is a group. It needs only its item rows, and its main entity and check type are
        // not looked at.
        if ("B".equals(config.getString("checkrange"))) {
            if (config.getDynamicObjectCollection("groupcheckentry").isEmpty()) {
                msg.append("分组检查至少需要一个检查项。\n");
            }
        } else if (config.getDynamicObject("mainentity") == null) {
            msg.append("检查范围不能为空。\n");
        } else if ("A".equals(config.getString("checktype"))) {
            if (config.getDynamicObjectCollection("checklogicentry").isEmpty()) {
                msg.append("检查逻辑不能为空。\n");
            }
        } else if ("B".equals(config.getString("checktype"))) {
            String sql = config.getString("txtsql");
            if (sql == null || sql.trim().isEmpty()) {
                msg.append("SQL脚本不能为空。\n");
            } else if (!sql.trim().toLowerCase().startsWith("select")) {
                msg.append("SQL脚本只允许查询语句。\n");
            } else if (isTestSql) {
                try {
                    // The script runs on the msplan route only when isTestSql is set. The handler
                    // returns null, so the rows are discarded and only an exception counts.
                    DB.query(DBRoute.of("msplan"), sql, null, rs -> null);
                } catch (RuntimeException e) {
                    msg.append("SQL脚本执行错误：").append(e.getMessage()).append('\n');
                }
            }
        } else if ("C".equals(config.getString("checktype"))) {
            String pluginClass = config.getString("javapluginclass");
            if (pluginClass == null || pluginClass.trim().isEmpty()) {
                msg.append("插件类不能为空。\n");
            } else {
                try {
                    // Class.forName loads and initialises the named class, so its static
                    // initialisers run here. Only a missing class is reported.
                    Class.forName(pluginClass);
                } catch (ClassNotFoundException e) {
                    msg.append("插件类不存在：").append(pluginClass).append('\n');
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("result", msg.length() == 0);
        // trim drops the last newline. With no message, result is true and msg is empty. A check
        // type other than A, B or C adds nothing, so it passes.
        result.put("msg", msg.toString().trim());
        return result;
    }
}
