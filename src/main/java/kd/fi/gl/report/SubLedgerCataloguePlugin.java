/*
 * Records, while a subsidiary ledger is printed, the page on which each account first appears, and
 * publishes that map for the catalogue print. loadCustomData reads the org from the report head
 * filter. afterOutputWidget watches the account text widget and records first pages. endExport
 * writes the map as JSON to the distributed report cache, keyed by form id plus org.
 * SubLedgerRptCataloguePrint reads that same key, so the ledger has to be exported before its
 * catalogue can print.
 */
package kd.fi.gl.report;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.AfterOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.EndExportEvent;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

public class SubLedgerCataloguePlugin extends AbstractPrintPlugin
{
    private static final Log LOGGER = LogFactory.getLog(SubLedgerCataloguePlugin.class);
    /**
     * LinkedHashMap keeps accounts in the order they first appear, and the serialized JSON keeps
     * that order too.
     */
    private Map<String, Integer> startPageMap = new LinkedHashMap<>(6);
    private final static String ACCOUNT = "Text5";
    private static final String[] headBaseDataFieldKeys = {"org", "booktype"};
    private static final String EMPTY = "";
    /**
     * Holds the most recent account text, which carries over between widget events until the
     * account widget outputs again.
     */
    private String account = "";
    private String org = "";

    public void loadCustomData(CustomDataLoadEvent evt)
    {

        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        ReportListModel model = ReportPrintHelper.getListModel(pageId);
        // With no report model for this page there is no filter to read, so org stays unchanged.
        if (model == null)
        {
            return;
        }

        if ("reporthead".equals(dataSource.getDsName()))
        {
            List<String> field = dataSource.getQueryField();
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field, headBaseDataFieldKeys);
            DataRowSet dsRow = new DataRowSet();
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();
            ReportPrintHelper.handleAccountBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
            // The org from the head filter becomes the suffix of the cache key used in endExport.
            org = String.valueOf(dsRow.getField("org"));
        }
    }

    /**
     * 缓存页号
     *
     * @param evt
     */
    public void afterOutputWidget(AfterOutputWidgetEvent evt)
    {
        String widgetKey = evt.getWidgetKey();
        int pageIndex = evt.getPageIndex();

        if (ACCOUNT.equals(widgetKey))
        {
            TextField outputValue = (TextField)evt.getOutputValue();
            account = (String)outputValue.getValue();
        }
        // Only the first page seen for an account is kept. pageIndex is zero-based, so pageIndex 0
        // is stored as page 1.
        if (!account.equals("") && !startPageMap.containsKey(account))
        {
            startPageMap.put(account, pageIndex + 1);
        }
    }

    /**
     * 将缓存的输出信息存到缓存中
     *
     * @param evt
     */
    public void endExport(EndExportEvent evt)
    {

        String entity = evt.getPrtAttach().getFormId();
        // The key format of form id + "_" + org must match the one the catalogue print reads.
        String cacheKey = entity + "_" + org;
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
        cache.put(cacheKey, SerializationUtils.toJsonString(startPageMap));
        LOGGER.info("This is SubLedgerCataloguePlugin cacheValue:" + SerializationUtils.toJsonString(startPageMap));
    }

}
