/*
 * Built by ScheduleUtils from each plan row that names a rule, in the rows' order, for the code
 * that runs those rows.
 */
package kd.mpscmm.msplan.schedule.model;

/**
 * One row of a schedule plan: its run order, whether a failure may be ignored, the log of its last
 * run, the rule it runs and the rule that reports the status of a run.
 */
public class SchedulePlanEntityModel {
    /**
     * Id of the plan row itself.
     */
    private Long id;
    /**
     * Log record of the row's last run, read from the row's logid field.
     */
    private Long logid;
    /**
     * The run order exactly as stored on the row; the list of models is not sorted by it.
     */
    private Integer runseq;
    /**
     * Read from the row's own flag. Being a primitive, it is false when unset.
     */
    private boolean isignoreerror;
    /**
     * The rule's fresolver service, holding the parameters.
     */
    private ExecuteRuleModel executeRuleModel;
    /**
     * The rule's fresolverstatus service; this model carries no parameters.
     */
    private ExecuteRuleModel fresolverstatusModel;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getLogid() {
        return logid;
    }

    public void setLogid(Long logid) {
        this.logid = logid;
    }

    public Integer getRunseq() {
        return runseq;
    }

    public void setRunseq(Integer runseq) {
        this.runseq = runseq;
    }

    public boolean getIsignoreerror() {
        return isignoreerror;
    }

    public void setIsignoreerror(boolean isignoreerror) {
        this.isignoreerror = isignoreerror;
    }

    public ExecuteRuleModel getExecuteRuleModel() {
        return executeRuleModel;
    }

    public void setExecuteRuleModel(ExecuteRuleModel executeRuleModel) {
        this.executeRuleModel = executeRuleModel;
    }

    public ExecuteRuleModel getFresolverstatusModel() {
        return fresolverstatusModel;
    }

    public void setFresolverstatusModel(ExecuteRuleModel fresolverstatusModel) {
        this.fresolverstatusModel = fresolverstatusModel;
    }
}
