/*
 * Holds the account data an imported voucher entry needs: its id, its enaccheck flag and a map
 * from flex names to a must-input flag. Instances are read from an entry's account map, and
 * equality and hashing use only the id.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

public class VoucherImportAccountInfo {
    /**
     * Placeholder for unmatched accounts: id 0, flag off and an empty map.
     */
    public static final VoucherImportAccountInfo EMPTY = new VoucherImportAccountInfo(0L, Boolean.FALSE, Collections.emptyMap());
    private final long id;
    private final boolean accheck;
    private final Map<String, Boolean> flexNameMustInput;

    protected VoucherImportAccountInfo(long id, boolean accheck, Map<String, Boolean> flexMustInputMap) {
        this.id = id;
        this.accheck = accheck;
        this.flexNameMustInput = flexMustInputMap;
    }

    protected VoucherImportAccountInfo(Map<String, Object> accountInfoMap) {
        // A null map gives the same values as EMPTY; a stored id must be a Long and a stored flag
        // a Boolean, since the casts unbox them.
        this.id = accountInfoMap != null ? (long)accountInfoMap.getOrDefault("id", 0L) : 0L;
        this.accheck = accountInfoMap != null ? (boolean)accountInfoMap.getOrDefault("enaccheck", Boolean.FALSE) : Boolean.FALSE;
        // The checkitementry map is kept by reference, not copied.
        this.flexNameMustInput = accountInfoMap != null ? (Map<String, Boolean>)accountInfoMap.getOrDefault("checkitementry", Collections.emptyMap()) : Collections.emptyMap();
    }

    protected long getId() {
        return id;
    }

    protected boolean isAccheck() {
        return accheck;
    }

    protected Map<String, Boolean> getFlexNameMustInput() {
        return flexNameMustInput;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        VoucherImportAccountInfo that = (VoucherImportAccountInfo) o;
        // Two infos with the same id are equal even when their flags or maps differ.
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
