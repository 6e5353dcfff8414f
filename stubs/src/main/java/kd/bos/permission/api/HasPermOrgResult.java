package kd.bos.permission.api;

import java.util.List;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class HasPermOrgResult {
    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
