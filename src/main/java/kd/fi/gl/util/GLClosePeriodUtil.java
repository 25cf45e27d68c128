/*
 * Checks the selected accounting organizations for gaps in voucher numbering before period close,
 * and offers to open the gap list. beforeCheckBreakPoint reads the org entries, book type and
 * period from the form model and validates them with checkBreakPointParam. It then requires a
 * submit code rule for each org, and calls checkVoucherNumber to compare voucher numbers for the
 * period before the selected one. The four-slot result array decides which message or confirm
 * appears, and every confirm reports to the plugin under the callback id "submit". As a side
 * effect, the per-org records are stored as JSON in the page cache under "orgBookTypePeriodList".
 */
package kd.fi.gl.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.closeperiod.breakpoint.OrgBooktypePeriod;
import kd.fi.gl.formplugin.PeriodcloseHomePlugin;

public class GLClosePeriodUtil {

	/**
	 * Stops at the first failed step: invalid parameters, or any org without a usable code rule.
	 */
	public void beforeCheckBreakPoint(PeriodcloseHomePlugin plugin) {
		IFormView view = plugin.getView();
		IDataModel model = view.getModel();
		//期间
		DynamicObject period = (DynamicObject)model.getValue("periodedit");
		String booksTypeId = (String)model.getValue("bookscombo");
		DynamicObjectCollection orgColl = (DynamicObjectCollection)model.getValue("periodcloseorg");

		boolean validParam = checkBreakPointParam(orgColl, booksTypeId, period, plugin);
		if (!validParam) {
			return;
		}

		String periodId = period.getString("id");

		for (DynamicObject org : orgColl) {
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
			// The org id is read by position from the entry row's third property (index 2), the
			// same way checkVoucherNumber reads it.
			String orgId = String.valueOf(org.get(2));
			obj.set("billstatus", "B");
			obj.set("org", orgId);
			CodeRuleInfo coderule = CodeRuleServiceHelper.getCodeRule("gl_voucher", obj, orgId);
			// A null rule, or a rule with no condition entries, ends the whole check at that org,
			// so later orgs are never examined and no confirm is shown.
			if (coderule == null || coderule.getConditionEntry().isEmpty()) {
				view.showMessage(ResManager.loadKDString("凭证编码规则未设置","GLClosePeriodUtil_3","fi-gl-formplugin",new Object[0]),
						String.format(ResManager.loadKDString("核算组织%s未设置提交凭证编码规则，请前往配置工具-编码规则设置","GLClosePeriodUtil_4","fi-gl-formplugin",new Object[0])
								,org.getDynamicObject("fbasedataid").getString("name")),
						MessageTypes.Default);
				return;
			}
		}

		// Slots: [0] one "true" per org with a gap; [1] tips, or null when no org had a book; [2]
		// joined gap details, or null; [3] "wrongrules" when any org's check returned "2".
		Object[] result = checkVoucherNumber(orgColl, booksTypeId, periodId, plugin.getPageCache());
		List<String> breakFlag = (List<String>)result[0];
		ConfirmCallBackListener submit = new ConfirmCallBackListener("submit", plugin);
		// With no gaps, only the first tip is shown; a wrong-rule result gives a plain message
		// with no offer to navigate.
		if (breakFlag.size() == 0) {
			if (result[1] != null) {
				List<String> tipList = (List<String>)result[1];
				if (tipList.size() > 0) {
					if(result[3] != null && "wrongrules".equals(String.valueOf(result[3]))){
						view.showMessage(tipList.get(0));
						return;
					}
					view.showConfirm(String.format("%1$s%2$s", tipList.get(0),
							ResManager.loadKDString(",是否需要前往断号列表","GLClosePeriodUtil_6","fi-gl-formplugin",new Object[0])), "", MessageBoxOptions.YesNo,
						ConfirmTypes.Default, submit);
				}
			} else {
				// Reached only when no org had an account book; return data "1" is set before the
				// confirm is shown.
				view.setReturnData("1");
				view.showConfirm(
					ResManager.loadKDString("当前期间不存在断号,是否需要前往断号列表","GLClosePeriodUtil_7","fi-gl-formplugin",new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
					submit);
			}
			return;
		}
		// The joined gap details from result[2] become the confirm's detail text.
		view.showConfirm(ResManager.loadKDString("所选核算组织存在断号，是否需要调整？","GLClosePeriodUtil_8","fi-gl-formplugin",new Object[0]), (String)result[2],
				MessageBoxOptions.YesNo, ConfirmTypes.Default, submit);

	}

	/**
	 * Checks run in order, and the first failure shows its tip and returns false.
	 */
	private boolean checkBreakPointParam(DynamicObjectCollection orgColl, String booksTypeId, DynamicObject period,
			PeriodcloseHomePlugin plugin) {
		IFormView view = plugin.getView();
		if (orgColl.size() <= 0) {
			view.showTipNotification(ResManager.loadKDString("请选择需要结账的核算组织","GLClosePeriodUtil_0","fi-gl-formplugin",new Object[0]));
			return false;
		}

		if (StringUtils.isBlank(booksTypeId)) {
			String formName = plugin.getPageCache().get("formName");
			view.showTipNotification(String.format(ResManager.loadKDString("请选择%s", "GLClosePeriodUtil_1","fi-gl-formplugin",new Object[0]),formName));
			return false;
		}

		if (period == null) {
			view.showTipNotification(ResManager.loadKDString("请选择需要结账到的期间","GLClosePeriodUtil_2","fi-gl-formplugin",new Object[0]));
			return false;
		}

		// 固定为上一个期间
		String periodSelected = period.getString("id");
		// Checking is done against the previous period, so a selected period that has no
		// predecessor is rejected here.
		DynamicObject periodToCheck = GLUtil.getPreviousPeriod(Long.parseLong(periodSelected));
		if (periodToCheck == null) {
			view.showTipNotification(ResManager.loadKDString("期间范围不符","GLClosePeriodUtil_9","fi-gl-formplugin",new Object[0]));
			return false;
		}
		return true;
	}

	private Object[] checkVoucherNumber(DynamicObjectCollection orgColl, String booksTypeId, String periodSelected,
			IPageCache pageCache) {
		Object[] result = new Object[4];
		List<String> breakFlag = new ArrayList<>();// 存储断号信息标识
		List<String> tipList = new ArrayList<>();// 存储提示信息
		StringBuilder breakdetailSb = new StringBuilder();// 存储断号文本
		// One voucher object is reused across orgs; billstatus and org are overwritten before each
		// code rule lookup.
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("gl_voucher");

		List<OrgBooktypePeriod> orgBookTypePeriodList = new ArrayList<>(orgColl.size());
		for (DynamicObject org : orgColl) {
			String orgId = String.valueOf(org.get(2));
			obj.set("billstatus", "B");
			obj.set("org", orgId);
			CodeRuleInfo coderule = CodeRuleServiceHelper.getCodeRule("gl_voucher", obj, String.valueOf(orgId));
			DynamicObjectCollection ruleEntry = GLBreakPointUtil.getCodeRuleEntry(coderule);// 获取分录
			QFilter qorg = new QFilter("org", "=", Long.valueOf(orgId));
			// A null or "0" book type adds no filter, so queryOne matches on org alone.
			if (booksTypeId != null && !"0".equals(booksTypeId)) {
				// 会计政策
				qorg.and(new QFilter("bookstype", "=", Long.valueOf(booksTypeId)));
			}

			DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "curperiod,curperiod.name,bookstype",
					qorg.toArray());

			// 所输入的期间为当前期间减一
			DynamicObject periodToCheck = GLUtil.getPreviousPeriod(Long.parseLong(periodSelected));
			// The found book's type is recorded, or the selected book type when the org has no book.
			OrgBooktypePeriod orgBooktypePeriod = new OrgBooktypePeriod(Long.valueOf(orgId), book != null ? book.getLong("bookstype") : Long.valueOf(booksTypeId), periodToCheck.getLong("id"));
			orgBookTypePeriodList.add(orgBooktypePeriod);
			// Orgs without a book stay recorded but unchecked and add no tip.
			if (book == null) {
				continue;
			}
			orgBooktypePeriod.setChecked(true);
			String bookTypeId = book.getString("bookstype");// 获取账簿类型
			List<HashMap<String, String>> codeRuleEntryAttributes = GLBreakPointUtil.getAttributeFromCodeRuleEntry(ruleEntry);
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("orgId", orgId);
			paramMap.put("booktype", bookTypeId);
			paramMap.put("period", periodToCheck.getLong("id"));
			paramMap.put("orgName", org.getDynamicObject(1).get("name"));
			// coderule is dereferenced without a check; beforeCheckBreakPoint has already rejected
			// null rules for each org.
			String[] consistent = GLBreakPointUtil.checkConsistent(coderule.getId(), codeRuleEntryAttributes, paramMap, 0, coderule.getIsNonBreak());
			String isconsistent = consistent[0];// 是否存在断号标识
			String tips = consistent[1];
			// "0" marks a gap and "2" a wrong rule; either way the tip is still added below, so
			// every checked org adds exactly one tip.
			if ("0".equals(isconsistent)) {
				breakFlag.add("true");
				String breakdetail = consistent[2];
				breakdetailSb.append(breakdetail);
			}
			if ("2".equals(isconsistent)) {//取规则的类型
				result[3] = "wrongrules";
			}
			tipList.add(tips);
		}

		result[0] = breakFlag;
		// Empty lists are left as null slots, and the caller reads a null result[1] as "no org was
		// checked".
		if (tipList.size() != 0)
			result[1] = tipList;
		if (breakdetailSb.length() > 0)
			result[2] = breakdetailSb.toString();
		cacheOrgBookTypePeriodList(orgBookTypePeriodList, pageCache);
		return result;
	}

