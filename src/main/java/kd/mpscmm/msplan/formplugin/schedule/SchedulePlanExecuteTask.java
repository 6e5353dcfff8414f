/*
 * Runs a scheduled integrated execution plan. It loads the plan named by the "number" parameter,
 * takes a data mutex on the plan id, and marks the plan running. It then walks the plan's tree
 * entries in groups of ascending run sequence, calling each entry's configured microservice. After
 * each call it polls the returned log record every 15 seconds until the log's status falls in the
 * entry's finish or error set, writing progress into the matching entry row and saving the plan
 * each time. A failed entry that does not ignore errors stops later groups. The plan's run status,
 * error text and end time are saved when the run ends, and the mutex is released in finally.
 */
package kd.mpscmm.msplan.formplugin.schedule;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.StopTask;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.msplan.exception.MRPBizException;
import kd.mpscmm.msplan.ext.calcrunning.CalcRunningTaskExtUtil;
import kd.mpscmm.msplan.schedule.model.ExecuteRuleModel;
import kd.mpscmm.msplan.schedule.model.SchedulePlanEntityModel;
import kd.mpscmm.msplan.schedule.utils.ScheduleUtils;

/**
 * Scheduler task whose execute runs the whole plan on the calling thread; isStop and stop are
 * consulted before each group, between send retries and on every log poll.
 */
public class SchedulePlanExecuteTask extends AbstractTask implements StopTask{

    private Log log = LogFactory.getLog(SchedulePlanExecuteTask.class);

    /** 实体标识：综合执行方案计划 */
    private static final String ENTITY = "msplan_scheduleplan";

    /** 综合执行方案计划操作互斥分组 */
    private static final String MRP_MUTEX_GROUP_ID = "mpscmm.msplan";

    /** 异常信息 */
    private static final String EXP = "exp";

    /** 综合执行方案计划操作互斥Key */
    private static final String MRP_MUTEX_OPERATION_KEY = "edit";

    /** 运行状态 */
    private static final String H_RUNSTATUS  = "runstatus";

