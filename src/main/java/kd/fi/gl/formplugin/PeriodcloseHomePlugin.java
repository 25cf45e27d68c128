package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.util.GLClosePeriodUtil;

/**
 * The period-close home form (结账): the orgs to close (periodcloseorg), the book type (bookscombo)
 * and the period to close to (periodedit). Its button checks the voucher numbers of the period
 * before for gaps (GLClosePeriodUtil); on "yes" to the answer it opens the break-point list
 * (gl_vchbreakpointlist) on the checked orgs, book types and periods.
 */
public class PeriodcloseHomePlugin extends AbstractFormPlugin {
    public static final String BTN_CHECK_BREAKPOINT = "btncheckbreakpoint";
    public static final String BREAKPOINT_LIST = "gl_vchbreakpointlist";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_CHECK_BREAKPOINT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getPageCache().put("formName", ResManager.loadKDString("账簿类型", "PeriodcloseHomePlugin_0", "fi-gl-formplugin"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_CHECK_BREAKPOINT.equals(((Control) evt.getSource()).getKey())) {
            cacheOrgBooks();
            new GLClosePeriodUtil().beforeCheckBreakPoint(this);
        }
    }

    /** The books of the chosen orgs (org id -> [{masterId: book type id, bookNm: its name}]). */
    private void cacheOrgBooks() {
        DynamicObjectCollection orgs = (DynamicObjectCollection) getModel().getValue("periodcloseorg");
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : orgs) {
            orgIds.add(org.getLong("fbasedataid_id"));
        }
        Map<String, List<Map<String, String>>> orgBooks = new HashMap<>();
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "org, bookstype, bookstype.name",
                new QFilter("org", "in", orgIds).toArray())) {
            Map<String, String> item = new HashMap<>();
            item.put("masterId", book.getString("bookstype"));
            item.put("bookNm", book.getString("bookstype.name"));
            orgBooks.computeIfAbsent(book.getString("org"), k -> new ArrayList<>()).add(item);
        }
        getPageCache().put("orgAndBooksForPointList", JSON.toJSONString(orgBooks));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("submit".equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId(BREAKPOINT_LIST);
            parameter.setBillFormId("gl_voucher");
            parameter.setCustomParam("orgBookTypePeriodList", getPageCache().get("orgBookTypePeriodList"));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        }
    }
}
