package kd.bos.schedule.api;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class TaskInfo {
    private String id;
    private String jobId;
    private boolean taskEnd;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
