/*
 * Narrows the records offered when a user opens the picker on a flexible base-data field, by
 * appending query filters to the picker's list parameters before it opens. beforeF7Select finds
 * the form entity and the base-data entity from the single- or multi-select editor, then sends two
 * form entities to their own builders. Each builder reads the account, organization, book and
 * entry row from the form and calls shared helpers for status, tree leaf, organization, bank
 * account, assistant data, dimension control and base-data control. Each helper adds its condition
 * to the same filter list, and filters pile up unless a bank-account plugin clears the list first.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.fi.gl.flexplugin.AbstractCustomFlexFilter;
import kd.bos.ext.fi.gl.flexplugin.FilterArgs;
import kd.bos.ext.fi.gl.flexplugin.FilterInfo;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.util.BDUtil;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.voucher.AssgrpDefaultValConstant;
import kd.fi.gl.util.AssgrpFilterUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;

public class FlexBasedataBeforeF7SelectListener implements BeforeF7SelectListener {

	private Log log = LogFactory.getLog(getClass().getName());

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		Object source = e.getSource();
		IFormView view = null;
		String entityId = "";
		IDataModel model = null;
		String basedataId = null;
		// Any other kind of source leaves view, model and basedataId null, so the null check below
		// returns without adding a filter.
		if (source instanceof MulBasedataEdit) {
			MulBasedataEdit mulBasedataEdit = (MulBasedataEdit) source;
			view = mulBasedataEdit.getView();
			model = view.getModel();
			// 辅助属性定义主体
			entityId = view.getEntityId();
			// 获取辅助属性基础资料中的实体Id
			MulBasedataProp mulBasedataProp = (MulBasedataProp) e.getProperty();
			basedataId = mulBasedataProp.getBaseEntityId();
		} else if (source instanceof BasedataEdit) {
			BasedataEdit basedataEdit = (BasedataEdit) source;
			view = basedataEdit.getView();
			model = view.getModel();
			// 辅助属性定义主体
			entityId = view.getEntityId();
			// 获取辅助属性基础资料中的实体Id
			BasedataProp basedataProp = (BasedataProp) e.getProperty();
			basedataId = basedataProp.getBaseEntityId();
		}

		if (model == null || view == null || basedataId == null) {
			return;
		}

		int row = e.getRow();

		// Only the period-end processing form and the default-value form get filters; any other
		// form id hits default and the picker opens unfiltered.
		switch (entityId) {
		case "gl_finalprocess_assgrp":
			addFilterToFinalProcessAssgrp(e, view, model, row, basedataId);
			break;
		case "gl_assgrpdefval":
			addFilterToAssgrpDefValAssgrp(e, view, model, row, basedataId);
			break;
		default:
			break;
		}
	}

	/**
	 * 添加过滤
	 * @param e  F7选择事件
	 * @param filter 过滤条件
	 */
	private void addFilter(BeforeF7SelectEvent e, QFilter filter) {
		// Appends to the filter list held by the picker's list parameter itself, so conditions
		// from every helper accumulate in call order.
		ListShowParameter list = (ListShowParameter) e.getFormShowParameter();
		List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
		qFilters.add(filter);
	}

	/**
	 * Applies two independent rules. When the account marks the item as detail, only leaf
	 * organizations are offered: a custom param for bos_org, or an id filter of the leaves on tree
	 * type "01" for bos_adminorg. Separately, for bos_adminorg, when the "currorg" system
	 * parameter is on for this org and the org sits on the default administrative tree, only the
	 * org and its subordinates are offered. Both filters can apply together to bos_adminorg.
	 */
	private void addOrgFilter(BeforeF7SelectEvent e, long orgId, String basedataId, boolean isDetail) {

		// 核算项目基础资料下面若有组织，默认显示组织树上的明细组织
		if (isDetail) {
			//如果核算项目为组织，且需要仅显示明细项，则显示明细行政组织
			if ("bos_org".equals(basedataId)) {
				e.getFormShowParameter().setCustomParam("isOnlyDisplayOrgLeaves", Boolean.TRUE);
			} else if ("bos_adminorg".equals(basedataId)) {
				List<Long> ids = getLeafOrgId("01");
				addFilter(e, new QFilter("id", "in", ids));
			}
		}
		// 核算项目基础资料为行政组织，根据系统参数，默认显示当前组织及所有下级组织
		if ("bos_adminorg".equals(basedataId)) {
			boolean param = SystemParamHelper.getBooleanParam("currorg", orgId, Boolean.FALSE);
			if (param && isAdminOrg(orgId)) {
				List<Long> orgs = OrgServiceHelper.getOrgAllSubIds(orgId, "01", Boolean.TRUE);
				addFilter(e, new QFilter("id", "in", orgs));
			}
		}
	}

	/**
	 * 当前组织是否是行政组织
	 * 判断标准，在bos_org_structure单据设置的行政组织是否包含该组织
	 * @param orgId
	 * @return
	 */
	private boolean isAdminOrg(long orgId) {
		// The org counts only when a structure row exists that matches all three conditions
		// together: this org, tree type "01" and the default view.
		QFilter filterOrgId = new QFilter("org.id","=",orgId);
		QFilter filterTreeType = new QFilter("view.treetype","=","01");
		QFilter filterDefault = new QFilter("view.isdefault","=","1");
		QFilter[] filters = {filterOrgId,filterTreeType,filterDefault};
		return QueryServiceHelper.exists("bos_org_structure", filters);
	}
	
	/**
	 * 获取组织树上的叶子组织
	 * @param orgViewType
	 * @return
	 */
	private List<Long> getLeafOrgId(String orgViewType) {
		List<Long> ids = new ArrayList<Long>();
		QFilter fviewType = new QFilter("view.treetype", "=", orgViewType);
		QFilter fisleaf = new QFilter("isleaf", "=", "1");
		QFilter filterDefault = new QFilter("view.isdefault", "=", "1");
		// Collects the org id of each leaf row on the default tree of the given type; with no such
		// rows the list stays empty. The data set is closed by the try block.
		try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName()+".getLeafOrgId", "bos_org_structure", "org", new QFilter[] { fviewType, fisleaf, filterDefault }, null)) {
			for (Row r : ds) {
				ids.add(r.getLong("org"));
			}
		}
		return ids;
	}
	
	/**
	 * 添加基础资料树明细的过滤
	 * @param e
	 * @param baseEntityId 基础资料实体编码
	 * @param isLeaf 若资料树有明细，需增加明细过滤条件
	 */
	private void addTreeBasedataLeafFilter(BeforeF7SelectEvent e, String baseEntityId, boolean isLeaf) {
		// Organization types are handled by addOrgFilter and administrative divisions are skipped.
		// For other entities, the isleaf condition is added only when the metadata has both parent
		// and isleaf fields and isleaf maps to a column (non-blank alias), so entities without a
		// tree get no leaf condition.
		if (isLeaf) {
			if (!"bos_org".equals(baseEntityId) && !"bos_adminorg".equals(baseEntityId)) {
				if (!"bd_admindivision".equals(baseEntityId)) {
					MainEntityType mainType = EntityMetadataCache.getDataEntityType(baseEntityId);
					Map<String, IDataEntityProperty> fields = mainType.getFields();
					IDataEntityProperty parent = fields.get("parent");
					IDataEntityProperty isleaf = fields.get("isleaf");
					if (parent != null && isleaf != null && StringUtils.isNotBlank(isleaf.getAlias())) {
						addFilter(e, new QFilter("isleaf", "=", "1"));
					}
				}
			}
		}
	}

	/**
	 * 添加状态过滤
	 * @param e
	 * @param baseEntityId
	 */
	private void addStatusFilter(BeforeF7SelectEvent e, String baseEntityId) {
		// Reads the entity's audit operation and its parameter map to learn which status field and
		// value mark audited data, then keeps only that value. If any piece is missing, no filter
		// is added: no operations, a blank audit key, no parameter map, a blank field key, or a
		// field without a column.
		Operations ops = EntityMetadataCache.getDataEntityOperations(baseEntityId);
		if (ops != null) {
			if (StringUtils.isNotBlank(ops.getAudit())) {
				Map<String, Object> opMeta = EntityMetadataCache.getDataEntityOperate(baseEntityId, ops.getAudit());
				if (opMeta != null) {
					if (opMeta.containsKey("parameter")) {
						Map<String, Object> opParam = (Map<String, Object>) opMeta.get("parameter");
						if (opParam != null) {
							Object statusProp = opParam.get("statusProp");
							Object value = opParam.get("value");
							if (statusProp != null && value != null) {
								String statusFieldKey = (String) statusProp;
								if (StringUtils.isNotBlank(statusFieldKey)) {
									MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
									BillStatusProp statusProperty = (BillStatusProp) dataEntityType.getProperty(statusFieldKey);
									if (statusProperty != null && StringUtils.isNotBlank(statusProperty.getAlias())) {
										String val = (String) value;
										QFilter filter = new QFilter(statusFieldKey, "=", val);
										addFilter(e, filter);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private void addAssgrpFilter(BeforeF7SelectEvent e, long orgId, long accountTableId, long accountId,
			long assgrpId, MainEntityType mainType) {
		// accountId may be zero while the other ids must be positive. When any id is out of range,
		// the dimension-control filter is skipped, and a null result from the utility adds nothing
		// either.
		if (orgId > 0 && accountTableId > 0 && accountId >= 0 && assgrpId > 0) {
			QFilter assgrpFilter = AssgrpFilterUtil.getAssgrpFilter(orgId, accountTableId, accountId, assgrpId,
					mainType);
			if (null != assgrpFilter) {
				addFilter(e, assgrpFilter);
			}
		}
	}

	private void addBankAccountFilter(BeforeF7SelectEvent e, String basedataId, Long accSysId, Long orgId) {
		// Passes -1 as the currency so that no currency condition is added, since that condition
		// applies only to ids above zero.
		this.addBankAccountFilter(e, basedataId, accSysId, orgId, -1L);
	}

	/**
	 * 添加银行账号过滤。账簿-》核算体系->自己、上级组织
	 * 
	 * @param e
	 * @param basedataId
	 * @param accSysId 账簿对应的核算体系id
	 * @param orgId    核算主体id(当前主体)
	 * @param currencyID 币别id，大于0时增加币别过滤
	 */
	private void addBankAccountFilter(BeforeF7SelectEvent e, String basedataId, Long accSysId, Long orgId,Long currencyID) {
		// 银行账号，这里只处理定义了FlexPlugin的基础资料
		if (basedataId.equals("bd_accountbanks") || basedataId.equals("am_accountbank")||basedataId.equals("cas_accountcash")) {
			// Only these three entities are handled, and only when a flex plugin row is registered
			// for the entity; otherwise nothing is added.
			DynamicObject obj = QueryServiceHelper.queryOne("gl_flexplugin", "plugin", new QFilter("entity", "=", basedataId).toArray());
			if (obj != null) {
				try {
					ListShowParameter list = (ListShowParameter) e.getFormShowParameter();

					// 清除基础资料自定义核心层过滤条件
					list.setCustomParam("isclearcorefilter", "true");

					List<QFilter> qFilters = list.getListFilterParameter().getQFilters();

					// 反射调用插件
					AbstractCustomFlexFilter plugin = (AbstractCustomFlexFilter) Class.forName(obj.getString("plugin")).newInstance();

					// 查询核算体系
					DynamicObject accSysDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_accountingsys", new QFilter("id", "=", accSysId).toArray());
					// The accounting system is loaded by id. Its business-org entry rows link
					// business orgs to the accounting org they report to.
					DynamicObjectCollection bizOrgEntry = accSysDyn.getDynamicObjectCollection("bizorgentry");

					// Candidate owner orgs start with the current org and gain each business org
					// whose accounting org is the current org. For example, current org 100 with
					// rows (bizorg 201 → 100) and (202 → 300) gives {100, 201}.
					Set<Long> bankOrgIds = new HashSet<Long>(10);
					bankOrgIds.add(orgId);

					// 找出核算体系下核算主体为当前组织的业务组织
					for (DynamicObject bizOrgRow : bizOrgEntry) {
						if (orgId != null && orgId.equals(bizOrgRow.getLong("bizacctorg.id"))) {
							bankOrgIds.add(bizOrgRow.getLong("bizorg.id"));
						}
					}

					FilterArgs args = new FilterArgs();
					args.setOrgId(orgId);

					// 查找当前组织的上级组织
					List<Long> unitOrgs = OrgUnitServiceHelper.getFromOrgs("10", orgId, "08");
					
					// 查找当前组织的下级组织
					List<Long> unitOrgs3 =OrgUnitServiceHelper.getAllToOrg("10", "08", orgId);
					// Superior and subordinate orgs fetched above are merged in, and the set drops
					// duplicates.
					bankOrgIds.addAll(unitOrgs);
					bankOrgIds.addAll(unitOrgs3);

					args.setBankOrgIds(bankOrgIds);

					FilterInfo info = plugin.getCustomFilter(args);

					// When the plugin asks to ignore system filters, every filter added earlier in
					// this event, such as status, leaf or org filters, is dropped before the
					// plugin's own filter is appended.
					if (info.isIgnoreSysFilter()) {
						qFilters.clear();
					}

					qFilters.add(info.getFilter());
					
					// The currency condition is added only for ids above zero, which lets the -1
					// overload skip it.
					if(currencyID > 0) {
						qFilters.add(new QFilter("currency.fbasedataid.id","in",currencyID));
					}
					

				} catch (Exception ex) {
					// Any failure, such as a plugin class that cannot be loaded or a missing
					// accounting system, is logged and keeps the filters added so far; the picker
					// still opens.
					this.log.error("getCustomFilter error." + GLUtil.printError(ex));
				}
			}
		}
	}

	private void addAssistdataFilter(BeforeF7SelectEvent e, String basedataId, long orgId, String assistNumber) {
		// Applies only to assistant data: keeps rows of the given group number created by an org
		// in the superior list of orgId.
		if ("bos_assistantdata_detail".equals(basedataId)) {
			addFilter(e, new QFilter("group.number", "=", assistNumber));
			List<Long> superiorIds = BDUtil.getAllSuperiorOrgIds(orgId, true);
			addFilter(e, new QFilter("createorg.id", "in", superiorIds));
		}
	}

	private void addBaseDataFilter(BeforeF7SelectEvent e, String basedataId, long orgId) {
		// A null control filter from the service means no condition is added.
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(basedataId, orgId);
		if (null != baseDataFilter) {
			addFilter(e, baseDataFilter);
		}
	}

	/**
	 * 获取科目辅助核算项目是否是明细
	 * 
	 * @param account
	 * @param basedataId
	 * @return
	 */
	private boolean getAccountAsstactitemIsDetail(DynamicObject account, String basedataId) {
		// Maps each check-item row of the account to its detail flag. It then loads the accounting
		// item type among those ids whose value source is basedataId and returns that type's flag.
		// A null account, no matching type or a missing flag gives false.
		boolean result = false;
		if (account != null) {
			DynamicObjectCollection assgrps = account.getDynamicObjectCollection("checkitementry");
			Map<Long, Boolean> assgrpId2isDetail = new HashMap<>(assgrps.size());
			for (DynamicObject assgrp : assgrps) {
				assgrpId2isDetail.put(assgrp.getLong("asstactitem_id"), assgrp.getBoolean("isdetail"));
			}
			QFilter idFilter = new QFilter("id", "in", assgrpId2isDetail.keySet());
			QFilter sourceFilter = new QFilter("valuesource.number", "=", basedataId);
			DynamicObject oneAssgrp = BusinessDataServiceHelper.loadSingleFromCache("bd_asstacttype",
					new QFilter[] { idFilter, sourceFilter });
			if (oneAssgrp != null) {
				Boolean isDetail = assgrpId2isDetail.get(oneAssgrp.getLong("id"));
				if (isDetail != null) {
					result = isDetail;
				}
			}
		}
		return result;
	}

	private void addFilterToFinalProcessAssgrp(BeforeF7SelectEvent e, IFormView view, IDataModel model, int row,
			String basedataId) {
		// 过滤，只显示有效核算项目。
		addStatusFilter(e, basedataId);

		// Everything beyond the status filter needs accountId in the form's custom parameters.
		// orgId and bookstypeId then enable the org filter and the book-based filters, and a
		// non-negative row with a fieldname_id value enables the assistant, dimension and control
		// filters.
		Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
		Object accountObj = customParams.get("accountId");
		if (accountObj != null) {
			Long accountId = Long.valueOf(accountObj.toString());
			DynamicObject accountDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",
					new QFilter("id", "=", accountId).toArray());
			boolean isDetail = getAccountAsstactitemIsDetail(accountDyn, basedataId);

			addTreeBasedataLeafFilter(e, basedataId, isDetail);
			Object orgObj = customParams.get("orgId");
			Object bookTypeObj = customParams.get("bookstypeId");
			if (orgObj != null && bookTypeObj != null) {

				Long orgId = Long.valueOf(orgObj.toString());
				addOrgFilter(e, orgId, basedataId, isDetail);
				Long bookTypeId = Long.valueOf(bookTypeObj.toString());

				// The book is found from org and book type; without a book, the bank, dimension
				// and control filters are skipped.
				AccountBookInfo bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
				if (bookInfo != null) {

					this.addBankAccountFilter(e, basedataId, Long.valueOf(bookInfo.getAccountingsysId()), orgId);

					Long accountTableId = bookInfo.getAccountTableId();
					// Row-dependent filters need a non-negative row index.
					if (row > -1) {
						Object assgrpObj = model.getValue("fieldname_id", row);
						if (assgrpObj != null) {
							Long assgrpId = Long.valueOf(assgrpObj.toString());

							// 过滤辅助资料，只显示当前核算主体及其上级创建的资料
							if ("bos_assistantdata_detail".equals(basedataId)) {
								DynamicObject assgrpDyn = BusinessDataServiceHelper.loadSingleFromCache(
										"bd_asstacttype", "assistanttype.number",
										new QFilter("id", "=", assgrpId).toArray());
								if (assgrpDyn != null) {
									addAssistdataFilter(e, basedataId, orgId,
											assgrpDyn.getString("assistanttype.number"));
								}
							}

							// 添加核算项目维度控制
							addAssgrpFilter(e, orgId, accountTableId, accountId, assgrpId,
									EntityMetadataCache.getDataEntityType(basedataId));
							// 添加基础资料管控过滤
							addBaseDataFilter(e, basedataId, orgId);
						}
					}
				}
			}
		}
	}

	private void addFilterToAssgrpDefValAssgrp(BeforeF7SelectEvent e, IFormView view, IDataModel model, int row,
			String basedataId) {
		// Org and account table come from the header, and account and item type come from the
		// entry row. Filters are then added in this order: dimension, status, bank account,
		// assistant data, org and leaf.
		if (row > -1) {
			DynamicObject rowEntity = model.getEntryRowEntity("entryentity", row);
			if (rowEntity != null) {
				// 主体
				long orgId = (long) model.getValue("org_id");
				// 账表
				long accountTableId = (long) model.getValue("accounttable_id");
				// 科目
				long accountId = rowEntity.getLong("account_id");
				// 辅助资料分录类型
				long assgrpId = rowEntity.getLong("assgrptype_id");

				DynamicObject accountDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_accountview",
						new QFilter("id", "=", accountId).toArray());
				boolean isLeaf = getAccountAsstactitemIsDetail(accountDyn, basedataId);
				MainEntityType mainType = EntityMetadataCache.getDataEntityType(basedataId);
				// 添加核算项目维度控制
				addAssgrpFilter(e, orgId, accountTableId, accountId, assgrpId, mainType);

				// 添加状态过滤
				addStatusFilter(e, basedataId);

				Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
				// 银行账号过滤
				if (customParams != null) {
					Long bookid = Long.valueOf(customParams.get("book").toString());
					AccountBookInfo book = new AccountBookInfo(bookid);
					Long accSysId = book.getAccountingsysId();
					// The entry row's currency id is passed, so bank accounts are also limited to
					// that currency when it is above zero.
					this.addBankAccountFilter(e, basedataId, accSysId, orgId,rowEntity.getLong(AssgrpDefaultValConstant.Entry_Currency.toIDString()));
				}

				// 过滤辅助资料，只显示当前核算主体及其上级创建的资料
				DynamicObject assgrpDyn = rowEntity.getDynamicObject("assgrptype");
				if (assgrpDyn != null) {
					addAssistdataFilter(e, basedataId, orgId, assgrpDyn.getString("assistanttype.number"));
				}

				// Org and leaf filters come after the bank-account step here, so a plugin that
				// clears system filters does not remove them.
				addOrgFilter(e, orgId, basedataId, isLeaf);
				addTreeBasedataLeafFilter(e, basedataId, isLeaf);
			}
		}
	}
}
