package kd.fi.gl.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.enums.FinalProcessCommonFieldKey;
import kd.fi.gl.util.QFBuilder;

/**
 * Bill list plugin that supplies its own list data provider and opens the related voucher when the
 * voucher number is clicked.
 */
public class ListSetVoucherNumber extends AbstractListPlugin {
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        BillList billList = (BillList)args.getSource();
        // A provider an earlier plug-in of the list handed is kept.
        if (args.getListDataProvider() == null) {
            args.setListDataProvider(new ListVoucherNumber(billList.getBillFormId()));
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IListView view = (IListView)this.getView();
        // The list is refreshed after every operation so it shows the results.
        view.refresh();
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        IFormView view = this.getView();
        ListShowParameter listShowParameter = (ListShowParameter)view.getFormShowParameter();
        // In lookup mode, or when an earlier plug-in already handled the click, it keeps its default behavior.
        if (!listShowParameter.isLookUp() && !args.isCancel()) {
            HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
            BillList billList = (BillList)this.getControl("BillListAp");
            // The book type field key differs per entity, so it is resolved from the form id.
            String booksName = FinalProcessCommonFieldKey.getBooksTypeFieldKeyByEntityName(billList.getBillFormId());
            if ("vouchernumber".equals(hyperClick.getFieldName())) {
                // Default hyperlink handling is cancelled for this column, so only the voucher tab
                // opens.
                args.setCancel(Boolean.TRUE);
                Object fid = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                DynamicObject data = BusinessDataServiceHelper.loadSingle(billList.getBillFormId(), "org," + booksName, new QFilter[]{new QFilter("id", "=", fid)});
                if (data != null) {
                    // The clicked row's organization and book type select the account book whose
                    // current period limits the voucher search.
                    DynamicObject accountbook = BusinessDataServiceHelper.loadSingle("gl_accountbook", "curperiod.id", new QFilter[]{new QFilter("org", "=", data.get("org.id")), new QFilter("bookstype", "=", data.get(booksName + ".id"))});
                    QFBuilder qfBuilder = new QFBuilder();
                    qfBuilder.add("srcentity", "=", fid);
                    Throwable e = null;
                    // Voucher relations map this bill's id to the ids of its target vouchers.
                    DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucherrelation", "targentity", qfBuilder.toArray(), (String)null);

                    try {
                        List<Long> voucherIdList = new ArrayList<>(10);

                        for (Row row : ds) {
                            voucherIdList.add(row.getLong("targentity"));
                        }

                        // The builder is reused, so it is cleared first to keep the srcentity
                        // condition out of the voucher query.
                        qfBuilder.clear();
                        qfBuilder.add("id", "in", voucherIdList);
                        qfBuilder.add("period", "=", accountbook.getLong("curperiod.id"));
                        // Among the related vouchers in the current period, the one with the
                        // highest id is taken, at most one row. Nothing opens if none match.
                        List<Object> voucherPkValueList = VoucherQueryUtils.queryPrimaryKeys(qfBuilder.toArray(), "id desc", 1);
                        if (!voucherPkValueList.isEmpty()) {
                            showTabForm("gl_voucher", ResManager.loadKDString("凭证", "ListSetVoucherNumber_0", "fi-gl-formplugin", new Object[0]), voucherPkValueList.get(0), this.getView());
                        }
                    } catch (Throwable e1) {
                        // The error is kept so that a failure while closing the data set is added
                        // to it as suppressed instead of replacing it.
                        e = e1;
                        throw e1;
                    } finally {
                        if (ds != null) {
                            if (e != null) {
                                try {
                                    ds.close();
                                } catch (Throwable e1) {
                                    e.addSuppressed(e1);
                                }
                            } else {
                                ds.close();
                            }
                        }

                    }
                }
            }
        }

    }

    public static void showTabForm(String formId, String formName, Object pkValue, IFormView view) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPkId(pkValue);
        parameter.setCaption(formName);
        // The form opens as a new main tab in the "tabap" container, in edit status, under the
        // current form's parent.
        parameter.getOpenStyle().setTargetKey("tabap");
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(formId);
        view.showForm(parameter);
    }
}
