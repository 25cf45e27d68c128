package kd.fi.gl.closeperiod.breakpoint;

/**
 * 组织-账簿类型-期间: one org's book and the period whose voucher numbers are checked for gaps;
 * kept as JSON in the page cache between the close-period check and the break-point list.
 */
public class OrgBooktypePeriod {

    private Long orgId;
    private Long booktypeId;
    private long periodId;
    private boolean checked;
    private String bookName;

    public OrgBooktypePeriod() {
    }

    public OrgBooktypePeriod(Long orgId, Long booktypeId, long periodId) {
        this.orgId = orgId;
        this.booktypeId = booktypeId;
        this.periodId = periodId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBooktypeId() {
        return booktypeId;
    }

    public void setBooktypeId(Long booktypeId) {
        this.booktypeId = booktypeId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }
}