	/**
	 * When "orgAndBooksForPointList" holds a JSON map of lists of book maps, each record's book
	 * name is looked up by booktype id against "masterId". The first "bookNm" wins on duplicate
	 * ids, and an unmatched id gives a null name. The list is cached whenever it is non-empty,
	 * even if no names were filled in.
	 */
	private void cacheOrgBookTypePeriodList(List<OrgBooktypePeriod> orgBookTypePeriodList, IPageCache pageCache) {
		if (!orgBookTypePeriodList.isEmpty()) {
			String orgAndBooksMapStr = pageCache.get("orgAndBooksForPointList");
			if (!StringUtils.isEmpty(orgAndBooksMapStr)) {
				Map<String, List<Map<String, String>>> orgAndBooksMap = JSON.parseObject(orgAndBooksMapStr,
						HashMap.class);

				List<Map<String, String>> allBooks = orgAndBooksMap.values().stream().flatMap(Collection::stream)
						.collect(Collectors.toList());
				Map<String, String> bookTypeMap = new HashMap<>(8);
				allBooks.stream().forEach(e -> {
					String s = bookTypeMap.putIfAbsent(e.get("masterId"), e.get("bookNm"));
				});

				orgBookTypePeriodList.stream().forEach(e -> {
					String bookName = bookTypeMap.get(String.valueOf(e.getBooktypeId()));
					e.setBookName(bookName);
				});
			}
			pageCache.put("orgBookTypePeriodList", JSON.toJSONString(orgBookTypePeriodList));
		}
	}

	/**
	 * Runs only the parameter validation shared with the gap check, showing the same tips on
	 * failure.
	 */
	public boolean brokenNumberLogBtnCheck(PeriodcloseHomePlugin plugin) {
		IFormView view = plugin.getView();
		IDataModel model = view.getModel();
		DynamicObject period = (DynamicObject)model.getValue("periodedit");
		String booksTypeId = (String)model.getValue("bookscombo");
		DynamicObjectCollection orgColl = (DynamicObjectCollection)model.getValue("periodcloseorg");

		boolean validParam = checkBreakPointParam(orgColl, booksTypeId, period, plugin);
		return validParam;
	}
}
