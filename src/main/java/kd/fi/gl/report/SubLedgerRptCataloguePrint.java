/*
 * Prints the subsidiary ledger catalogue. For the "reporthead" data source it fills one head row
 * with org, book type, periods and currency name from the report filter, and it remembers the org.
 * For "reportlist" it reads the account-to-start-page map that SubLedgerCataloguePlugin cached
 * under form id plus org. It then emits one row per account, each with a dotted leader and a page
 * number. The head source needs to load before the list; otherwise org is still empty when the
 * cache key is built.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;

/**
 * 明细账目录打印插件
 */
public class SubLedgerRptCataloguePrint extends AbstractPrintPlugin
{

    private static final Log LOGGER = LogFactory.getLog(SubLedgerRptCataloguePrint.class);
    /**
     * A field is filled only if the template actually queries it, as filtered by getExistFileds.
     */
    private static final String[] headBaseDataFieldKeys =
                    {"org", "booktype", "startperiod", "endperiod"};
    private static final String CURRENCY_HEAD = "currency";
    /**
     * Column order must match the values array of account, dot and page built per row.
     */
    private static final String[] reportListFieldKeys =
                    {"account", "dot", "page"};
    private static final String[] headDataFields =
                    {"org"};
    /**
     * Set while the head data source loads, and then reused for the list's cache key.
     */
    private String org = "";

    public void loadCustomData(CustomDataLoadEvent evt)
    {
        super.loadCustomData(evt);
        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
        ReportListModel model = ReportPrintHelper.getListModel(pageId);
        if (null == model)
        {
            LOGGER.warn("SubLedgerRptCataloguePrint model is null");
            return;
        }

        if ("reporthead".equals(dataSource.getDsName()))
        {
            ReportQueryParam param = model.getReportQueryParam();
            FilterInfo filter = param.getFilter();
            List<String> field = dataSource.getQueryField();
            String[] headBaseDataFields = ReportPrintHelper.getExistFileds(field, headBaseDataFieldKeys);
            DataRowSet dsRow = new DataRowSet();
            ReportPrintHelper.handleBaseDataFilterInfo(filter, dsRow, headBaseDataFields);
            ReportPrintHelper.handleCurrencyNameById(filter, dsRow, CURRENCY_HEAD);
            List<DataRowSet> customDataRows = evt.getCustomDataRows();
            customDataRows.add(dsRow);

            // This second row is built only to extract the org and is not added to the output
            // rows.
            String[] headDataFieldkeys = ReportPrintHelper.getExistFileds(field, headDataFields);
            DataRowSet dataRowSet = new DataRowSet();
            ReportPrintHelper.handleAccountBaseDataFilterInfo(filter, dataRowSet, headDataFieldkeys);
            org = String.valueOf(dataRowSet.getField("org"));
        }

        if ("reportlist".equals(dataSource.getDsName()))
        {   
            String entity = dataSource.getFormId();
            // Same key format as SubLedgerCataloguePlugin.endExport writes.
            String cacheKey = entity + "_" + org;
            DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
            String paramStr = cache.get(cacheKey);
            // A missing or empty entry means the ledger has not been printed for this form and
            // org.
            if (StringUtils.isEmpty(paramStr))
            {
                LOGGER.warn("Cache paramStr is null or empty !");
                throw new KDBizException(ResManager.loadKDString("请先打印明细分类账数据，再来打印目录。",
                                "SubLedgerRptCataloguePrint_0", "fi-gl-formplugin", new Object[0]));
            }
            List<String> field = dataSource.getQueryField();
            String[] rowDataStringFields = ReportPrintHelper.getExistListFileds(field, reportListFieldKeys);
            List<DataRowSet> custDataRows = evt.getCustomDataRows();
            // Parsing into a LinkedHashMap keeps the JSON key order, so accounts are listed in the
            // order they were first printed.
            LinkedHashMap<String, Integer> mapTypes = (LinkedHashMap<String, Integer>)JSON.parseObject(paramStr,
                            LinkedHashMap.class);

            // A fixed leader string placed between the account and its page number in each row.
            String dot = "....................................................";
            for (Map.Entry<String, Integer> entry : mapTypes.entrySet())
            {
                String account = entry.getKey();
                String page = entry.getValue().toString();
                DataRowSet dataRowSet = new DataRowSet();
                String[] headListField =
                    {account, dot, page};
                // Maps the three values onto the existing list columns in reportListFieldKeys
                // order.
                ReportPrintHelper.handleCatalogary(headListField, dataRowSet, rowDataStringFields);
                custDataRows.add(dataRowSet);
            }
        }
    }

}
