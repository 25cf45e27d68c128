/*
 * Drives the account book list. Disabling books takes two passes. In the first, beforeDoOperation
 * runs checkEndLocal; if any selected enabled book has unaudited vouchers in its current period,
 * or a balance row with a nonzero end amount, the operation is cancelled and a confirm box is
 * shown. On Yes, confirmCallBack sets the "disableconfirmisok" page-cache flag and re-invokes
 * disable, and the second beforeDoOperation consumes the flag and lets it through. Rows are
 * limited to orgs the user may access, and a custom data provider adds an opened-period column and
 * fills blank numbers. A successful delete clears two accounting-system cache entries.
 */
package kd.fi.gl.formplugin.accountbook;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheKey;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

/**
 * @see AbstractListPlugin 缓存刷新在afterDoOperation
 */
public class GLAccountBookList extends AbstractListPlugin {

	/**
	 * OPENED_PERIOD names a property that is not stored; the data provider adds it at runtime to
	 * hold the joined opened-period names.
	 */
	private static final String OPENED_PERIOD = "openedperiod";
	private static final String ORG = "org";
	private static final String BOOK_TYPE = "booktype";
	private static final String OPENED_PERIOD_TABLE = "gl_openedperiod";
	private static final String PERIOD = "period";
	private static final String ACCOUNT_PERIOD = "bd_period";
	private static final String PERIOD_NAME = "name";
	private static final String DELIMITER = ";";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only status-change operations are checked, and among them only "disable".
		if (args.getSource() instanceof StatusConvert) {
			StatusConvert stC = (StatusConvert) args.getSource();
			if ("disable".equals(stC.getOperateKey())) {// 禁用
				String disableconfirmisok = getPageCache().get("disableconfirmisok");
				// No flag, or any value other than "true", means this is the first pass; removing
				// the key makes sure no leftover value carries over.
				if (disableconfirmisok == null || !disableconfirmisok.equals("true")) {// 尚未确认禁用
					getPageCache().remove("disableconfirmisok");
					List<Object> list = new ArrayList<>();
					for (ListSelectedRow row : args.getListSelectedData()) {
						list.add(row.getPrimaryKeyValue());
					}
					checkEndLocal(list, args);
				} else {
					// The flag is consumed here, so the next disable click checks again.
					getPageCache().remove("disableconfirmisok");
				}
			}
		}
	}

	/**
	 * 校验禁用账簿是否存在未审核凭证或期末余额不为0的科目
	 */
	private void checkEndLocal(List<Object> list, BeforeDoOperationEventArgs args) {
		// confirmCallBack only tests that this entry is present before re-invoking disable.
		getPageCache().put("orgList", SerializationUtils.toJsonString(list));
		StringBuilder info = new StringBuilder();
		String select = "org,bookstype,accounttable,curperiod";
		QFilter idQF = new QFilter("id", QCP.in, list);
		// Disabled books among the selection are ignored by both checks.
		QFilter enable = new QFilter("enable", QCP.equals, "1");
		DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook", select, new QFilter[] { idQF, enable });
		List<Object> orgIds = new ArrayList<>();
		List<Object> booktypeIds = new ArrayList<>();
		List<Object> accounttableIds = new ArrayList<>();
		List<Object> periodIds = new ArrayList<>();
		for (DynamicObject book : books) {
			orgIds.add(book.get("org"));
			booktypeIds.add(book.get("bookstype"));
			accounttableIds.add(book.get("accounttable"));
			periodIds.add(book.get("curperiod"));
		}
		// Each IN filter matches its column on its own, so a row qualifies when its org, book type
		// and table each appear among the selected books, even if they come from different books.
		QFilter orgQF = new QFilter("org", QCP.in, orgIds);
		QFilter booktypeQF = new QFilter("booktype", QCP.in, booktypeIds);
		QFilter accounttableQF = new QFilter("accounttable", QCP.in, accounttableIds);
		// Only balance rows whose endperiod equals GLUtil.MAX_PERIOD are considered.
		QFilter periodQF = new QFilter("endperiod", QCP.equals, GLUtil.MAX_PERIOD);
		QFilter endLocalQF = new QFilter("endlocal", QCP.not_equals, BigDecimal.ZERO);
		QFilter vperiodQF = new QFilter("period", QCP.in, periodIds);
		// Looks for vouchers in the books' current periods that are not audited.
		QFilter statusQF = new QFilter("billstatus", QCP.not_equals, "C");

		// Both checks can append a line, and the confirm box shows every line found.
		if (QueryServiceHelper.exists("gl_voucher", new QFilter[] { orgQF, booktypeQF, vperiodQF, statusQF })) {
			info.append(ResManager.loadKDString("\u7981\u7528\u8d26\u7c3f\u4e2d\u5b58\u5728\u672a\u5ba1\u6838\u51ed\u8bc1\uff01", "GLAccountBookList_0", "fi-gl-formplugin"));
			info.append("\t\n");
		}
		if (QueryServiceHelper.exists("gl_balance",
				new QFilter[] { orgQF, booktypeQF, accounttableQF, periodQF, endLocalQF })) {
			info.append(ResManager.loadKDString("\u7981\u7528\u8d26\u7c3f\u4e2d\u6709\u671f\u672b\u4f59\u989d\u4e0d\u4e3a0\u7684\u79d1\u76ee\u3002", "GLAccountBookList_2", "fi-gl-formplugin"));
			info.append("\t\n");
		}
		// With no findings, the operation is not cancelled and disable proceeds without a prompt.
		if (StringUtils.isNotBlank(info)) {
			getView().showConfirm(info.toString(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("disable", this));
			// Cancelling stops this pass; the second pass comes from confirmCallBack.
			args.setCancel(true);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// A null set adds no org filter. getPermissionOrg returns null when the user has
		// all-org permission.
		Set<Long> set = getPermissionOrg();
		if (set != null) {
			e.getQFilters().add(new QFilter("org", QCP.in, set));
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for (FilterColumn filterColumn : listFilterColumns) {
			CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
			String fieldName = commFilter.getFieldName();
			switch (fieldName) {
			case "org.name": // 账簿组织 
				// 查询有账簿查看权限的业务单元
				List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem("gl_accountbook", false, PermissonType.VIEW);
				commFilter.setComboItems(comboItems);
				// The first permitted org becomes the default filter value when the list is not
				// empty.
				if (comboItems.size() > 0) {
					commFilter.setDefaultValue(comboItems.get(0).getValue());
				}
				break;
			}
		}
	}
	
	private Set<Long> getPermissionOrg() {
		String userId = RequestContext.get().getUserId(); 
		String appId =AppMetadataCache.getAppInfo("fibd").getId();  
		// Permissions are looked up under the "fibd" application for the gl_accountbook entity and
		// the given permission item id.
		HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), appId, "gl_accountbook", "47150e89000000ac");
		Set<Long> permissionOrg = new HashSet<>();
		if (rs.hasAllOrgPerm()) {
			return null;
		}
		permissionOrg.addAll(rs.getHasPermOrgs());
		return permissionOrg;
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getFieldName();
		// The field name is matched case-insensitively; any other hyperlink keeps its default
		// handling.
		if ("accountingsys_name".equalsIgnoreCase(fieldName)) {
			BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
			Object key = list.getFocusRowPkId();

			// The accounting system id is read again from the database for the focused row's
			// primary key.
			DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accountingsys", new QFilter("id", QCP.equals, key).toArray());

			BillShowParameter form = new BillShowParameter();
			form.setFormId("bd_accountingsys");
			form.setPkId(book.get("accountingsys"));
			form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			form.setBillStatus(BillOperationStatus.VIEW);
			form.setStatus(OperationStatus.VIEW);

			this.getView().showForm(form);
			// Cancelling prevents the default hyperlink action after the view form has opened.
			args.setCancel(true);
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Wraps the default provider so every page it loads gets the extra column and the number
		// fallback.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection dyos = super.getData(start, limit);
				// The property is added to the page's type before any rows are filled, so setting
				// OPENED_PERIOD below works; its default is an empty string.
				dyos.getDynamicObjectType().addProperty(new DynamicSimpleProperty(OPENED_PERIOD, String.class, ""));
				boolean isContainOrgProp = false;
				if (!dyos.isEmpty()) {
					// Only the first row's type is inspected, because all rows on a page share one
					// type.
					DataEntityPropertyCollection properties = dyos.get(0).getDynamicObjectType().getProperties();
					for (IDataEntityProperty property : properties) {
						if (ORG.equals(property.getName())) {
							isContainOrgProp = true;
							break;
						}
					}
					Map<Object, DynamicObject> accountInfos = new HashMap<>();
					// 列表数据中没有组织字段时，从缓存加载账簿的组织信息
					if (!isContainOrgProp) {
						// 根据id从缓存批量获取
						List<Long> ids = new ArrayList<>(dyos.size());
						for (DynamicObject dyo : dyos) {
							ids.add(dyo.getLong("id"));
						}
						// Returns a map keyed by book id, which the loop below reads with
						// dyo.get("id").
						accountInfos = BusinessDataServiceHelper.loadFromCache("gl_accountbook",
								"id,org.number", new QFilter("id", QCP.in, ids).toArray());
					}

					for (DynamicObject dyo : dyos) {
						String orgNum = "";
						String bookstypeNum = "";
						Long orgId = null;
						Long bookstypeId = null;
						DynamicObject bookstype = dyo.getDynamicObject("bookstype");
						if (bookstype != null) {
							bookstypeNum = bookstype.getString("number");
							bookstypeId = bookstype.getLong("id");
						}

						if (!isContainOrgProp) {
							Object id = dyo.get("id");
							DynamicObject accountInfo = accountInfos.get(id);
							orgNum = accountInfo.getString("org.number");
							orgId = accountInfo.getLong("org.id");
						} else {
							DynamicObject org = dyo.getDynamicObject(ORG);// 实体中有org不走缓存查找
							if (org != null) {
								orgNum = org.getString("number");
								orgId = org.getLong("id");
							}
						}
						// Per row, this runs one query for the opened periods plus one name lookup
						// for each opened period.
						List<String> openedPeriodList = getOpenedPeriod(orgId, bookstypeId);
						if (openedPeriodList.size() > 0) {
							// For example, opened period names "P1" and "P2" become "P1;P2"; with
							// no opened period, the property keeps its empty default.
							String openedPeriodStr = String.join(DELIMITER, openedPeriodList);
							dyo.set(OPENED_PERIOD, openedPeriodStr);
						}
						// 编号为空时显示为“组织编号@账簿类型编号”
						String number = dyo.getString("number");
						if (StringUtils.isBlank(number)) {
							// For example, org number "A01" and book type number "BT" give
							// "A01@BT"; a missing org or book type leaves that side empty.
							dyo.set("number", orgNum + "@" + bookstypeNum);
						}
					}
					return dyos;
				}
				// An empty page is returned as is, but it still carries the added property.
				return dyos;
			}
		});

	}

	/**
	 * 删除账簿成功后清除核算体系的组织账簿类型缓存
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String key = evt.getOperateKey();

		// Only a successful delete clears the caches; failed deletes and other operations leave
		// them unchanged.
		if ("delete".equals(key) && evt.getOperationResult().isSuccess()) {
			DistributeCache cacheSys = CacheHelper.getDistributeCache(CacheModule.accSys);
			cacheSys.remove(CacheKey.ACCSYS_MAINVIEWORGBOOKTYPE.toString());
			cacheSys.remove(CacheKey.ACCSYS_STATVIEWORGBOOKTYPE.toString());
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		String key = evt.getCallBackId();
		// Only the Yes result of the "disable" confirm box continues the operation.
		if ("disable".equals(key) && MessageBoxResult.Yes.compareTo(evt.getResult()) == 0) {
			String string = getPageCache().get("orgList");
			if (string != null) {
				getPageCache().put("disableconfirmisok", "true");
				// Re-running disable reaches beforeDoOperation again, where the flag set just
				// above skips the checks.
				this.getView().invokeOperation("disable");
			}
		}
	}

	/**
	 * @return 已打开期间的名称列表（升序）
	 */
	private List<String> getOpenedPeriod(Long orgId, Long bookType) {
		List<String> periodList = new ArrayList<String>();
		// A null org or book type yields an empty list without querying.
		if (orgId != null && bookType != null) {
			QFilter orgFilter = new QFilter(ORG, QCP.equals, orgId);
			QFilter bookTypeFilter = new QFilter(BOOK_TYPE, QCP.equals, bookType);
			DynamicObjectCollection openedPeriodCollection = QueryServiceHelper.query(OPENED_PERIOD_TABLE, PERIOD,
					new QFilter[] { orgFilter, bookTypeFilter });
			for (DynamicObject openedPeriodObject : openedPeriodCollection) {
				String periodNumber = getPeriodNameById(openedPeriodObject.getLong(PERIOD));
				// Periods whose id no longer resolves to a bd_period row are left out.
				if (periodNumber != null) {
					periodList.add(periodNumber);
				}
			}
		}
		// Sorting is by name as text, not by period id.
		Collections.sort(periodList);
		return periodList;
	}

	/**
	 * 获取期间的名称
	 */
	private String getPeriodNameById(long periodId) {
		QFilter filter = new QFilter("id", QCP.equals, periodId);
		DynamicObject periodObject = QueryServiceHelper.queryOne(ACCOUNT_PERIOD, PERIOD_NAME, new QFilter[] { filter });
		return periodObject == null ? null : periodObject.getString(PERIOD_NAME);
	}
}
