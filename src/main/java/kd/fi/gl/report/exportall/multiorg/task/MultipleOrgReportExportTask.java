package kd.fi.gl.report.exportall.multiorg.task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.model.Context;
import kd.fi.gl.model.schema.JobExecuteFormSchema;
import kd.fi.gl.model.schema.report.SubLedgerSchema;
import kd.fi.gl.report.exportall.multiorg.FormJobExecutor;

/**
 * Exports a report once an org: the report page that started the job (context parentpageid) runs
 * its last query again for each org of the context (orgs4export) and exports its list; the page's
 * own query is run again at the end. The result is the exported file's url (a zip of the orgs' files
 * when there are several).
 */
public class MultipleOrgReportExportTask implements FormJobExecutor.JobTask {
    /** How long (seconds) the temporary file cache keeps the zip. */
    private static final int URL_TIMEOUT = 3600;

    @Override
    public List<String> execute(Context context) {
        List<Long> orgs = context.getContext(SubLedgerSchema.INSTANCE.orgs4Export);
        String pageId = context.getContext(JobExecuteFormSchema.INSTANCE.Param_ParentPageID);
        IReportView view = (IReportView) SessionManager.getCurrent().getView(pageId);
        List<String> urls = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (view == null || orgs == null) {
            return urls;
        }
        ReportList list = view.getControl("reportlistap");
        ReportQueryParam own = view.getQueryParam();
        for (Long org : orgs) {
            list.submitTask(forOrg(own, org), null);
            String url = list.exportExcel();
            if (url != null) {
                urls.add(url);
                names.add(BusinessDataServiceHelper.loadSingleFromCache(org, "bos_org").getString("number") + url.substring(url.lastIndexOf('.')));
            }
        }
        list.submitTask(own, null);
        // the page downloads one file a job (SubLedgerFormRpt.onProgress): several orgs' files go in one zip
        return urls.size() > 1 ? Collections.singletonList(zip(view.getFormShowParameter().getFormId() + ".zip", urls, names)) : urls;
    }

    /**
     * A zip of the exported files, read from their download addresses, each under its org's name; saved
     * in the temporary file cache, its download address.
     */
    private static String zip(String zipName, List<String> urls, List<String> names) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (int i = 0; i < urls.size(); i++) {
                out.putNextEntry(new ZipEntry(names.get(i)));
                try (InputStream in = cache.getInputStream(urls.get(i))) {
                    in.transferTo(out);
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return cache.saveAsUrl(zipName, new ByteArrayInputStream(zip.toByteArray()), URL_TIMEOUT);
    }

    /** The query's filter items, with the org ones for this org only. */
    private ReportQueryParam forOrg(ReportQueryParam own, Long org) {
        FilterInfo filter = new FilterInfo();
        for (FilterItemInfo item : own.getFilter().getFilterItems()) {
            if (!"org".equals(item.getPropName()) && !"orgs".equals(item.getPropName())) {
                filter.addFilterItem(item.getPropName(), item.getValue(), item.getCompareType());
            }
        }
        filter.setFlexFilterItems(own.getFilter().getFlexFilterItems());
        filter.addFilterItem("org", BusinessDataServiceHelper.loadSingleFromCache(org, "bos_org"));
        filter.addFilterItem("orgs", Collections.singletonList(org));
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        return param;
    }

    /** The exported files of each task, handed out one at a time. */
    public static class UrlManager {
        private static final Map<String, Deque<String>> URLS = new ConcurrentHashMap<>();

        private UrlManager() {
        }

        public static void put(String taskId, List<String> urls) {
            URLS.put(taskId, new ArrayDeque<>(urls));
        }

        /** The task's next file not yet handed out, or null. */
        public static String consume(String taskId) {
            Deque<String> urls = URLS.get(taskId);
            String url = urls == null ? null : urls.poll();
            if (urls != null && urls.isEmpty()) {
                URLS.remove(taskId);
            }
            return url;
        }
    }
}
