/*
 * Lets a user see a voucher's stored attachments, upload more through an attachment panel, and
 * bind the uploads to the voucher on confirm. Form id, voucher id, org, bill number and attachment
 * key come from a JSON "params" custom parameter, re-read by each handler. afterUpload saves each
 * file to the file service and adds it to a pending AttDto list kept as JSON in the page cache,
 * and remove takes entries off that list by upload uid. On btnok each pending file is bound, a log
 * entry is written, the voucher's attachment count grows by the number bound and the view closes.
 * Cancel and closing drop the pending list.
 */
package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.gl.util.AppLogHelper;

/**
 * 凭证 附件查看上传.
 */
public class VoucherAttachManagePlugin extends AbstractListPlugin implements UploadListener {

    private static final Log LOG = LogFactory.getLog(VoucherAttachManagePlugin.class);

    /**
     * page cache key prefix for the uid of files.
     */
    private static final String ATTACHMENT_UID_KEY_PREFIX = "voucher_attach_uid_";

    /**
     * page cache key of fileserverPath.
     */
    private static final String ATT_DTOS_CACHE_KEY = "voucher_attach_attdtos";

    /**
     * Returns a new mutable list on each call, so a caller's changes last only if it writes them
     * back with putAttDtos. A missing or blank cache value gives an empty list.
     */
    private List<AttDto> getAttDtos() {
        String cacheValue = this.getPageCache().get(ATT_DTOS_CACHE_KEY);
        if (StringUtils.isBlank(cacheValue)) {
            return new ArrayList<>(8);
        }
        return new ArrayList<>(JSON.parseArray(cacheValue, AttDto.class));
    }

    /**
     * Replaces the whole cached list with the JSON of the given one.
     */
    private void putAttDtos(List<AttDto> attDtos) {
        this.getPageCache().put(ATT_DTOS_CACHE_KEY, JSON.toJSONString(attDtos));
    }

    private void clearAttDtos() {
        this.getPageCache().remove(ATT_DTOS_CACHE_KEY);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("manageattach");
        this.addClickListeners("attachgn", "btnok", "btncancel");
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
        // Registers this plugin with the panel "attachmentpanelap" so that afterUpload and remove
        // run for its uploads and deletions.
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Every registered click key is read as a button key, but only btnok and btncancel act in
        // this method.
        String itemKey = ((Button)source).getKey();
        JSONObject paramJson = parseParam();
        String formId = paramJson.getString("formId");
        // voucherId may be stored in the JSON as a number or as a string. String.valueOf turns it
        // into text for the binding API and for the later Long.parseLong.
        String voucherId = String.valueOf(paramJson.get("voucherId"));
        if (itemKey.equalsIgnoreCase("btnok")) {
            List<AttDto> attDtos = getAttDtos();
            try {
                // Stays true only if every binding reports success. With an empty pending list it
                // also stays true, so the grid is cleared.
                boolean isRefresh = true;
                int bound = 0;
                for (AttDto attDto : attDtos) {
                    // Each file is bound in a call of its own with a one-element list, so one
                    // failed binding does not stop the rest. For example, with three pending files
                    // where the second fails, bound ends at 2 and isRefresh is false.
                    List<AttDto> attDtoList = new ArrayList<>(8);
                    attDtoList.add(attDto);
                    Map<String, Object> attachBindParam = AttachmentServiceHelper.genBindingParam(formId, voucherId, attDtoList);
                    if (DebugTrace.enable()) {
                        LOG.info("upload_att_genBindingParam : " + DebugTraceHelper.toString(attachBindParam));
                    }
                    Map<String, Object> bindResult = AttachmentServiceHelper.bindingAttachment(attachBindParam);
                    if (DebugTrace.enable()) {
                        LOG.info("upload_att_bindingAttachment : " + DebugTraceHelper.toString(bindResult));
                    }
                    // The success flag is compared through its string form, so a Boolean true and
                    // the text "true" are both accepted.
                    if (!Boolean.parseBoolean(bindResult.get("success").toString())) {
                        isRefresh = false;
                        LOG.info("upload attachment exception:  " + JSONUtils.toString(attachBindParam));
                    } else {
                        bound++;
                    }
                }
                if (isRefresh) {
                    LOG.info("upload attachment result:  " + isRefresh);
                    // The displayed attachment rows are removed only when all bindings succeeded.
                    getModel().deleteEntryData("entryentity");
                }

                String opName = ResManager.loadKDString("凭证附件", "VoucherAttachManagePlugin_0", "fi-gl-formlugin");
                long orgId = paramJson.getLong("org");
                // The log text gives the bill number and the count of pending files, not the count
                // bound.
                String des = String.format(
                        ResManager.loadKDString("凭证%1$s补充附件(%2$s张)。", "VoucherAttachManagePlugin_1", "fi-gl-formlugin"),
                        paramJson.getString("billNumber"), attDtos.size());
                AppLogHelper.addBatchLog(des, opName, orgId, "gl_voucher");
                // update attachments of vouchers
                int attach = bound;
                // Adds the successfully bound count to the stored total rather than recomputing it.
                updateAttachMents(voucherId, attach);
                getView().close();
            } catch (Exception e) {
                // An exception from any step lands here: binding, logging, the count update or
                // closing. The view then stays open, and the count update may not have run.
                LOG.error("bind attachment to bill exception:  " + e.getMessage(), e);
                getView().showErrorNotification(ResManager.loadKDString("附件绑定失败：", "VoucherAttachManagePlugin_2",
                        "fi-gl-formplugin") + e.getMessage());
            }
            // Runs after both success and a caught exception, so the pending list is dropped
            // either way; on an exception the user is told the binding failed.
            clearAttDtos();
        }
        if (itemKey.equalsIgnoreCase("btncancel")) {
            clearAttDtos();
        }
    }

