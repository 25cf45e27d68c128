/*
 * Finds the electronic bank receipts behind a voucher and opens them through the current form
 * view. The voucher's linked upstream bills are narrowed to those of the cas application, and
 * their bank check flags are read and merged. The cashier service is then asked for the receipts
 * of those flags. Each JSON reply is either opened as a page or URL, or its message is collected
 * and shown at the end as one tip or one summary dialog. Two static helpers separately tell
 * whether a voucher's upstream bills come from given applications.
 */
package kd.fi.gl.voucher.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.formplugin.voucher.VchRelationId;
import kd.fi.gl.formplugin.voucher.VoucherRelationHelper;
import kd.fi.gl.util.GLUtil;

public class VoucherElecreceiptView {
    private Log logger = LogFactory.getLog(VoucherElecreceiptView.class);

    /**
     * Form view that receives every notification and every opened form; it is set once by the
     * constructor.
     */
    private IFormView view;

    private static final String BANKCHECKFLAG = "bankcheckflag";

    public VoucherElecreceiptView(IFormView view) {
        this.view = view;
    }

    public void showElecReceipt(long voucherID) {
        // Keys are upstream bill ids and values are their entity numbers; Collectors.toMap throws
        // IllegalStateException if two relations carry the same bill id.
        Map<Long, String> sourceInfos = VoucherRelationHelper.getVoucherRelationIds(voucherID).stream()
                .collect(Collectors.toMap(VchRelationId::getBillId, VchRelationId::getEntityId));
        logger.info("VoucherShowElecReceipt, relationMap={}", sourceInfos);
        if (sourceInfos.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("当前凭证没有关联的上游单据",
                    "VoucherElecreceiptView_0", "fi-gl-formplugin", new Object[0]));
            return;
        }

        Map<String, Set<Long>> billMap = new HashMap<>();
        for (Map.Entry<Long, String> entry : sourceInfos.entrySet()) {
            Long id = entry.getKey();
            String sourcebillType = sourceInfos.get(id);
            // Bills whose entity has no metadata, or whose app is not cas, are dropped; the rest
            // are grouped by entity so that each entity is queried only once.
            MainEntityType type = EntityMetadataCache.getDataEntityType(sourcebillType);
            if (type == null)
                continue;
            if (!"cas".equals(type.getAppId()))
                continue;
            if (billMap.get(sourcebillType) != null) {
                billMap.get(sourcebillType).add(id);
            } else {
                Set<Long> set = new HashSet<>();
                set.add(id);
                billMap.put(sourcebillType, set);
            }
        }

        Set<String> casBankCheckFlags = new HashSet<>();
        Row row = null;
        for (Map.Entry<String, Set<Long>> entry : billMap.entrySet()) {
            // Only entities that define the bankcheckflag field are queried; other entities are
            // passed over without a message.
            if (MetadataServiceHelper.getDataEntityType(entry.getKey()).findProperty(BANKCHECKFLAG) != null) {
                try (DataSet data = QueryServiceHelper.queryDataSet("query_casbills", entry.getKey(), BANKCHECKFLAG,
                        new QFilter("id", "in", entry.getValue()).toArray(), null);) {
                    while (data.hasNext()) {
                        row = data.next();
                        String flag = row.getString(BANKCHECKFLAG);
                        if (StringUtils.isEmpty(flag))
                            continue;
                        // A flag field may hold several comma-separated flags, and the set removes
                        // repeats, so values "a,b" and "b,c" give {a, b, c}; the parts are not
                        // trimmed.
                        casBankCheckFlags.addAll(Arrays.asList(flag.split(",")));
                    }
                }
            }
        }

        logger.info("回单标识数量：" + casBankCheckFlags.size());

