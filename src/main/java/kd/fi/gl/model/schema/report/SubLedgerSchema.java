/*
 * Holds the subledger report's entity name and, as Prop constants, the keys of its book type,
 * period range and multi-org export fields.
 */
package kd.fi.gl.model.schema.report;

import kd.fi.bd.model.schema.EntitySchema;
import kd.fi.bd.model.schema.property.Prop;

/**
 * 明细账(gl_rpt_subledger)的结构.
 */
public class SubLedgerSchema extends EntitySchema {

    /**
     * The constructor is private, so all code reads the fields through this shared instance.
     */
    public static final SubLedgerSchema INSTANCE = new SubLedgerSchema();

    /** 多组织引出的组织 */
    public final Prop orgs4Export = new Prop("orgs4export");
    /** 多组织引出的进度条 */
    public final Prop multiOrgsExportBar = new Prop("multiorgsexportbar");
    public final Prop bookType = new Prop("booktype");
    public final Prop startPeriod = new Prop("startperiod");
    public final Prop endPeriod = new Prop("endperiod");

    private SubLedgerSchema() {
        super("gl_rpt_subledger");
    }
}