    /**
     * Reads the "params" custom parameter as JSON. A missing value makes
     * Preconditions.checkArgument throw IllegalArgumentException.
     */
    private JSONObject parseParam() {
        Object params =this.getView().getFormShowParameter().getCustomParams().get("params");
        LOG.info("this manageattach param : " + params);
        Preconditions.checkArgument(null != params);
        return JSONObject.parseObject(params.toString());
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        JSONObject paramJson = parseParam();
        String formId = paramJson.getString("formId");
        String voucherId = String.valueOf(paramJson.get("voucherId"));
        // 后面需要将临时文件集合绑定到对应单据，用 AttDto 封装文件服务器中的路径、文件大小
        // 1、path在临时服务器的文件不可直接用，所以用AttachmentServiceHelper.saveTempToFileService解决
        JSONArray urlArray = JSONArray.parseArray(JSON.toJSONString(evt.getUrls()));
        List<AttDto> attDtos = getAttDtos();
        Map<String, String> uploadedUids = new HashMap<>(8);
        for (Object urlObj : urlArray) {
            try {
                Map<String, Object> url = (Map<String, Object>) JSONUtils.cast(JSON.toJSONString(urlObj), Map.class);

                // Copies the temporary upload into the file service under "gl", the form and the
                // voucher, and returns the stored path.
                String pathParam = AttachmentServiceHelper.saveTempToFileService(url.get("url").toString(), "gl",
                        formId, voucherId, url.get("name").toString());
                // When the returned path does not contain the file name, it is resolved to the
                // real path through the attachment file service extension.
                if (!pathParam.contains(url.get("name").toString())) {
                    pathParam = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(pathParam);
                }

                AttDto attDto = new AttDto();
                attDto.setAttKey("attachmentpanel");
                attDto.setSize(Long.valueOf(url.get("size").toString()));
                attDto.setPath(pathParam);

                // Removes any pending entry with the same path, ignoring case, before appending. A
                // file uploaded again therefore replaces its earlier entry instead of adding a
                // second one.
                Iterator<AttDto> iterator = attDtos.iterator();
                while (iterator.hasNext()) {
                    AttDto att = iterator.next();
                    if (att.getPath().equalsIgnoreCase(pathParam)) {
                        iterator.remove();
                    }
                }
                attDtos.add(attDto);
                // 存下上传文件的uid与最终文件路径
                this.getPageCache().put(ATTACHMENT_UID_KEY_PREFIX + url.get("uid").toString(), pathParam);
                uploadedUids.put(url.get("uid").toString(), pathParam);
            } catch (IOException e) {
                LOG.error("analysis uploadevt url exception:  " + e.getMessage(), e);
            }

        }
        // The list is stored once after the loop, so everything added by this event is saved
        // together.
        putAttDtos(attDtos);
        if (DebugTrace.enable()) {
            LOG.info("upload_att_attachments attDtos: " + DebugTraceHelper.toString(attDtos));
            LOG.info("upload_ATTACHMENT_UID : " + DebugTraceHelper.toString(uploadedUids));
            LOG.info("upload_ATTACHMENT_urlArray : " + urlArray);
        }
    }

