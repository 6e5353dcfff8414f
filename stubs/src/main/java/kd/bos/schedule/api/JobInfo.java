package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class JobInfo {
    private String id;
    private String name;
    private String appId;
    private JobType jobType;
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    private long runByUserId;
    private long runByOrgId;
    private kd.bos.lang.Lang runByLang;

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setRunByOrgId(long runByOrgId) {
        this.runByOrgId = runByOrgId;
    }

    public void setRunByLang(kd.bos.lang.Lang runByLang) {
        this.runByLang = runByLang;
    }
}
