/*
 * Helpers for period-end forms: exchangeBook rebuilds a form's data with a new account book while
 * keeping its org, and setCustomParamsToBill passes the book id from a list's control filter into
 * the bill form about to open.
 */
package kd.fi.gl.util;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.util.CollectionUtils;

public class PeriodEndingSolveUtil {

    /**
     * 重新创建数据模型并设置账簿，保留原核算组织
     *
     * @param formView        表单view
     * @param newBookId       账簿id
     * @param bookEntityname  账簿属性名称
     */
    public static void exchangeBook(IFormView formView, Object newBookId, String bookEntityname) {
        IDataModel model = formView.getModel();
        // When the context variable is TRUE the call does nothing.
        if (!Boolean.TRUE.equals(model.getContextVariable("IGNORE_RELOADDATAMODEL"))) {
            IPageCache pageCache = (IPageCache) formView.getService(IPageCache.class);
            // The org is captured before createNewData resets the model, and is restored at the
            // end.
            long orgId = (Long) model.getValue("org_id");
            model.beginInit();
            // This flag lives only while new data is created and the book is set, so handlers
            // firing in that window can tell a book exchange from a normal edit.
            pageCache.put("PeriodEndingSolveUtil_exchangeBook", "true");
            model.createNewData();
            model.setValue(bookEntityname, newBookId);
            pageCache.remove("PeriodEndingSolveUtil_exchangeBook");
            model.endInit();
            IClientViewProxy clientViewProxy = (IClientViewProxy) formView.getService(IClientViewProxy.class);
            clientViewProxy.addAction("reset", null);
            formView.updateView();
            // The org is set after endInit and the view refresh, so it is applied as a normal
            // change rather than during initialisation.
            model.setValue("org", orgId);
        }
    }

    /**
     *
     * 显示详情列表中的单据页面
     * 将列表过滤中的账簿id传递给单据
     */
    public static void setCustomParamsToBill(BeforeShowBillFormEvent e, IFormView view, String selectedValue) {
        BillShowParameter parameter = e.getParameter();
        ControlFilters ctrlFilter = ((IListView) view).getControlFilters();
        List<Object> ctrlF = ctrlFilter.getFilter(selectedValue + ".id");
        // Defaults to 0 when the "<selectedValue>.id" filter is missing or its first value is
        // empty; a filter value "123" yields book 123L.
        Object bookId = 0L;
        if (!CollectionUtils.isEmpty(ctrlF) && !StringUtils.isEmpty(ctrlF.get(0).toString())) {
            bookId = ctrlF.get(0);
        }
        Map<String, Object> map = parameter.getCustomParams();
        // The value is parsed through toString, so the filter value must print as a whole number.
        map.put("book", Long.parseLong(bookId.toString()));
        parameter.setCustomParams(map);
    }

}
