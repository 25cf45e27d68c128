/*
 * Carries the book and rows to ReciprocalInitProducer, which reads the book in each task, and each
 * row's account and period_id.
 */
package kd.fi.gl.reciprocal.producer;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * 往来初始化结束的参数: the book, and the rows (account, period) whose reciprocal initialisation ends.
 */
public class ReciprocalInitParam {

    private final AccountBookInfo accountBookInfo;
    /**
     * Kept as passed, not copied, so later changes by the caller show through.
     */
    private final List<DynamicObject> rows;

    public ReciprocalInitParam(AccountBookInfo accountBookInfo, List<DynamicObject> rows) {
        this.accountBookInfo = accountBookInfo;
        this.rows = rows;
    }

    public AccountBookInfo getAccountBookInfo() {
        return accountBookInfo;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }
}