    /**
     * Synchronized, so two runs on one task instance never overlap, while the data mutex keyed by
     * plan id makes a second run of the same plan fail with FAILED_REQUEST_MUTEX. The order is:
     * validate, lock, mark running and save, and only then send entries, so the saved start state
     * always belongs to this run.
     */
    @Override
    public synchronized void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Throws NUMBER_NOT_EXIST unless the plan is audited and enabled, so an unusable plan ends
        // the task before any lock is taken or anything is saved.
        DynamicObject obj = checkRunable(params);
        log.info(String.format("综合执行方案计划调度[%s]开始执行", obj.getString("number")));
        if (obj == null) {
            return;
        }
        // The lock is taken with the edit operation key; when another holder has it the task fails
        // at once rather than waiting, and the plan record is left untouched.
        if (!MutexFactory.createDataMutex().require(obj.getString("id"), MRP_MUTEX_GROUP_ID, ENTITY, MRP_MUTEX_OPERATION_KEY, true)) {
            ErrorCode FAILED_REQUEST_MUTEX = new ErrorCode("FAILED_REQUEST_MUTEX", ResManager.loadKDString("该综合执行方案“%s”存在正在运行的计划，请等待运算结束或终止运算后再进行计算。", "SchedulePlanExecuteTask_1", "mpscmm-msplan-formplugin", new Object[]{}));
            throw new MRPBizException(FAILED_REQUEST_MUTEX, obj.getString("number"));
        }
        log.info(String.format("计划调度[%s]后台执行", obj.getString("number")));
        initRunMsg(obj);//初始化运行状态
        // TX.notSupported runs the entries outside any enclosing transaction, so each save made
        // during the run is not bound to one surrounding transaction.
        try (TXHandle txHandle = TX.notSupported()) {
            innerExecute(obj,params);
            // Reached whenever innerExecute returns, which also happens when a non-ignorable entry
            // failed and later groups were skipped, so run status C alone does not show that every
            // entry succeeded.
            obj.set(H_RUNSTATUS, "C");
            obj.set(EXP,"");
            obj.set("endtime", new Date());
            obj.get("starttime");
            SaveServiceHelper.update(obj);
        } catch (Exception e) {
            log.warn(String.format("综合执行方案计划调度[%s]后台执行,异常:%s",obj.getString("number"), e));
            ExceptionUtils.getExceptionStackTraceMessage(e);
            // A user stop arrives as a KDException with code TASK_STOPED_BY_USER; a null error
            // code is compared as an empty string, so it never matches.
            if (e instanceof KDException && "TASK_STOPED_BY_USER".equals(((KDException) e).getErrorCode() == null ? ""
                    : ((KDException) e).getErrorCode().getCode())){
                stop();
            }
            // The stored error text is capped at 200 characters, taken from the message or, when
            // there is none, from toString; for example, a 350-character message keeps only its
            // first 200 characters.
            obj.set(H_RUNSTATUS, "B");
            if (e != null) {
                if (e.getMessage() != null){
                    if (e.getMessage().length() > 200) {
                        obj.set(EXP, e.getMessage().substring(0,200));
                    } else {
                        obj.set(EXP, e.getMessage());
                    }
                } else {
                    if(e.toString().length() > 200) {
                        obj.set(EXP, e.toString().substring(0,200));
                    } else {
                        obj.set(EXP, e);
                    }
                }
            }
            obj.set("endtime", new Date());
            SaveServiceHelper.update(obj);
            log.warn(e);
        } finally {
            // Runs on both the success and failure paths, after the final status save.
            MutexFactory.createDataMutex().release(obj.getString("id"), ENTITY, MRP_MUTEX_OPERATION_KEY);
        }
    }

    /**
     * Grouping sorts run sequences ascending into a LinkedHashMap, so run sequence values 2, 1, 2
     * give group 1 first, then group 2. Entries within a group are sent one after another in list
     * order. A failure only sets stopFlag, so the rest of the current group still runs and only
     * the later groups are skipped.
     */
    private void innerExecute(DynamicObject obj,Map<String, Object> params) {
        DynamicObjectCollection dynCollection = obj.getDynamicObjectCollection("treeentryentity");
        List<SchedulePlanEntityModel> schedulePlanEntityModels = ScheduleUtils.initSchedulePlanEntityModel(dynCollection);
        //以运行顺序分组
        Map<Integer, List<SchedulePlanEntityModel>> groupedSchedulePlans = schedulePlanEntityModels.stream()
                .collect(Collectors.groupingBy(SchedulePlanEntityModel::getRunseq))
                .entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (oldVal, newVal) -> oldVal,
                        LinkedHashMap::new
                ));
        // Set once a non-ignorable entry has failed every attempt, and checked only at the start
        // of each group.
        AtomicBoolean stopFlag = new AtomicBoolean(false);
        // Local monitor used only for a timed wait; nothing else can reach it to notify, so each
        // wait lasts the full 10 seconds unless the thread is interrupted.
        Object retryLock = new Object();
        for (Map.Entry<Integer, List<SchedulePlanEntityModel>> groupEntry : groupedSchedulePlans.entrySet()) {
            if (stopFlag.get()) {
                break;
            }
            if(this.isStop()){
                stop();
            }
            List<SchedulePlanEntityModel> sequences = groupEntry.getValue();
            for (SchedulePlanEntityModel schedulePlanEntityModel : sequences) {
                // shouldStop holds send's success flag: true means the entry finished, so the
                // retries below run only while it is false.
                boolean shouldStop = send(obj, schedulePlanEntityModel);
                // With a retry count of 3, a failing entry is sent up to 4 times, with 10-second
                // waits between attempts; a count of 0 means one attempt only.
                int sendRetryCount = CalcRunningTaskExtUtil.getSendFailRetryCount();
                for (int sendRetry = 0; !shouldStop && sendRetry < sendRetryCount; sendRetry++) {
                    synchronized (retryLock){
                        try {
                            retryLock.wait(10000L);
                        } catch (InterruptedException ie) {
                            // Restores the interrupt flag and gives up retrying, keeping the last
                            // send result.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                    if (this.isStop()){
                        stop();
                    }
                    //调用发送接口，再判断是否成功
                    shouldStop = send(obj, schedulePlanEntityModel);
                }
                // An entry marked to ignore errors never stops the plan, even when all of its
                // attempts failed.
                if (!schedulePlanEntityModel.getIsignoreerror() && !shouldStop){
                    stopFlag.set(true);
                }
            }
        }
    }

    /**
     * Maps parameter type codes to classes; any other code is tried as a fully qualified class
     * name, and an unknown name yields null, which convertParamValues passes through as the raw
     * string. The result keeps the input's order and length.
     */
    private Class<?>[] convertParamTypes(List<String> typeNames) {
        return typeNames.stream().map(typeName -> {
            switch (typeName) {
                case "A":
                    return Boolean.class;
                case "B":
                    return String.class;
                case "C":
                    return BigDecimal.class;
                case "D":
                    return Long.class;
                case "E":
                    return Date.class;
                case "I":
                    return List.class;
                default:
                    try {
                        return Class.forName(typeName);
                    } catch (ClassNotFoundException e) {
                        log.warn("");
                    }
            }
            return null;
        }).toArray(Class[]::new);
    }

    /**
     * Converts each raw value to the type at the same index, so both lists must be the same
     * length. An empty or null value becomes null for BigDecimal and Date, false for Boolean, 0L
     * for Long, "" for String, and an empty list for List. A null type passes the string through
     * unchanged.
     */
    private Object[] convertParamValues(List<Object> rawValues, Class<?>[] paramTypes) {
        Object[] args = new Object[rawValues.size()];
        for (int i = 0; i < rawValues.size(); i++ ) {
            Object rawValue = rawValues.get(i);
            String value = rawValue == null ? null : rawValue.toString();
            Class<?> targetType = paramTypes[i];
            if (targetType == BigDecimal.class) {
                if(value == null || value.length() == 0) {
                    args[i] = null;
                } else {
                    // A non-numeric value throws NumberFormatException; send converts before its
                    // try block, so the exception reaches execute and marks the whole plan failed.
                    args[i] = new BigDecimal(value);
                }
            } else if (targetType == Boolean.class) {
                if(value == null || value.length() == 0) {
                    args[i] = false;
                } else {
                // Any text other than "true", ignoring case, parses to false.
                args[i] = Boolean.parseBoolean(value);
                }
            } else if (targetType == Long.class) {
                if(value == null || value.length() == 0) {
                    args[i] = 0L;
                } else {
                // Non-numeric text throws here too, and the exception likewise reaches execute.
                args[i] = Long.parseLong(value);
                }
            } else if (targetType == String.class) {
                if(value == null || value.length() == 0) {
                    args[i] = "";
                } else {
                    args[i] = value;
                }
            } else if (targetType == List.class) {
                if(value == null || value.length() == 0) {
                    args[i] = new ArrayList<>(1);
                } else {
                    // The value is JSON, and the list is the first value the map's iterator
                    // returns; for example, {"ids":[1,2]} gives [1,2], and an empty object falls
                    // back to an empty list.
                    Map<String, List<Long>> map = SerializationUtils.fromJsonString(value, Map.class);
                    List<Long> list = (map == null || map.isEmpty()) ? null : map.entrySet().iterator().next().getValue();
                    //为了兼容控件接口入参list不为空
                    if (list == null) {
                        args[i] = new ArrayList<>(1);
                    } else {
                        args[i] = list;
                    }
                }
            } else if (targetType == Date.class) {
                if(value == null || value.length() == 0) {
                    args[i] = null;
                } else {
                    // The pattern needs both date and time, so a value without the time part
                    // fails; the failure is only logged and the slot stays null.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        args[i] = sdf.parse(value);
                    } catch (ParseException e) {
                        log.info("SchedulePlanExecuteTask date is error:" + value);
                    }
                }
            } else {
                args[i] = value;
            }
        }
        return args;
    }

    /**
     * 数据发送
     * @param scheduleplan 综合执行方案计划
     * @param schedulePlanEntityModel 明细行
     * @return 返回是否成功。成功true，失败false
     */
    private Boolean send(DynamicObject scheduleplan,SchedulePlanEntityModel schedulePlanEntityModel) {
        // Local monitor used only for the 15-second poll wait; nothing else can reach it to
        // notify.
        Object workerLock = new Object();
        Date starttime = new Date();
        Boolean success = true;
        ExecuteRuleModel execeuteRuleModel = schedulePlanEntityModel.getExecuteRuleModel();
        Object object[] = null;
        List<Map<String, Object>> parameters = execeuteRuleModel.getParameters();
        //获取参数
        if (parameters != null && parameters.size() > 0) {
            List<String> typeNames = new ArrayList<>(parameters.size());
            List<Object> rawValues = new ArrayList<>(parameters.size());
            for(Map<String, Object> map : parameters) {
                if (map.get("pruletype") != null)  {
                    typeNames.add((String)map.get("pruletype"));
                    rawValues.add(map.get("pvalue"));
                }
            }
            object = convertParamValues(rawValues, convertParamTypes(typeNames));
            // For the iscb app the first value is kept and the rest are wrapped in a list, so
            // converted values [a, b, c] become [a, [b, c]]; a single value is sent unchanged.
            if ("iscb".equals(execeuteRuleModel.getAppid()) && object.length  > 1) {
                //iscb入参：保留第一个参数，其余参数合并为一个列表
                Object newObject[] = new Object[2];
                List<Object> newList = new ArrayList<>(parameters.size());
                newObject[0] = object[0];
                for (int i =1; i < object.length; i++) {
                    newList.add(object[i]);
                }
                newObject[1] = newList;
                object = newObject;
            }
        }
        try {
            // Read before the algotype check, so the cloud must be set even for algotype 5, which
            // then uses the source instead; a null cloud throws here and is recorded as a call
            // failure.
            String cloud = execeuteRuleModel.getCloud().toLowerCase();
            Object result;
            // Algotype 5 dispatches through invokeService, with the rule's source as the cloud;
            // every other type goes through invokeBizService, with the iscb app redirected to the
            // isc cloud.
            if ("5".equals(execeuteRuleModel.getAlgotype())) {
                cloud = execeuteRuleModel.getSrc();
                log.info("invokeBizService cloud:"+cloud + ",Appid:" + execeuteRuleModel.getAppid()
                        + ",Triggerevent:"+execeuteRuleModel.getTriggerevent() + ",getMethod:" + execeuteRuleModel.getMethod());
                result = DispatchServiceHelper.invokeService(cloud, execeuteRuleModel.getAppid(),
                        execeuteRuleModel.getTriggerevent(),execeuteRuleModel.getMethod(),object);
            } else {
                log.info("invokeBizService cloud:"+cloud + ",Appid:" + execeuteRuleModel.getAppid()
                        + ",Triggerevent:"+execeuteRuleModel.getTriggerevent() + ",getMethod:" + execeuteRuleModel.getMethod());
                if ("iscb".equals(execeuteRuleModel.getAppid())) {
                    cloud = "isc";
                }
                result = DispatchServiceHelper.invokeBizService(cloud, execeuteRuleModel.getAppid(),
                        execeuteRuleModel.getTriggerevent(),execeuteRuleModel.getMethod(),object);

            }
            int entryIndex = 0;
            Object logId;
            // The iscb call returns the log id directly. Other services return a map: its logId
            // names the log record, and its optional entryIndex picks the entry row to read the
            // status from, defaulting to row 0.
            if ("iscb".equals(execeuteRuleModel.getAppid())) {
                logId = result;
            } else {
                Map<String, Object> resultmap= (Map<String, Object>) result;
                logId = resultmap.get("logId");
                Object index = resultmap.get("entryIndex");
                if (index != null) {
                    entryIndex = (int) index;
                }
            }
            // Polls every 15 seconds with no upper bound. The loop ends only when the log status
            // reaches an error or finish value, when the log record does not exist, or when a call
            // throws.
            if(logId != null){
                boolean flag = true;
                DynamicObject logObj = null;
                while (flag){
                    synchronized (workerLock){
                        workerLock.wait(1000 * 15);
                    }
                    if(this.isStop()){
                        stop();
                    }
                    // Existence is checked on each poll, so a log id with no record fails the
                    // entry on the first poll rather than waiting for the record.
                    if(QueryServiceHelper.exists(execeuteRuleModel.getLogentity(),logId)){
                        logObj = BusinessDataServiceHelper.loadSingle(logId,execeuteRuleModel.getLogentity());
                        // Error and finish statuses are comma-separated lists. For example,
                        // errorstatus "C,D" with finishstatus "B" means B ends the entry as a
                        // success, C or D as a failure, and any other value keeps polling.
                        Set<String> errorstatus = new HashSet<>(Arrays.asList(execeuteRuleModel.getErrorstatus().split(",")));
                        Set<String> finishstatus = new HashSet<>(Arrays.asList(execeuteRuleModel.getFinishstatus().split(",")));
                        String status = schedulePlanEntityModel.getExecuteRuleModel().getLogstatus();
                        String logStatus = null;
                        // A dotted status field such as entry.field reads field from row
                        // entryIndex of that entry collection; a plain name reads the field on the
                        // log header.
                        if (status.indexOf('.') > -1) {
                            String entry = status.substring(0, status.indexOf('.'));
                            DynamicObject dyn = (DynamicObject)logObj.getDynamicObjectCollection(entry).get(entryIndex);
                            if (dyn != null) {
                                logStatus = dyn.getString(status.substring(status.indexOf('.') + 1));
                            }
                        }else {
                            logStatus = logObj.getString(status);
                        }
                        Date endtime = null;
                        // The error set is checked first, so a value present in both sets counts
                        // as a failure. While the log is still running, endtime stays null, so the
                        // row shows progress without an end time.
                        if(errorstatus.contains(logStatus)){
                            flag = false;
                            success = false;
                            endtime = new Date();
                        }else if(finishstatus.contains(logStatus)) {
                            flag = false;
                            endtime = new Date();
                        }
                        // Every poll saves the plan, so the row's status follows the log while it
                        // runs.
                        updateScheduleplan(scheduleplan,schedulePlanEntityModel,logObj,null,starttime,endtime,logStatus);
                    }else {
                        flag = false;
                        success = false;
                        updateScheduleplan(scheduleplan,schedulePlanEntityModel,null, ResManager.loadKDString("日志生成失败。", "SchedulePlanExecuteTask_7", "mpscmm-msplan-formplugin", new Object[]{}),starttime,new Date(),null);
                    }
                }
            }else {
                success = false;
                updateScheduleplan(scheduleplan,schedulePlanEntityModel,null, ResManager.loadKDString("日志生成失败。", "SchedulePlanExecuteTask_7", "mpscmm-msplan-formplugin", new Object[]{}),starttime,new Date(),null);
            }
        } catch (Exception e) {
            log.error("invokeBizService error" + e.getMessage(), e);
            updateScheduleplan(scheduleplan,schedulePlanEntityModel,null, ResManager.loadKDString("微服务调用发生异常：%s。", "SchedulePlanExecuteTask_9", "mpscmm-msplan-formplugin", new Object[]{e.getMessage()}),starttime,new Date(),null);
            success = false;
        }
        return success;
    }


    /**
     * Writes one entry's outcome into the matching tree row and saves the whole plan. Callers pass
     * either a log record with a null message, which fills the log number, id, status code, status
     * name and times, or a message with no log record, which fills only the error text.
     */
    private synchronized void updateScheduleplan(DynamicObject scheduleplan,SchedulePlanEntityModel schedulePlanEntityModel, DynamicObject logObj, String message, Date starttime, Date endtime,String logStatus) {
        DynamicObjectCollection dynCollection = scheduleplan.getDynamicObjectCollection("treeentryentity");
        if(dynCollection != null){
            String statusField = schedulePlanEntityModel.getExecuteRuleModel().getLogstatus();
            String status = null;
            // A status name is looked up only when no message is given, from the combo property
            // behind the log entity's status field; a field that is not a combo leaves the name
            // null.
            if(message == null){
                MainEntityType mt = MetadataServiceHelper.getDataEntityType(schedulePlanEntityModel.getExecuteRuleModel().getLogentity());
                if (statusField.indexOf('.') > -1) {
                    HashSet<String> selectedEntity = new HashSet<>(8);
                    for (String entityKey : mt.getAllEntities().keySet()) {
                        selectedEntity.add(entityKey);
                    }
                    for (Map.Entry<String, EntityType> entry : mt.getAllEntities().entrySet()) {
                        DataEntityPropertyCollection entryPros = entry.getValue().getProperties();
                        String key = entry.getKey();
                        String e = statusField.substring(0, statusField.indexOf("."));
                        // For a dotted field, only the entity whose key matches the part before
                        // the dot is searched; for example, entry.status looks up property status
                        // in entity entry, and the combo item whose value equals logStatus
                        // supplies the name.
                        if (key.equals(e)) {
                            String s = statusField.substring(statusField.indexOf(".") + 1);
                            IDataEntityProperty dp = entryPros.get(s);
                            if (dp instanceof ComboProp) {
                                ComboProp cp = (ComboProp)dp;
                                List<ValueMapItem> candidates = cp.getComboItems();
                                for (ValueMapItem c : candidates) {
                                    if (logObj != null && c.getValue().equals(logStatus)){
                                        status = c.getName().toString();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    DataEntityPropertyCollection props = mt.getProperties();
                    //获取状态字段名称
                    if (!StringUtils.isEmpty(statusField)) {
                        IDataEntityProperty dp = props.get(statusField);
                        if (dp instanceof ComboProp) {
                            ComboProp cp = (ComboProp)dp;
                            List<ValueMapItem> candidates = cp.getComboItems();
                            for (ValueMapItem c : candidates) {
                                // Here the value is read again from the log header instead of
                                // being taken from logStatus; neither loop breaks, so if combo
                                // values repeat, the last match wins.
                                if (logObj != null && c.getValue().equals(logObj.getString(statusField))){
                                    status = c.getName().toString();
                                }
                            }
                        }
                    }
                }
            }

            for(DynamicObject dyn : dynCollection){
                // Rows are matched by id; when no row matches, nothing changes, but the plan is
                // still saved.
                if(dyn.getLong("id") == schedulePlanEntityModel.getId().longValue()){
                    if(logObj != null){
                        dyn.set("lognumber",logObj.get("number"));
                        dyn.set("logid",logObj.get("id"));
                        dyn.set("logstatustxt",status);
                        dyn.set("tstarttime",starttime);
                        dyn.set("tendtime",endtime);
                        dyn.set("flogstatus",logStatus);
                    }else {
                        dyn.set("texp",message);
                    }
                }
            }
            SaveServiceHelper.update(scheduleplan);
        }
    }

    /**
     * Sets run status A with empty error text, clears the entries' logs and statuses through
     * ScheduleUtils, stamps a new start time, and saves at once, so this start state is stored
     * before any entry is sent.
     */
    private void initRunMsg(DynamicObject obj){
        obj.set(H_RUNSTATUS, "A");
        obj.set(EXP,"");
        ScheduleUtils.clearLogAndStatus(obj);
        obj.set("starttime", new Date());
        SaveServiceHelper.update(obj);
    }

    /**
     * Requires a plan whose number equals the "number" parameter, with status C and enable 1;
     * otherwise it throws NUMBER_NOT_EXIST with that number in the message. The existence check
     * and queryOne use the same filters, and the full plan is then loaded by id so later steps can
     * update and save it.
     */
    private DynamicObject checkRunable(Map<String, Object> params){
        QFilter qf1 = new QFilter("number","=",params.get("number"));
        QFilter qf2 = new QFilter("status","=", "C");
        QFilter qf3 = new QFilter("enable","=","1");
        if(!QueryServiceHelper.exists(ENTITY, new QFilter[]{qf1, qf2, qf3})){
            throw new KDException(new ErrorCode("NUMBER_NOT_EXIST", String.format(ResManager.loadKDString("编码为:“%s”的综合执行方案不存在或数据状态不为“审核”使用状态不为“可用”。", "SchedulePlanExecuteTask_6", "mpscmm-msplan-formplugin", new Object[]{}),params.get("number"))),new Object[]{});
        }
        DynamicObject obj = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[]{qf1, qf2, qf3});
        obj = BusinessDataServiceHelper.loadSingle(obj.get("id"), ENTITY);
        if("A".equals(obj.getString(H_RUNSTATUS))) {
        }
        return obj;
    }
}
