/*
 * Drives a dialog for the run schedule of a record. When opened with custom parameters "id" and
 * optionally "entity", it loads that record and copies its schedule into the form. Field changes
 * keep the form consistent: the run type toggles whether "predtime" is required, the repeat
 * settings clear the day checkboxes, and "losedate" and "cronplan" are checked. OK validates the
 * cron expression, the planned time and the chosen days, then returns the settings with op 0 to
 * the parent; Cancel returns only op 2. The day checkboxes are keyed "day" or "m" plus a number,
 * and that number is what gets stored.
 */
package kd.mpscmm.msplan.formplugin.schedule;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.schedule.utils.CalSetingUtils;

import org.quartz.Calendar;
import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

public class CalSettingUIPlugin extends AbstractBillPlugIn {
    private static final String BTNCANCEL = "btncancel";
    private static final String BTNOK = "btnok";
    private static final String BTNRUNNING = "btnrunning";
    /**
     * Month checkbox keys "m1".."m31"; initData builds them as "m" + number and getDays strips the
     * one-letter prefix back off.
     */
    private static final String[] MONTHDAY = new String[] { "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12", "m13", "m14", "m15", "m16", "m17", "m18", "m19", "m20", "m21", "m22", "m23", "m24", "m25", "m26", "m27", "m28", "m29", "m30", "m31" };
    /**
     * Week checkbox keys, with "day7" listed first, so collected week days come back in the order
     * 7, 1, 2, 3, 4, 5, 6.
     */
    private static final String[] WEEKDAY = new String[] { "day7", "day1", "day2", "day3", "day4", "day5", "day6" };
    private static final String RUNNINGTYPE = "runningtype";
    private static final String PREDTIME = "predtime";
    private static final String REPEAT = "repeat";
    private static final String LOSEDATE = "losedate";
    private static final String REPEATTYPE = "repeattype";

    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter p = getView().getFormShowParameter();
        Map<String, Object> params = p.getCustomParams();
        // Without an "id" the dialog stays a blank new form.
        if (params.get("id") == null) {
            return;
        }
        Object pk = params.get("id");
        String entity = (String)params.get("entity");
        if (entity == null) {
            entity = "msplan_scheduleplan";
        }
        initData(pk, entity);
    }

    private void initData(final Object pk, final String entity) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, entity);
        IDataModel model = getModel();
        model.setValue("runningtype",
                "".equals(obj.get("runningtype")) ? "0" : obj.getString("runningtype"));
        model.setValue("predtime", obj.get("predtime"));
        model.setValue("repeat", obj.get("repeat"));
        model.setValue("losedate", obj.get("losedate"));
        // Repeat details load only when "repeat" is true.
        if (obj.getBoolean("repeat")) {
            model.setValue("repeattype", obj.getString("repeattype"));
            if ("0".equals(obj.getString("repeattype"))) {
                String str = obj.getString("daysofweek");
                // A stored "1,3,5" ticks "day1", "day3" and "day5". The boxes are set after
                // "repeat" and "repeattype" because propertyChanged clears every box when either
                // of those changes.
                String[] arr = str.split(",");
                for (int i = 0; i < arr.length; i++) {
                    model.setValue("day" + arr[i], Boolean.TRUE);
                }
            } else if ("1".equals(obj.getString("repeattype"))) {
                String str = obj.getString("daysofmon");
                String[] arr = str.split(",");
                for (int i = 0; i < arr.length; i++) {
                    model.setValue("m" + arr[i], Boolean.TRUE);
                }
            } else {
                // Any repeat type other than "0" or "1" is held as a cron expression.
                model.setValue("cronplan", obj.getString("cronplan"));
            }
        }
    }

    private void clearMonthData() {
        for (String m : MONTHDAY) {
            getModel().setValue(m, Boolean.FALSE);
        }
    }

    private void clearWeekData() {
        for (String w : WEEKDAY) {
            getModel().setValue(w, Boolean.FALSE);
        }
    }

    public void click(final EventObject evt) {
        Control btn = (Control)evt.getSource();
        Map<String, Object> params = new HashMap<>();
        switch (btn.getKey()) {
            case "btnok":
                // checkCron passes unless the repeat type is "2", so the cron check blocks OK only
                // for cron schedules.
                if (!checkCron(getModel().getValue("cronplan").toString())) {
                    return;
                }
                // On success the parent receives the settings map with op 0.
                if (validOp(params, 0)) {
                    getView().returnDataToParent(params);
                    getView().close();
                }
                break;
            case "btncancel":
                // Cancel returns op 2 with no settings.
                params.put("op", Integer.valueOf(2));
                // Keys other than btnok and btncancel fall through the switch with no action.
                getView().returnDataToParent(params);
                getView().close();
                break;
        }
    }

    private List<String> getDays(final String[] label, final boolean isWeek) {
        List<String> days = new ArrayList<>();
        // strip the "day" or "m" prefix to keep only the day number
        int sub = isWeek ? 3 : 1;
        for (String element : label) {
            Boolean day = (Boolean)getModel().getValue(element);
            // Collects checked boxes in array order: with "day7" and "day2" ticked, the result is
            // ["7", "2"].
            if (day.booleanValue()) {
                days.add(element.substring(sub));
            }
        }
        return days;
    }

    private List<String> getDaysOfMonth() {
        boolean b = false;
        return getDays(MONTHDAY, false);
    }

    private List<String> getDaysOfWeek() {
        boolean b = true;
        return (getDays(WEEKDAY, true));
    }

    private boolean isMust(final String t) {
        // "1" gives true and any other number false; non-numeric text or null throws
        // NumberFormatException.
        return Integer.parseInt(t) == 1;
    }

    public void propertyChanged(final PropertyChangedArgs e) {
        String dn = e.getProperty().getName();
        switch (dn) {
            case "runningtype":
                String type = (String)e.getChangeSet()[0].getNewValue();
                setCustomState(isMust(type));
                break;
            case "repeat":
                boolean repeated = ((Boolean)e.getChangeSet()[0].getNewValue()).booleanValue();
                repeatedChanged(repeated);
                break;
            case "repeattype":
                repeattypechg();
                break;
            case "losedate":
                Date lost = (Date)e.getChangeSet()[0].getNewValue();
                // A lose date that CalSetingUtils.compare ranks at or before the current time is
                // cleared.
                if (null != lost &&
                        CalSetingUtils.compare(lost, new Date(System.currentTimeMillis())) <= 0) {
                    getModel().setValue("losedate", null);
                }
                break;
            case "cronplan":
                // Shows an error but leaves the invalid expression in place; OK re-checks it.
                checkCron(e.getChangeSet()[0].getNewValue().toString());
                break;
        }
    }

    private boolean checkCron(final String cron) {
        // Only repeat type "2" is validated; a null or any other type passes.
        if (getModel().getValue("repeattype") == null) {
            return true;
        }
        if (!"2".equals(getModel().getValue("repeattype").toString())) {
            return true;
        }
        try {
            // Parsing against the Quartz cron definition rejects malformed expressions with an
            // exception, which the catch below reports.
            CronParser parser = new CronParser(
                    CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
            parser.parse(cron);
            CronTriggerImpl cronTriggerImpl = new CronTriggerImpl();
            cronTriggerImpl.setCronExpression(cron);
            // Computes the next two fire times and requires at least 60000 ms between them. For
            // example, "0/30 * * * * ?" gives 30000 and is rejected, while "0 0/5 * * * ?" gives
            // 300000 and passes. Fewer than two fire times makes get(1) throw, which lands in the
            // catch.
            List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, (Calendar)null, 2);
            long leadTime = Math.abs(((Date)dates.get(1)).getTime() - ((Date)dates.get(0)).getTime());
            if (leadTime >= 60000L) {
                return true;
            }
            getView().showErrorNotification(ResManager.loadKDString(
                    "cron\u8868\u8fbe\u5f0f\u7684\u5468\u671f\u8bbe\u7f6e\u6709\u8bef\uff0c\u53ea\u652f\u6301\u5206\u949f\u7ea7\u522b\u7684\u5468\u671f\u3002",
                    "CalSettingUIPlugin_6", "mpscmm-msplan-formplugin", new Object[0]));
        } catch (Exception e) {
            getView().showErrorNotification(ResManager.loadKDString(
                    "cron\u8868\u8fbe\u5f0f\u8bbe\u7f6e\u9519\u8bef\uff0c\u8bf7\u4fee\u6539\u3002",
                    "CalSettingUIPlugin_7", "mpscmm-msplan-formplugin", new Object[0]));
        }
        // Reached after either error notification.
        return false;
    }

    public void registerListener(final EventObject e) {
        addClickListeners(new String[] { "btnok", "btnrunning", "btncancel" });
    }

    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {}

    private void repeatedChanged(final boolean repeated) {
        ComboEdit te = (ComboEdit)getView().getControl("repeattype");
        // The repeat type is required only while repeat is on, and all day boxes are cleared
        // either way.
        te.setMustInput(repeated);
        clearWeekData();
        clearMonthData();
    }

    private void repeattypechg() {
        clearWeekData();
        clearMonthData();
        // Switching repeat type also empties the cron expression, so no stale schedule survives.
        getModel().setValue("cronplan", "");
    }

    private void setCustomState(final boolean isMust) {
        TimeEdit time = (TimeEdit)getView().getControl("predtime");
        time.setMustInput(isMust);
        // Resets the planned time to -1 on every run type change. Under run type "1" that value
        // fails the check in validAndInit, so the user must enter a time.
        getModel().setValue("predtime", Integer.valueOf(-1));
        getView().setEnable(Boolean.valueOf(isMust), new String[] { "predtime" });
    }

    private boolean validAndInit(final Map<String, Object> h) {
        IDataModel model = getModel();
        String rt = (String)model.getValue("runningtype");
        Integer pred = (Integer)model.getValue("predtime");
        // A missing or non-positive planned time is rejected only when the run type is "1".
        if ((pred == null || pred.intValue() <= 0) && "1".equals(rt)) {
            getView().showErrorNotification(ResManager.loadKDString(
                    "\u9884\u7ea6\u65f6\u95f4\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u8f93\u5165\u9884\u7ea6\u65f6\u95f4\u3002",
                    "CalSettingUIPlugin_8", "mpscmm-msplan-formplugin", new Object[0]));
            return false;
        }
        if (!validDays()) {
            return false;
        }
        h.put("runningtype", rt);
        h.put("losedate", model.getValue("losedate"));
        h.put("repeattype", model.getValue("repeattype"));
        h.put("predtime", model.getValue("predtime"));
        h.put("repeat", model.getValue("repeat"));
        h.put("cronplan", model.getValue("cronplan"));
        // Day lists are stored as lists of number strings, e.g. ["7", "2"], without prefixes.
        h.put("daysofweek", getDaysOfWeek());
        h.put("daysofmon", getDaysOfMonth());
        return true;
    }

    private boolean validDays() {
        IDataModel model = getModel();
        boolean repeat = ((Boolean)model.getValue("repeat")).booleanValue();
        if (repeat) {
            String repeattype = (String)model.getValue("repeattype");
            // With repeat on, a repeat type is mandatory.
            if (repeattype == null || "".equals(repeattype)) {
                getView().showErrorNotification(ResManager.loadKDString("\u91cd\u590d\u8fd0\u7b97\u9009\u62e9\u65f6\uff0c\u65f6\u95f4\u91cd\u590d\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                        "CalSettingUIPlugin_9", "mpscmm-msplan-formplugin", new Object[0]));
                return false;
            }
            // Type "0" needs at least one week day and type "1" at least one month day; type "2"
            // gets no day check here.
            if ("0".equals(repeattype) &&
                    getDaysOfWeek().isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("\u65f6\u95f4\u91cd\u590d\u7c7b\u578b\u4e3a\u5468\u65f6\uff0c\u8bf7\u9009\u62e9\u5468\u5185\u7684\u8ba1\u5212\u6267\u884c\u65f6\u95f4\u3002",
                        "CalSettingUIPlugin_10", "mpscmm-msplan-formplugin", new Object[0]));
                return false;
            }
            if ("1".equals(repeattype) &&
                    getDaysOfMonth().isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("\u65f6\u95f4\u91cd\u590d\u7c7b\u578b\u4e3a\u6708\u65f6\uff0c\u8bf7\u9009\u62e9\u6708\u5185\u7684\u8ba1\u5212\u6267\u884c\u65f6\u95f4\u3002",
                        "CalSettingUIPlugin_11", "mpscmm-msplan-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    private boolean validOp(final Map<String, Object> params, final int op) {
        if (!validAndInit(params)) {
            return false;
        }
        // "op" is added only after validation passes, so a failed check returns nothing to the
        // parent.
        params.put("op", Integer.valueOf(op));
        return true;
    }
}
