package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.enums.PlanType;

/**
 * Import hook for an amortization scheme. It checks one source row, turns the numbers it refers to
 * into ids in that same map, fills in amounts, and saves the assist-group records built along the
 * way.
 */
public class VoucherAmortSchemeEdit extends AbstractBillPlugIn implements ClickListener {

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> map = e.getSourceData();
        List<DynamicObject> assistList = new ArrayList<>();
        Map<String, Object> startPeriod = (Map<String, Object>) map.get("startperiod");
        Map<String, Object> org = (Map<String, Object>) map.get("org");
        Map<String, Object> bookType = (Map<String, Object>) map.get("accountbooks");
        String amortstyle = map.get("amortstyle").toString();
        String billNo = (String) map.get("number");
        // planperiod must pass the numeric check before line 41 rejects "0". Line 172 divides by
        // it.
        if (!isNumberMatches((String) map.get("planperiod"))) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，待摊期间数输入格式不正确。", billNo), "VoucherAmortSchemeEdit_59", "fi-gl-formplugin", new Object[0]));
        }
        if (map.get("planperiod").equals("0")) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，待摊期间数不能为0。", billNo), "VoucherAmortSchemeEdit_65", "fi-gl-formplugin", new Object[0]));
        }
        if (!AmortStyle.AVERAGE.getValue().equals(amortstyle)
                && !AmortStyle.CUSTOME.getValue().equals(amortstyle)) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，摊销类型不支持。", billNo), "VoucherAmortSchemeEdit_41", "fi-gl-formplugin", new Object[0]));
        }
        QFilter orgFilter = new QFilter("number", "=", org.get("number"));
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bos_org", "id", orgFilter.toArray());
        if (orgDyn == null) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，核算组织不存在，请检查方案。", billNo), "VoucherAmortSchemeEdit_48", "fi-gl-formplugin", new Object[0]));
        }
        // 判断账簿类型是否真的存在
        Long orgId = orgDyn.getLong("id");
        DynamicObject bookTypeDyn = QueryServiceHelper.queryOne("bd_accountbookstype", "id",
                new QFilter[] { new QFilter("number", "=", bookType.get("number")) });
        if (bookTypeDyn == null) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，账簿类型不存在。", billNo), "VoucherAmortSchemeEdit_64", "fi-gl-formplugin", new Object[0]));
        }
        Long bookTypeId = bookTypeDyn.getLong("id");
        // 判断核算组织和账簿类型是否能匹配到账簿
        DynamicObject accountBookDyn = QueryServiceHelper.queryOne("gl_accountbook",
                "periodtype,exratetable,basecurrency,basecurrency.amtprecision amtprecision,accounttable,curperiod,isbizunit",
                new QFilter[] { new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId) });
        if (accountBookDyn == null) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，账簿类型不存在，请检查方案。", billNo), "VoucherAmortSchemeEdit_47", "fi-gl-formplugin", new Object[0]));
        }
        // Only a book whose isbizunit flag is set is accepted.
        if (!accountBookDyn.getBoolean("isbizunit")) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，核算组织不是实体组织，请检查方案。", billNo), "VoucherAmortSchemeEdit_66", "fi-gl-formplugin", new Object[0]));
        }
        Long exrateTableId = accountBookDyn.getLong("exratetable");
        Long baseCurrencyId = accountBookDyn.getLong("basecurrency");
        Long accountTable = accountBookDyn.getLong("accounttable");

        Long curperiod = accountBookDyn.getLong("curperiod");        // 当前期间
        int amtprecision = accountBookDyn.getInt("amtprecision");    // 本位币的精度
        // 设置币别
        Map<String, Object> currency = new HashMap<>(3);
        currency.put("id", baseCurrencyId);
        // The scheme currency is always the book's base currency, whatever currency the entries
        // use.
        map.put("currency", currency);

        DynamicObject periodDyn = QueryServiceHelper.queryOne("bd_period", "id",
                new QFilter[] { new QFilter("periodtype", "=", accountBookDyn.get("periodtype")),
                        new QFilter("number", "=", startPeriod.get("number")) });

        if (periodDyn == null) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，开始期间不存在。", billNo), "VoucherAmortSchemeEdit_46", "fi-gl-formplugin", new Object[0]));
        }
        // This compares period ids, not period numbers, against the book's current period id.
        if (periodDyn.getLong("id") < curperiod) {
            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，开始期间早于当前期间，请检查方案。", billNo), "VoucherAmortSchemeEdit_49", "fi-gl-formplugin", new Object[0]));
        }
        // The id is written back into the source map so the imported record refers to the period
        // by id.
        startPeriod.put("id", periodDyn.getLong("id"));
        BigDecimal totalamount = BigDecimal.ZERO;
        // 分录转换
        List<Map<String, Object>> targetaccounts = (List<Map<String, Object>>) map.get("targetaccounts");
        int index = 0;
        for (Map<String, Object> targetaccount : targetaccounts) {
            index++;
            String number = ((Map<String, Object>) targetaccount.get("targetaccount")).get("number").toString();
            Long accId = queryAccIdByNumber(orgId, accountTable, number);
            if (accId == null) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录科目填写不正确。", billNo, index), "VoucherAmortSchemeEdit_43", "fi-gl-formplugin", new Object[0]));
            }
            ((Map<String, Object>) targetaccount.get("targetaccount")).put("id", accId);
            DynamicObject currencyDyn = QueryServiceHelper.queryOne("bd_currency", "id,amtprecision",
                    new QFilter[] { new QFilter("number", "=", ((Map<String, Object>) targetaccount.get("targetcurrency")).get("number")) });
            if (currencyDyn == null) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录币别不存在。", billNo, index), "VoucherAmortSchemeEdit_61", "fi-gl-formplugin", new Object[0]));
            }
            // The rate stays 1 when the entry currency is the base currency, so no rate lookup is
            // needed.
            BigDecimal newRate = BigDecimal.ONE;
            Long currencyId = currencyDyn.getLong("id");
            int targetAmtprecision = currencyDyn.getInt("amtprecision");        // 待摊科目的币别精度
            ((Map<String, Object>) targetaccount.get("targetcurrency")).put("id", currencyId);
            String plantype = targetaccount.get("plantype").toString();    // 业务码:取值来源
            if (PlanType.VOUCHER.getValue().equals(plantype)) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板，暂不支持按凭证号的取值来源。", billNo), "VoucherAmortSchemeEdit_40", "fi-gl-formplugin", new Object[0]));
            }
            // 判断待摊的科目币别和本位币是否匹配
            if (!checkCurrency(accId, currencyId, baseCurrencyId)) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录待摊科目币别不进行核算。", billNo, index), "VoucherAmortSchemeEdit_53", "fi-gl-formplugin", new Object[0]));
            }
            if (plantype.equals(PlanType.VOUCHER.getValue())) {
                throw new KDBizException(
                        ResManager.loadKDString(String.format("编码为：%1$s的模板%2$s条分录暂不支持按凭证号取值。", billNo, index), "VoucherAmortSchemeEdit_45", "fi-gl-formplugin", new Object[0]));
            }
            if (plantype.equals(PlanType.ENDLOCAL.getValue())) {
                // 取期末余额，这里的期末余额是科目的当前币别
                BigDecimal endfor = getBalanceAmountForImport(orgId, bookTypeId, accountTable, accId, currencyId);
                // A zero end balance leaves nothing to amortize, so the entry is rejected instead
                // of being saved as zero.
                if (endfor.compareTo(BigDecimal.ZERO) == 0) {
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板的%2$s条分录科目期末余额为0。", billNo, index), "VoucherAmortSchemeEdit_44", "fi-gl-formplugin", new Object[0]));
                }
                // 科目期末币转的精度
                targetaccount.put("planamount", endfor.setScale(targetAmtprecision, RoundingMode.HALF_UP));
            } else {
                // For the other value sources the amount must come from the import. It must be
                // present and numeric before line 152 parses it.
                if (!targetaccount.containsKey("planamount")) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString(String.format("编码为：%1$s的模板的%2$s条分录科目待摊金额为空。", billNo, index), "VoucherAmortSchemeEdit_51", "fi-gl-formplugin", new Object[0]), billNo, number));
                }
                if (!isNumberMatches((String) targetaccount.get("planamount"))) {
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录待摊金额格式不正确。", billNo, index), "VoucherAmortSchemeEdit_62", "fi-gl-formplugin", new Object[0]));
                }
            }
            if (currencyId.compareTo(baseCurrencyId) != 0) {
                // The rate is looked up for the current date, not for the start period.
                newRate = BaseDataServiceHelper.getExchangeRate(exrateTableId, currencyId, baseCurrencyId, new Date());
                if (newRate == null) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString(String.format("编码为：%1$s的模板的%2$s条分录科目币别未设置汇率。", billNo, index), "VoucherAmortSchemeEdit_58", "fi-gl-formplugin", new Object[0]), billNo, number));
                }
            }
            targetaccount.put("rate", newRate);
            // 待摊本位币金额计算
            BigDecimal targetlocal = new BigDecimal(targetaccount.get("planamount").toString()).multiply(newRate).setScale(amtprecision, RoundingMode.HALF_UP);
            targetaccount.put("targetlocal", targetlocal);
            // The total is summed in the base currency, so it can mix entries in different
            // currencies.
            totalamount = totalamount.add(targetlocal);
            // 处理辅助核算信息
            // 生成行标识
            String rowId = genRowId();
            targetaccount.put("targetrowid", rowId);
            String targetassgrp = (String) targetaccount.get("targetassgrp");
            if (!StringUtils.isEmpty(targetassgrp)) {
                // 如果辅助核算不为空，则查找这个科目的辅助核算
                List<Long> assists = queryAccountAssist(accId);
                Map<String, Object> result = newAmortassgrp(targetassgrp, assists, orgId, rowId, billNo, index);
                Object value = result.get("dyn");
                // The entry's assist text is replaced by the returned value only when a record
                // came back. Otherwise the imported text is kept.
                if (value != null) {
                    assistList.add((DynamicObject) value);
                    targetaccount.put("targetassgrp", result.get("msg"));
                }
            }
        }
        map.put("totalamount", totalamount);
        // The per-period amount keeps the total's scale, which comes from the summed base-currency
        // amounts. For example, 1000.00 over 3 periods gives 333.33, and the 0.01 left over is not
        // spread here. The planperiod checks above keep this from dividing by zero.
        BigDecimal periodamortamount = totalamount.divide(new BigDecimal(map.get("planperiod").toString()), totalamount.scale(), RoundingMode.HALF_UP);
        map.put("periodamortamount", periodamortamount);
        List<Map<String, Object>> destaccounts = (List<Map<String, Object>>) map.get("destaccounts");
        int index1 = 0;
        for (Map<String, Object> destaccount : destaccounts) {
            index1++;
            // The ratio is checked here because the average-style branch parses it as a
            // BigDecimal.
            if (!isNumberMatches((String) destaccount.get("destratio"))) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录比例填写不正确。", billNo, index1), "VoucherAmortSchemeEdit_60", "fi-gl-formplugin", new Object[0]));
            }
            String number = ((Map<String, Object>) destaccount.get("destaccount")).get("number").toString();
            Long accId = queryAccIdByNumber(orgId, accountTable, number);
            if (accId == null) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录科目填写不正确。", billNo, index1), "VoucherAmortSchemeEdit_43", "fi-gl-formplugin", new Object[0]));
            }
            ((Map<String, Object>) destaccount.get("destaccount")).put("id", accId);
            if (destaccount.get("desttype").equals("2")) {
                throw new KDBizException(
                        ResManager.loadKDString(String.format("编码为：%s的模板,不支持按固定值方式。", billNo, index1), "VoucherAmortSchemeEdit_52", "fi-gl-formplugin", new Object[0]));
            }

            DynamicObject currencyDyn = QueryServiceHelper.queryOne("bd_currency", "id,amtprecision",
                    new QFilter[] { new QFilter("number", "=", ((Map<String, Object>) destaccount.get("destcurrency")).get("number")) });
            if (currencyDyn == null) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录币别不存在。", billNo, index1), "VoucherAmortSchemeEdit_61", "fi-gl-formplugin", new Object[0]));
            }
            BigDecimal newRate = BigDecimal.ONE;
            Long currencyId = currencyDyn.getLong("id");
            int destAmtprecision = currencyDyn.getInt("amtprecision");        // 转入科目的币别精度
            ((Map<String, Object>) destaccount.get("destcurrency")).put("id", currencyId);
            // 判断转入科目币别和本位币是否匹配
            if (!checkCurrency(accId, currencyId, baseCurrencyId)) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录转入科目币别不进行核算。", billNo, index1), "VoucherAmortSchemeEdit_54", "fi-gl-formplugin", new Object[0]));
            }
            // Only the average style fills destination amounts here. Custom-style rows leave them
            // unset and get their per-period amounts from custompolicies.
            if (AmortStyle.AVERAGE.getValue().equals(amortstyle)) {
                // 平均方式，在这里就把值算出来了
                if (new BigDecimal(destaccount.get("destratio").toString()).compareTo(BigDecimal.ZERO) == 0) {
                    destaccount.put("destamount", BigDecimal.ZERO);
                    destaccount.put("destlocal", BigDecimal.ZERO);
                } else {
                    if (currencyId.compareTo(baseCurrencyId) != 0) {
                        newRate = BaseDataServiceHelper.getExchangeRate(exrateTableId, currencyId, baseCurrencyId, new Date());
                        if (newRate == null) {
                            throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板第%2$s条分录转入科目币别未设置汇率。", billNo, index1), "VoucherAmortSchemeEdit_57", "fi-gl-formplugin", new Object[0]));
                        }
                    }
                    // Here destamount = per-period amount × ratio / 100, rounded to the
                    // destination currency's precision. For example, 333.33 × 40 / 100 = 133.332,
                    // which becomes 133.33. Dividing by 100 always gives an exact decimal, so the
                    // division without a scale cannot throw.
                    BigDecimal destamount = periodamortamount.multiply(new BigDecimal(destaccount.get("destratio").toString())).divide(new BigDecimal(100)).setScale(destAmtprecision, RoundingMode.HALF_UP);
                    // destlocal is the destination amount times the rate, rounded to the base
                    // currency's precision.
                    BigDecimal destratio = destamount.multiply(newRate).setScale(amtprecision, RoundingMode.HALF_UP);
                    destaccount.put("destamount", destamount);
                    destaccount.put("destlocal", destratio);
                }
            }
            String rowId = genRowId();
            destaccount.put("destrowid", rowId);
            String targetassgrp = (String) destaccount.get("destassgrp");
            if (!StringUtils.isEmpty(targetassgrp)) {
                // 如果辅助核算不为空，则查找这个科目的辅助核算
                List<Long> assists = queryAccountAssist(accId);
                Map<String, Object> result = newAmortassgrp(targetassgrp, assists, orgId, rowId, billNo, index1);
                Object value = result.get("dyn");
                if (value != null) {
                    assistList.add((DynamicObject) value);
                    destaccount.put("destassgrp", result.get("msg"));
                }
            }
        }
        // 如果是自定义方式的摊销方案，判断是否为正确数据
        if (AmortStyle.CUSTOME.getValue().equals(amortstyle)) {
            // A custom-style scheme with no custompolicies key is rejected.
            if (!map.containsKey("custompolicies")) {
                throw new KDBizException(ResManager.loadKDString(String.format("编码为：%s的模板,没有自定义摊销数据，请选择正确摊销方式。", billNo), "VoucherAmortSchemeEdit_55", "fi-gl-formplugin", new Object[0]));
            }
            List<Map<String, Object>> custompolicies = (List<Map<String, Object>>) map.get("custompolicies");
            int index2 = 0;
            for (Map<String, Object> custompolicie : custompolicies) {
                index2++;
                Map<String, Object> cperiod = (Map<String, Object>) custompolicie.get("cperiod");
                DynamicObject customPeriodDyn = QueryServiceHelper.queryOne("bd_period", "id",
                        new QFilter[] { new QFilter("periodtype", "=", accountBookDyn.get("periodtype")),
                                new QFilter("number", "=", cperiod.get("number")) });
                if (customPeriodDyn == null) {
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板,第%2$s条分录自定义摊销会计期间不在当前期间，请修改方案。", billNo, index2), "VoucherAmortSchemeEdit_42", "fi-gl-formplugin", new Object[0]));
                }
                // Each custom period must be at or after the book's current period, the same rule
                // applied to the start period.
                if (customPeriodDyn.getLong("id") < curperiod) {
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板,第%2$s条分录自定义摊销会计期间早于当前期间，请修改方案。", billNo, index2), "VoucherAmortSchemeEdit_50", "fi-gl-formplugin", new Object[0]));
                }
                if (!isNumberMatches((String) custompolicie.get("camount"))) {
                    throw new KDBizException(ResManager.loadKDString(String.format("编码为：%1$s的模板,第%2$s条分录自定义摊销待摊金额格式不正确。", billNo, index2), "VoucherAmortSchemeEdit_63", "fi-gl-formplugin", new Object[0]));
                }
                // The resolved id is written back so the policy row refers to the period by id.
                cperiod.put("id", customPeriodDyn.get("id"));
            }
        }
        // Every row that passes all checks is saved with status "1".
        map.put("status", "1");
        // This save runs only after every check above has passed, so a rejected row saves no
        // assist-group records from this call. The array is empty when no entry had an assist
        // group.
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp"), assistList.toArray(new DynamicObject[0]));
    }
}
