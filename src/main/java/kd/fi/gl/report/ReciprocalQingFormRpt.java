/*
 * Drives the reciprocal analysis report form, which combines a voucher filter grid, an account
 * picker and an embedded analysis frame. initialize sets up the voucher filter grid.
 * registerListener narrows the account lookup, and afterCreateNewData fills the currency combo and
 * hides the frame. beforeQuery shows the frame and stores the serialized query parameters in the
 * page cache. afterQuery then asks the frame to re-extract its data, so the frame reloads after
 * each report query finishes.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLUtil;

/**
 * 往来分析
 */
public class ReciprocalQingFormRpt extends GLRptTemplatePlugin {
    /**
     * Page-cache key for the Base64-serialized query parameters that beforeQuery stores.
     */
    private static final String CACHE_RECIPROCAL_QUERY_PARAM = "reciprocalqueryparam";
    /**
     * Key of the embedded frame control that is hidden, shown and sent messages below.
     */
    private static final String QINGANALYSIS = "qinganalysisap";

    public void initialize() {
        super.initialize();
        // The grid is bound to the voucher entity, so the field keys set next are voucher field
        // paths.
        FilterGrid filterGrid = getControl("voucherfiltergridap");
        filterGrid.setEntityNumber("gl_voucher");
        setVoucherFilterFields(filterGrid);
    }

    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        BasedataEdit account = getControl("account");

        // Each time the account lookup opens, the filters are appended to the list's existing
        // QFilters instead of replacing them.
        account.addBeforeF7SelectListener(evt -> {
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            IDataModel model = getModel();
            List<QFilter> qFilters = param.getListFilterParameter().getQFilters();

            // The org and book type currently chosen on the form scope the first filter.
            Long orgId = (Long)model.getValue("org_id");
            Long bookTypeId = (Long)model.getValue("booktype_id");
            qFilters.add(ReciprocalUtils.queryEndInitActFilter(Collections.singleton(orgId), bookTypeId));
            // Only leaf accounts with accheck set, whose enddate is not before
            // GLUtil.getEndDate(), are offered.
            QFilter qf = new QFilter("isleaf", "=", Boolean.valueOf(true)).and(new QFilter("accheck", "=", Boolean.valueOf(true))).and(new QFilter("enddate", ">=", GLUtil.getEndDate()));
            qFilters.add(qf);
        });
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initCurrency();
        // The frame stays hidden on a new form until beforeQuery makes it visible.
        this.getView().setVisible(Boolean.valueOf(false), new String[] { "qinganalysisap" });
    }

    /**
     * Builds the currency dropdown with one item per bd_currency row, using the id as a string for
     * the value and the name for the caption, then appends an "allcurrency" item, so the
     * all-currency choice is always last.
     */
    private void initCurrency() {
        List<ComboItem> currColl = new ArrayList<>(16);
        DynamicObjectCollection coll = QueryServiceHelper.query("bd_currency", "id, name", (QFilter[])null);

        for (DynamicObject obj : coll) {
            ComboItem item = new ComboItem();
            item.setValue(obj.getString("id"));
            item.setCaption(new LocaleString(obj.getString("name")));
            currColl.add(item);
        }

        ComboItem allCur = new ComboItem();
        allCur.setValue("allcurrency");
        allCur.setCaption(getAllCurrency());
        currColl.add(allCur);
        ComboEdit currency = getControl("currency");
        currency.setComboItems(currColl);
    }

    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        this.getView().setVisible(Boolean.valueOf(true), new String[] { "qinganalysisap" });
        // Saves the query parameters in the page cache so that later code in the same page can
        // read them back.
        getPageCache().put("reciprocalqueryparam", SerializationUtils.serializeToBase64(queryParam));
    }

    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        refetchQingData();
    }

    /**
     * Posting "reExtractData" to the frame after the report query makes it reload its data for the
     * new parameters.
     */
    private void refetchQingData() {
        IFrameMessage message = new IFrameMessage();
        message.setType("reExtractData");
        IFrame frame = (IFrame)this.getView().getControl("qinganalysisap");
        frame.postMessage(message);
    }

    private void setVoucherFilterFields(FilterGrid filterGrid) {
        // The capacity of 19 matches the nineteen keys added below. Dotted keys such as
        // vouchertype.number address a field on a referenced record.
        List<String> filterFileds = new ArrayList<>(19);
        filterFileds.add("billno");
        filterFileds.add("edescription");
        filterFileds.add("vouchertype.number");
        filterFileds.add("bizdate");
        filterFileds.add("bookeddate");
        filterFileds.add("description");
        filterFileds.add("billstatus");
        filterFileds.add("ispost");
        filterFileds.add("creator.number");
        filterFileds.add("auditor.number");
        filterFileds.add("cashier.number");
        filterFileds.add("poster.number");
        filterFileds.add("debitori");
        filterFileds.add("creditori");
        filterFileds.add("debitlocal");
        filterFileds.add("creditlocal");
        filterFileds.add("debitrpt");
        filterFileds.add("creditrpt");
        filterFileds.add("businessnum");
        filterGrid.setFilterFieldKeys(filterFileds);
    }
}
