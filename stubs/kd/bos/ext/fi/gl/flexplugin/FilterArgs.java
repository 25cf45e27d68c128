// Stand-in for the sibling finance app's custom flex filter input: the org and the orgs whose
// bank accounts may be picked.
package kd.bos.ext.fi.gl.flexplugin;

import java.util.HashSet;
import java.util.Set;

public class FilterArgs {
    private Long orgId;
    private Set<Long> bankOrgIds = new HashSet<>();

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Set<Long> getBankOrgIds() {
        return bankOrgIds;
    }

    public void setBankOrgIds(Set<Long> bankOrgIds) {
        this.bankOrgIds = bankOrgIds;
    }
}