        if (CollectionUtils.isEmpty(casBankCheckFlags)) {
            view.showErrorNotification(ResManager.loadKDString("该凭证的上游单据没有关联的电子回单",
                    "VoucherElecreceiptView_1", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // 调用出纳的服务，获取电子回单
        List<String> list = (List<String>) DispatchServiceHelper.invokeBizService("tmc", "bei", "viewreceipt", "getElec",
                new Object[] {this.view.getPageId(), casBankCheckFlags.toArray()});

        logger.info("出纳电子回单服务调用返回结果: " + list.toString());
        // Messages from results the service could not open are gathered here, so they can be shown
        // together after all results are handled.
        List<String> errResult = new ArrayList<>(list.size());
        for (String resultRpcStr : list) {
            JSONObject resultRpc = JSON.parseObject(resultRpcStr);
            dealReceiptResult(resultRpc, errResult);
        }
        this.showErrorResult(errResult);
    }

    private void showErrorResult(List<String> result) {
        // With no collected message nothing is shown; with one, a tip is shown; with more, a
        // dialog is shown whose title gives the count and whose detail lists each message on its
        // own line.
        if (result.size() == 1) {
            this.view.showTipNotification(result.get(0));
        } else if (result.size() > 1) {
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("该凭证的上游单据联查不到的回单数据共有:",
                    "VoucherElecreceiptView_2", "fi-gl-formplugin", new Object[0]));
            sb.append(result.size());
            sb.append(ResManager.loadKDString("条", "VoucherElecreceiptView_3", "fi-gl-formplugin", new Object[0]));

            StringBuilder errorSb = new StringBuilder();
            for (String msg : result) {
                errorSb.append(msg);
                errorSb.append('\n');
            }
            this.view.showMessage(sb.toString(), errorSb.toString(), MessageTypes.Default);
        }
    }

    private void dealReceiptResult(JSONObject resultRpc, List<String> result) {
        if (resultRpc == null)
            return;
        // openType picks the action: 1 opens a form from a serialized show parameter, 0 opens the
        // url, and 2 collects the message for the final summary. Any other code shows an error
        // notification straight away instead of being collected.
        int openType = resultRpc.getInteger(ElecReceiptParamOfRPC.RESULT_CODE);
        switch (openType) {
            case 1:
                openFormWithFormParam(resultRpc.getObject(ElecReceiptParamOfRPC.FORM_SHOW_PARAMETER,
                        FormShowParameter.class));
                break;
            case 0:
                openForm(resultRpc.getString(ElecReceiptParamOfRPC.URL));
                break;
            case 2:
                result.add(resultRpc.getString(ElecReceiptParamOfRPC.MESSAGE));
                break;
            default:
                this.view.showErrorNotification(ResManager.loadKDString("出纳服务不可用,获取电子回档失败，请稍后再试!",
                        "VoucherElecreceiptView_4", "fi-gl-formplugin", new Object[0]));
        }
    }

    private void openForm(String url) {
        IFormView mainview = this.view.getMainView();
        // Without a main view the url is opened directly by the client; otherwise it is shown
        // inside a print preview page in a new main tab.
        if (mainview == null) {
            this.view.openUrl(url);
        } else {
            this.view.showForm(buildParameter(url));
        }
    }

    private void openFormWithFormParam(FormShowParameter param) {
    }

    private FormShowParameter buildParameter(String pdfUrl) {
        // Print preview form that gets the receipt address through the src custom parameter.
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bos_printpreview");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.setCustomParam("src", pdfUrl);
        para.setCaption(ResManager.loadKDString("联查回单", "VoucherElecreceiptView_5", "fi-gl-formplugin", new Object[0]));
        return para;

    }

    /**
     * JSON keys read from each reply of the cashier receipt service.
     */
    static class ElecReceiptParamOfRPC {
        protected static final String MESSAGE = "msg";
        // 出纳服务调用返回码
        protected static final String RESULT_CODE = "openType";

        protected static final String URL = "url";

        protected static final String FORM_SHOW_PARAMETER = "spStr";
    }

    /**
     * 判断凭证是否来着于某些系统
     */
    public static boolean isTheVoucherComeFromSomeSystem(Long voucherID, Set<String> sysKeySet) {
        List<Long> voucherIds = new ArrayList<>();
        voucherIds.add(voucherID);
        // Returns true at the first linked bill whose entity app id exactly matches one of the
        // given keys, skipping entities without metadata. It returns false when nothing is linked
        // or nothing matches.
        Map<Long, String> sourceInfos = GLUtil.getVoucherLinkUpBillsInFast(voucherIds);
        if (sourceInfos.isEmpty()) {
            return false;
        }
        for (Map.Entry<Long, String> entry : sourceInfos.entrySet()) {
            Long id = entry.getKey();
            String sourceBillType = sourceInfos.get(id);
            MainEntityType type = EntityMetadataCache.getDataEntityType(sourceBillType);
            if (type == null)
                continue;
            if (sysKeySet.contains(type.getAppId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断凭证是否来着于某个系统
     */
    public static boolean isTheVoucherComeFromTheSystem(Long voucherID, String sysKey) {
        // Wraps the single key in a set and reuses the multi-system check.
        HashSet<String> set = new HashSet<>();
        set.add(sysKey);
        return isTheVoucherComeFromSomeSystem(voucherID, set);
    }
}
