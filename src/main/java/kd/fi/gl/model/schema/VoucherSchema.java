/*
 * Names the voucher entity's booked-date property for code that builds queries through the schema.
 */
package kd.fi.gl.model.schema;

import kd.fi.bd.model.schema.EntitySchema;
import kd.fi.bd.model.schema.property.Prop;

/**
 * 凭证(gl_voucher)的结构.
 */
public class VoucherSchema extends EntitySchema {

    /** 记账日期 */
    public final Prop bookedDate = new Prop("bookeddate");

    public VoucherSchema() {
        super("gl_voucher");
    }
}