    /**
     * update annex number of current voucher.
     *
     * @param voucherId voucher id.
     * @param attach    number of uploaded annexes.
     */
    private void updateAttachMents(String voucherId, int attach) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        // The count is increased inside the SQL statement rather than overwritten. For example,
        // fattachments 5 with attach 2 becomes 7, and attach 0 leaves it unchanged.
        sqlBuilder.append("update t_gl_voucher set fattachments = fattachments + ? ", new Object[] {attach});
        // A non-numeric voucherId makes Long.parseLong throw NumberFormatException, which the
        // catch block in click handles.
        sqlBuilder.append("where fid = ? ", new Object[] {Long.parseLong(voucherId)});
        DB.execute(DBRoute.of("fi"), sqlBuilder);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        clearAttDtos();
    }

    @Override
    public void remove(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first url entry of the removal event is handled.
        Map<String, Object> urlMap = (Map<String, Object>)urls[0];
        List<AttDto> attDtos = getAttDtos();
        Iterator<AttDto> attDtoIterator = attDtos.iterator();
        while (attDtoIterator.hasNext()) {
            AttDto attDto = attDtoIterator.next();
            // find and delete the file path that need to be deleted from the cache
            String path = this.getPageCache().get(ATTACHMENT_UID_KEY_PREFIX + urlMap.get("uid").toString());
            if (StringUtils.isNotBlank(path) && path.equalsIgnoreCase(attDto.getPath())) {
                attDtoIterator.remove();
                putAttDtos(attDtos);
                break;
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        JSONObject paramJson = parseParam();
        LOG.info("this manageattach param : " + paramJson);
        queryAttachMents();
    }

    /**
     * display the annexes of current vouchers.
     */
    private void queryAttachMents() {
        // Queries the attachment records matching the voucher id, the form type and the attachment
        // panel key, newest first, and adds one grid row for each.
        JSONObject paramJson = parseParam();
        String formId = paramJson.getString("formId");
        Object voucherId = paramJson.get("voucherId");
        String attachKey = paramJson.getString("attachKey");

        QFilter attachFilter = new QFilter("FInterID", "=", String.valueOf(voucherId));
        attachFilter.and("FBillType", "=", formId);
        attachFilter.and("fattachmentpanel", "=", attachKey);
        DynamicObjectCollection attachCollection = QueryServiceHelper.query("bos_attachment", "id,"
                + "fattachmentname,fextname,fcreatetime,fcreatemen", new QFilter[] {attachFilter}, "fcreatetime desc");
        IDataModel model = getModel();
        if (!attachCollection.isEmpty()) {
            Map<Long, String> idToNameMap = new HashMap<>(16);
            // The creator ids, including any repeats, are gathered so that all user names are
            // fetched in a single in-query.
            List<Long> fcreatemenList = attachCollection.stream().mapToLong(x -> x.getLong("fcreatemen")).boxed()
                    .collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", fcreatemenList);
            DataSet userDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_user", "id,name",
                    new QFilter[] {qFilter}, null);
            try {
                for (Row row : userDataSet) {
                    idToNameMap.put(row.getLong("id"), row.getString("name"));
                }
            } finally {
                // The DataSet is closed in finally, so it is released even if reading a row fails.
                userDataSet.close();
            }
            for (DynamicObject dynamicObject : attachCollection) {
                // The row number shown is the 1-based position. The creator is null when no user
                // matches the id.
                int index = model.createNewEntryRow("entryentity");
                model.setValue("textfield", index + 1, index);
                model.setValue("filename", dynamicObject.get("fattachmentname"), index);
                model.setValue("fileformat", dynamicObject.get("fextname"), index);
                model.setValue("uploaddate", dynamicObject.get("fcreatetime"), index);
                model.setValue("creator", idToNameMap.get(dynamicObject.getLong("fcreatemen")), index);
            }
        }
        if (DebugTrace.enable()) {
            LOG.info("current voucher related attachment : " + attachCollection.size());
            LOG.info("curr data should display : " + model.getDataEntity());
        }
    }

}
