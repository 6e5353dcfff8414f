/*
 * Builds list rows for a summary of business-bill check results, adding one string column per
 * resource check found. getData first loads the page with underscore-keyed fields left out. It
 * then queries msplan_bizbillcheckresult for the bill numbers on that page and groups the results
 * by resource check id and then bill id. For each resource check id it registers a new property on
 * the rows' shared type and fills every row with its bill's result. Finally it restores the
 * original field list as the visible select fields.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListField;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizResultSumBillListDataProvider extends ListDataProvider {
    private static final String APPPARAM = "mpscmm-msplan-formplugin";
    private static final Log log = LogFactory.getLog(BizResultSumBillListDataProvider.class);
    public BizResultSumBillListDataProvider() {
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<ListField> listFields = this.getListFields();
        // Fields whose key contains "_" are left out of the base query; the untouched listFields
        // is passed back through setVisibleSelectFieldList before returning.
        List<ListField> newListFields = (List)listFields.stream().filter((e) -> {
            return !e.getKey().contains("_");
        }).collect(Collectors.toList());
        this.setListFields(newListFields);
        DynamicObjectCollection rows = super.getData(start, limit);
        List<QFilter> qFilterList = this.getQFilters();
        // Only the bill numbers on the current page (start, limit) are collected, so the follow-up
        // query stays limited to that page.
        Set<String> bizBillNos = (Set)rows.stream().map((e) -> {
            return e.getString("bizbillno");
        }).collect(Collectors.toSet());
        // The extra "in" filter is added to the list's own filter list, so the result query keeps
        // the same restrictions as the list plus this page's bill numbers.
        qFilterList.add(new QFilter("bizbillno", "in", bizBillNos));
        Map<String, Map<String, String>> resourcecheckMap = new HashMap<>(8);
        DataSet ds = QueryServiceHelper.queryDataSet("BizResultSumBillListDataProvider", "msplan_bizbillcheckresult", "bizbillid,entryentity.entryresourcecheck,entryentity.entrycheckresult", (QFilter[])qFilterList.toArray(new QFilter[0]), (String)null);
        Throwable e = null;

        try {
            for (Row row : ds) {
                // The resource check id becomes the map key and later the property name, e.g. id
                // 1001 gives a column named "1001".
                String resourcecheck = String.valueOf(row.getLong("entryentity.entryresourcecheck"));
                String checkresult = row.getString("entryentity.entrycheckresult");
                String bizbillno = row.getString("bizbillid");
                Map<String, String> billNoCheckResultMap = resourcecheckMap.get(resourcecheck);
                // A new inner map is created the first time a resource check id is seen; the put
                // at the end of the loop stores it, and putting the same map again later is
                // harmless.
                if (billNoCheckResultMap == null) {
                    billNoCheckResultMap = new HashMap<>(8);
                }

                // Stored codes are turned into localized labels: "A" becomes the pass text and "B"
                // the fail text, and any other value is kept as it is.
                if ("A".equals(checkresult)) {
                    checkresult = ResManager.loadKDString("通过", "BizResultSumBillListDataProvider_01", "mpscmm-msplan-formplugin", new Object[0]);
                } else if ("B".equals(checkresult)) {
                    checkresult = ResManager.loadKDString("不通过", "BizResultSumBillListDataProvider_02", "mpscmm-msplan-formplugin", new Object[0]);
                }

                log.info("BizResultSumBillListDataProvider resourcecheck:" + resourcecheck + " bizbillno:" + bizbillno + " checkresult:" + checkresult);
                billNoCheckResultMap.put(bizbillno, checkresult);
                resourcecheckMap.put(resourcecheck, billNoCheckResultMap);
            }
        } catch (Throwable caught) {
            // Together with the finally block this closes the data set the way try-with-resources
            // would, adding any close error as suppressed onto the original exception.
            e = caught;
            throw caught;
        } finally {
            if (ds != null) {
                if (e != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    ds.close();
                }
            }

        }

        Set<Map.Entry<String, Map<String, String>>> resourcecheckKeyEntry = resourcecheckMap.entrySet();

        // Every property is registered on the rows' type before any value is set, so that each
        // later row.set call can find a property with that name.
        for (Map.Entry<String, Map<String, String>> resourcecheck : resourcecheckKeyEntry) {
            String resourcecheckKey = resourcecheck.getKey();
            DynamicObjectType dt = rows.getDynamicObjectType();
            DynamicSimpleProperty property = new DynamicSimpleProperty(resourcecheckKey, String.class, "");
            dt.registerSimpleProperty(property);
        }

        for (Map.Entry<String, Map<String, String>> resourcecheck : resourcecheckKeyEntry) {
            String resourcecheckKey = resourcecheck.getKey();
            Map<String, String> billNoCheckResultMap = resourcecheck.getValue();

            for (DynamicObject row : rows) {
                // A row whose bizbillid has no result for this resource check gets null in that
                // column.
                row.set(resourcecheckKey, billNoCheckResultMap.get(row.getString("bizbillid")));
            }
        }

        this.setVisibleSelectFieldList(listFields);
        return rows;
    }
}
