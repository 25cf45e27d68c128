/*
 * Opens the e-invoice pages for a voucher's expense reimbursement bills. The voucher's linked
 * bills are narrowed to entities of the em application and grouped by entity, and only daily and
 * trip reimbursement bills yield parameters. For each such bill the cost company and invoice
 * serial number are read, then merged with that company's enabled invoice cloud settings. Each
 * resulting parameter map opens its own gl_invoicecloudpage tab, and tips report when no linked
 * bill or no invoice data is found.
 */
package kd.fi.gl.voucher.operate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

/**
 * 凭证查看发票
 *
 */
public class VoucherInvoiceView {

    private static final String ER_BD_KDINVOICECLOUDCFG = "er_bd_kdinvoicecloudcfg";

    /**
     * App id that marks expense bills; it is compared ignoring case.
     */
    private static final String EM = "em";

    private static final String ER_DAILYREIMBURSEBILL = "er_dailyreimbursebill";

    private static final String ER_TRIPREIMBURSEBILL = "er_tripreimbursebill";

    private static final String GL_INVOICECLOUDPAGE = "gl_invoicecloudpage";

    private static final String ORG = "org";

    private static final String ENABLE = "enable";

    private static final String TAXREGNUM = "taxregnum";

    /**
     * Keys of the custom parameters passed to the invoice cloud page, which is given the tax
     * number and client credential keys alongside them.
     */
    private static final String ORG_ID = "orgId";

    private static final String ORG_NAME = "orgName";

    private static final String BILL_NUMBER = "billNumber";

    private static final String COSTCOMPANY_ID = "costcompany.id";

    private static final String COSTCOMPANY_NAME = "costcompany.name";

    private static final String INVOICEENTRY_SERIALNO = "invoiceentry.serialno";

    private static final String CLIENT_ID = "client_id";

    private static final String CLIENT_SECRET = "client_secret";


