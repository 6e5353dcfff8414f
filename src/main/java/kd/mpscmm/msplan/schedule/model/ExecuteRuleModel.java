/*
 * Carries one rule of a plan row to the code that runs it. ScheduleUtils fills it from the rule
 * record and one of the rule's service records. The service supplies the id and the calling
 * details, and the rule supplies the entity names and status codes. Only the model that is
 * actually run gets parameters.
 */
package kd.mpscmm.msplan.schedule.model;

import java.util.List;
import java.util.Map;

/**
 * A rule of a schedule plan row as it runs: the service to call (cloud, app, service, method), the
 * log it writes and the statuses that mean running, failed and finished, and the parameter values.
 */
public class ExecuteRuleModel {
    /**
     * Id of the service record, not of the rule. It is null when the rule has no such service.
     */
    private Long id;
    /**
     * The fields from cloud through method come from the service record and stay null without one.
     */
    private String cloud;
    private String src;
    private String algotype;
    private String appid;
    private String triggerevent;
    private String method;
    /**
     * The fields from startstatus through logstatus are copied from the rule, so a row's run model
     * and status model carry the same values.
     */
    private String startstatus;
    /**
     * Names of the plan and log entities as stored on the rule.
     */
    private String planentity;
    private String logentity;
    private String errorstatus;
    private String finishstatus;
    private String logstatus;
    /**
     * Parameter values in pseq order, each a map of pruletype and pvalue. This stays null in the
     * status model, which is never given parameters.
     */
    private List<Map<String, Object>> parameters;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getAlgotype() {
        return algotype;
    }

    public void setAlgotype(String algotype) {
        this.algotype = algotype;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getTriggerevent() {
        return triggerevent;
    }

    public void setTriggerevent(String triggerevent) {
        this.triggerevent = triggerevent;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getStartstatus() {
        return startstatus;
    }

    public void setStartstatus(String startstatus) {
        this.startstatus = startstatus;
    }

    public String getPlanentity() {
        return planentity;
    }

    public void setPlanentity(String planentity) {
        this.planentity = planentity;
    }

    public String getLogentity() {
        return logentity;
    }

    public void setLogentity(String logentity) {
        this.logentity = logentity;
    }

    public String getErrorstatus() {
        return errorstatus;
    }

    public void setErrorstatus(String errorstatus) {
        this.errorstatus = errorstatus;
    }

    public String getFinishstatus() {
        return finishstatus;
    }

    public void setFinishstatus(String finishstatus) {
        this.finishstatus = finishstatus;
    }

    public String getLogstatus() {
        return logstatus;
    }

    public void setLogstatus(String logstatus) {
        this.logstatus = logstatus;
    }

    public List<Map<String, Object>> getParameters() {
        return parameters;
    }

    public void setParameters(List<Map<String, Object>> parameters) {
        this.parameters = parameters;
    }
}
