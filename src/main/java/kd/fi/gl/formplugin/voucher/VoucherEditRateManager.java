package kd.fi.gl.formplugin.voucher;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Sets each entry row's rate type (ratetype): the quotation the book's rate table gives the row's
 * currency against the local currency on the rate date, "1" indirect (local = original / rate) or
 * "0" direct. The rate date is the business date when the voucher arguments say so
 * (ratebybizdate), else the booked date.
 */
public class VoucherEditRateManager {

    private static final String DIRECT = "0";
    private static final String INDIRECT = "1";

    /** Every row, on the voucher's rate date. */
    protected void updateEntryRateType(VoucherEditView view) {
        updateEntryRateType(view, getRateDate(view.getVoucherEditModel()));
    }

    /** Every row, on the given date. */
    protected void updateEntryRateType(VoucherEditView view, Date rateDate) {
        DynamicObjectCollection entries = view.getValueGetter().getVoucherEntries();
        for (DynamicObject entry : entries) {
            entry.set("ratetype", getRateType(view.getVoucherEditModel(), entry, rateDate));
        }
        view.getVchFormView().updateView("entries");
    }

    /** The rows being bound, on the voucher's rate date. */
    protected void updateEntryRateType(VoucherEditView view, List<RowDataEntity> rows) {
        Date rateDate = getRateDate(view.getVoucherEditModel());
        for (RowDataEntity row : rows) {
            DynamicObject entry = row.getDataEntity();
            entry.set("ratetype", getRateType(view.getVoucherEditModel(), entry, rateDate));
        }
    }

    /** One row, on the voucher's rate date. */
    protected void setRateType(int rowIndex, VoucherEditView view) {
        IDataModel model = view.getVoucherEditModel();
        DynamicObject entry = model.getEntryRowEntity("entries", rowIndex);
        if (entry == null) {
            return;
        }
        entry.set("ratetype", getRateType(model, entry, getRateDate(model)));
    }

    private static Date getRateDate(IDataModel model) {
        return (Date) model.getValue(VoucherEditArgHelper.isBizDateCtrlRate(model) ? "bizdate" : "bookeddate");
    }

    /** The quotation of the latest rate of the row's currency in force on the date; direct without one. */
    private static String getRateType(IDataModel model, DynamicObject entry, Date rateDate) {
        DynamicObject book = (DynamicObject) model.getValue("book");
        DynamicObject localCurrency = (DynamicObject) model.getValue("localcur");
        DynamicObject currency = entry.getDynamicObject("currency");
        DynamicObject rateTable = book == null ? null : book.getDynamicObject("exratetable");
        if (rateTable == null || localCurrency == null || currency == null || rateDate == null
                || currency.getLong("id") == localCurrency.getLong("id")) {
            return DIRECT;
        }
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate_tree", "quotation",
                new QFilter[] {new QFilter("exctable", "=", rateTable.getLong("id")),
                        new QFilter("orgcur", "=", currency.getLong("id")),
                        new QFilter("cur", "=", localCurrency.getLong("id")),
                        new QFilter("effectdate", "<=", rateDate)}, "effectdate desc");
        return !rates.isEmpty() && INDIRECT.equals(rates.get(0).getString("quotation")) ? INDIRECT : DIRECT;
    }
}
