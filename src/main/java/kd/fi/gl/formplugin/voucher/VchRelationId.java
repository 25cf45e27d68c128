package kd.fi.gl.formplugin.voucher;

/**
 * 凭证关联的上游单据: the id of a bill a voucher was made from, and the bill's entity.
 */
public class VchRelationId {

    private final Long billId;
    private final String entityId;

    public VchRelationId(Long billId, String entityId) {
        this.billId = billId;
        this.entityId = entityId;
    }

    public Long getBillId() {
        return billId;
    }

    public String getEntityId() {
        return entityId;
    }
}
