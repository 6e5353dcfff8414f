package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class JobInfo {
    private String id;
    private String name;
    private String appId;
    private JobType jobType;
    private String taskClassname;
    private Map<String, Object> params;
    private long runByUserId;
    private long runByOrgId;
    private Lang runByLang;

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

    public void setAppId(String appId) {
        this.appId = appId;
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

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setRunByOrgId(long runByOrgId) {
        this.runByOrgId = runByOrgId;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }
}
