package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务编号列表的数据: the reciprocal records (gl_acccurrent) that pass the list's filters and still
 * have a balance to write off, by business number. A row's id is its record's, which the voucher
 * reads back when the row is picked.
 */
public class BizNumberDataProvider extends ListDataProvider {

    private static final String FIELDS = "id,biznum,bizdate,expiredate,account,assgrp,currency,"
            + "amountfor,amountlocal,amountbalfor,amountbal,voucherid,voucherentry,status";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        List<QFilter> filters = new ArrayList<>();
        QFilter[] listFilters = getQueryBuilder().getFilters();
        if (listFilters != null) {
            filters.addAll(Arrays.asList(listFilters));
        }
        filters.add(new QFilter("amountbal", "!=", BigDecimal.ZERO));
        DynamicObjectCollection records = QueryServiceHelper.query("gl_acccurrent", FIELDS,
                filters.toArray(new QFilter[0]), "biznum, bizdate");
        DynamicObjectCollection page = new DynamicObjectCollection(records.getDynamicObjectType());
        for (int i = Math.max(start, 0); i < records.size() && (limit < 0 || page.size() < limit); i++) {
            page.add(records.get(i));
        }
        getQueryResult().setCollection(page);
        getQueryResult().setDataCount(records.size());
        getQueryResult().setBillDataCount(records.size());
        return page;
    }
}
