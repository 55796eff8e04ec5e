// Stand-in for the platform's "which orgs may be used" result.
package kd.bos.permission.api;

import java.util.List;

public class HasPermOrgResultImpl implements HasPermOrgResult {

    private final boolean allOrgs;
    private final List<Long> orgIds;

    public HasPermOrgResultImpl(boolean allOrgs, List<Long> orgIds) {
        this.allOrgs = allOrgs;
        this.orgIds = orgIds;
    }

    public boolean hasAllOrgPerm() {
        return allOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return orgIds;
    }
}
