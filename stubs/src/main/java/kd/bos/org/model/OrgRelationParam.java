package kd.bos.org.model;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class OrgRelationParam {
    private long orgId;
    private String fromViewType;
    private String toViewType;
    private String directViewType;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getFromViewType() {
        return fromViewType;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }
}