    /**
     * 查看发票
     *
     * @param view      当前View
     * @param voucherId 凭证ID
     */
    public void showInvoice(final IFormView view, final long voucherId) {
        if (null == view) {
            return;
        }
        // Maps each linked upstream bill id to its entity number.
        Map<Long, String> billIdEntityMap = GLUtil.getVoucherLinkUpBills(Collections.singletonList(voucherId));
        if (billIdEntityMap.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("找不到关联单据", "VoucherInvoiceView_0", "fi-gl-formplugin", new Object[0]));
            return;
        }
        Map<String, Set<Long>> entityBillIdSetMap = billIdEntityMap.entrySet()
                .stream()
                .filter(x -> {
                    String billEntity = x.getValue();
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billEntity);
                    if (null != dataEntityType) {
                        // Entities without metadata are dropped and the rest must belong to the em
                        // app; the surviving ids are grouped into one set per entity.
                        return dataEntityType.getAppId().equalsIgnoreCase(EM);
                    }
                    return false;
                })
                .collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toSet())));
        if (entityBillIdSetMap.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("找不到关联单据", "VoucherInvoiceView_0", "fi-gl-formplugin", new Object[0]));
            return;
        }
        List<Map<String, Object>> invoiceCloudParamList = new ArrayList<>(entityBillIdSetMap.size());
        for (Map.Entry<String, Set<Long>> entityBillIdSetMapEntry : entityBillIdSetMap.entrySet()) {
            invoiceCloudParamList.addAll(getInvoiceCloudParamList(entityBillIdSetMapEntry.getKey(), entityBillIdSetMapEntry.getValue()));
        }
        // One page is opened per parameter map, so several qualifying bills open several tabs.
        if (!invoiceCloudParamList.isEmpty()) {
            for (Map<String, Object> paramMap : invoiceCloudParamList) {
                showGlInvoiceCouldPage(paramMap, view);
            }
        } else {
            view.showTipNotification(ResManager.loadKDString("找不到电子发票信息", "VoucherInvoiceView_1", "fi-gl-formplugin", new Object[0]));
        }
    }

    private List<Map<String, Object>> getInvoiceCloudParamList(final String entity, final Set<Long> billIdSet) {
        // Only daily and trip reimbursement bills can carry invoice data here; any other em entity
        // contributes nothing.
        switch (entity) {
            case ER_DAILYREIMBURSEBILL:
            case ER_TRIPREIMBURSEBILL:
                return getInvoiceCloudParamListFromErBill(entity, billIdSet);
            default:
                return Collections.emptyList();
        }
    }

    private List<Map<String, Object>> getInvoiceCloudParamListFromErBill(final String entity, final Set<Long> billIdSet) {
        List<Map<String, Object>> invoiceCloudParamList = new ArrayList<>(billIdSet.size());
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", billIdSet);
        Map<Long, Map<String, Object>> erBillIdInfoMap = new HashMap<>(billIdSet.size());
        List<Long> orgIdList = new ArrayList<>(billIdSet.size());
        try (DataSet erBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                entity,
                String.join(",", "id", COSTCOMPANY_ID, COSTCOMPANY_NAME, INVOICEENTRY_SERIALNO),
                qfBuilder.toArray(),
                null)) {
            // The invoice entry field makes the query return one row per invoice line. A bill is
            // therefore recorded once, from its first row with a non-blank serial number, and a
            // bill with no serial number on any row is left out.
            for (Row row : erBillDataSet) {
                Long billId = row.getLong("id");
                if (erBillIdInfoMap.containsKey(billId)) {
                    continue;
                }
                String serialNo = row.getString(INVOICEENTRY_SERIALNO);
                if (StringUtils.isBlank(serialNo)) {
                    continue;
                }
                Map<String, Object> commonParamMap = new HashMap<>(3);
                orgIdList.add(row.getLong(COSTCOMPANY_ID));
                commonParamMap.put(ORG_ID, row.getLong(COSTCOMPANY_ID));
                commonParamMap.put(ORG_NAME, row.getString(COSTCOMPANY_NAME));
                // Identifies the bill to the page as entity plus id, for example
                // er_tripreimbursebill_1001 for trip bill 1001.
                commonParamMap.put(BILL_NUMBER, entity + "_" + billId);
                erBillIdInfoMap.put(billId, commonParamMap);
            }
        }
        Map<Long, Map<String, Object>> orgIdInvoiceConfigInfoMap = getOrgIdInvoiceConfigInfoMap(orgIdList);
        // A bill is kept only if its cost company id is a Long and that company has an invoice
        // cloud setting. The setting's keys are merged into the same map, so each final map holds
        // org, bill and credential entries.
        erBillIdInfoMap.forEach((erBillId, commonParamMap) -> {
            Object orgId = commonParamMap.get(ORG_ID);
            if (orgId instanceof Long) {
                long orgIdLongValue = (Long) orgId;
                Map<String, Object> invoiceConfigInfoMap = orgIdInvoiceConfigInfoMap.get(orgIdLongValue);
                if (invoiceConfigInfoMap != null) {
                    commonParamMap.putAll(invoiceConfigInfoMap);
                    invoiceCloudParamList.add(commonParamMap);
                }
            }
        });
        return invoiceCloudParamList;
    }

    private Map<Long, Map<String, Object>> getOrgIdInvoiceConfigInfoMap(List<Long> orgIdList) {
        Map<Long, Map<String, Object>> orgIdTaxRegNumMap = new HashMap<>(orgIdList.size());
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(ORG, "in", orgIdList);
        // Only enabled settings of the collected cost companies are read.
        qfBuilder.add(ENABLE, "=", Boolean.TRUE);
        try (DataSet taxRegNumDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                ER_BD_KDINVOICECLOUDCFG,
                String.join(",", ORG, TAXREGNUM, CLIENT_ID, CLIENT_SECRET),
                qfBuilder.toArray(),
                null)) {
            for (Row row : taxRegNumDataSet) {
                String taxRegNum = row.getString(TAXREGNUM);
                String clientId = row.getString(CLIENT_ID);
                String clientSecret = row.getString(CLIENT_SECRET);
                // Rows without a tax registration number are ignored; if one company has several
                // usable rows, the last one read replaces the earlier ones.
                if (StringUtils.isNotBlank(taxRegNum)) {
                    Map<String, Object> invoiceConfigInfoMap = new HashMap<>(3);
                    invoiceConfigInfoMap.put(TAXREGNUM, taxRegNum);
                    invoiceConfigInfoMap.put(CLIENT_ID, clientId);
                    invoiceConfigInfoMap.put(CLIENT_SECRET, clientSecret);
                    orgIdTaxRegNumMap.put(row.getLong(ORG), invoiceConfigInfoMap);
                }
            }
        }
        return orgIdTaxRegNumMap;
    }

    private void showGlInvoiceCouldPage(Map<String, Object> paramMap, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(GL_INVOICECLOUDPAGE);
        // Opens in a new main tab, with the whole parameter map as custom parameters and the title
        // shown.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParams(paramMap);
        parameter.setShowTitle(true);
        view.showForm(parameter);
    }

}
