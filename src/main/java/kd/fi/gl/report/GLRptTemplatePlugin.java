package kd.fi.gl.report;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

/**
 * The report template's plug-in: base of the general-ledger report filters built on it, or listed
 * before a report's own plug-in in its metadata. The filter starts on the user's org and its main
 * book, and a change of org or book type moves the book's fields (book type, period type, account
 * table, start and end period = the current period) with it. Only the fields the filter has are set.
 */
public class GLRptTemplatePlugin extends AbstractReportFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long orgId = RequestContext.get().getOrgId();
        AccountBookInfo book = AccSysUtil.getDefaultBookFromAccSys(orgId);
        if (book != null) {
            setIfPresent("org", orgId);
            setBookFields(book);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (!"org".equals(key) && !"booktype".equals(key)) {
            return;
        }
        IDataModel model = getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        DynamicObject bookType = model.getDataEntity().containsProperty("booktype")
                ? (DynamicObject) model.getValue("booktype") : null;
        if (org == null) {
            return;
        }
        AccountBookInfo book = "org".equals(key) || bookType == null
                ? AccSysUtil.getDefaultBookFromAccSys(org.getLong("id"))
                : AccSysUtil.getBookFromAccSys(org.getLong("id"), bookType.getLong("id"));
        if (book != null) {
            setBookFields(book);
        }
    }

    private void setBookFields(AccountBookInfo book) {
        IDataModel model = getModel();
        model.beginInit();
        setIfPresent("booktype", book.getBookTypeId());
        setIfPresent("periodtype", book.getPeriodTypeId());
        setIfPresent("accounttable", book.getAccountTableId());
        setIfPresent("startperiod", book.getCurPeriodId());
        setIfPresent("endperiod", book.getCurPeriodId());
        model.endInit();
        getView().updateView();
    }

    private void setIfPresent(String key, Object value) {
        if (getModel().getDataEntity().containsProperty(key)) {
            getModel().setValue(key, value);
        }
    }

    /** The caption of the "all currencies" choice of a currency filter. */
    public LocaleString getAllCurrency() {
        return new LocaleString(ResManager.loadKDString("所有币别", "GLRptTemplatePlugin_0", "fi-gl-formplugin"));
    }
}
