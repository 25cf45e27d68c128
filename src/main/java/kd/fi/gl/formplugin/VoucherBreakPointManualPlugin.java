/*
 * Lets a user renumber vouchers by hand. When the form opens, updateView reads the org, period,
 * book type and voucher ids passed by the opening page and fills the entryentity grid, one row per
 * voucher, grouped by the sort items of the org's voucher code rule. Saving checks each new number
 * against the rule and looks for repeats within the grid and among the period's other vouchers. It
 * then writes the new billno values, stores one break-point log per changed voucher and settles
 * the rule's serial numbers through deleteNos and recycleNos. A page-cache flag set by a
 * successful save makes beforeClosed report back to the parent page.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.closeperiod.breakpoint.BreakPointCommonUtil;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.util.GLBreakPointUtil;

/**
 * 凭证断号--手工维护
 */

public class VoucherBreakPointManualPlugin extends AbstractFormPlugin implements ClickListener {

	/**
	 * Runs updateView once the form's data exists, so the grid is filled from the opening
	 * parameters.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		updateView();
	}

	/**
	 * Also called at the end of a successful save, so the grid is rebuilt with the vouchers'
	 * current numbers and an empty new-number column.
	 */
	private void updateView() {
		IDataModel model = this.getModel();
		// Clearing first makes each call replace the rows rather than append to them.
		model.deleteEntryData("entryentity");
		FormShowParameter parame = this.getView().getFormShowParameter();
		Map<String, Object> map = parame.getCustomParams();
		// With no custom parameters the grid is left empty but still refreshed.
		if (map == null || map.size() == 0) {
			this.getView().updateView("entryentity");
			return;
		}
		String orgCol = String.valueOf(map.get("orgCol"));
		String periodCol = String.valueOf(map.get("periodCol"));
		if (StringUtils.isNotEmpty(orgCol)) {
			// orgCol and periodCol are parallel comma lists, and the i-th org is paired with the
			// i-th period. For example, orgCol "1,2" with periodCol "10,11" queries org 1 in
			// period 10 and org 2 in period 11, so periodCol needs at least as many entries as
			// orgCol.
			String[] orgs = orgCol.split(",");
			String[] periods = periodCol.split(",");
			for (int i = 0; i < orgs.length; i++) {
				Map<String, Object> m = new HashMap<>();
				m.put("orgId", orgs[i]);
				m.put("booktype", map.get("booktype"));
				m.put("period", periods[i]);

				//根据组织获取凭证编码规则
				DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
				// The unsaved voucher object with status B and this org exists only so the code
				// rule service can choose the rule that applies to the org.
				obj.set("billstatus", "B");
				obj.set("org", orgs[i]);
				CodeRuleInfo coderule = CodeRuleServiceHelper.getCodeRule("gl_voucher", obj, orgs[i]);
				// An org without a voucher code rule adds no rows.
				if (coderule == null) {
					continue;
				}
				//获取断号编码规则基础设置分录信息
				DynamicObjectCollection ruleEntry = GLBreakPointUtil.getCodeRuleEntry(coderule);
				//获取断号编码规则中所设置的所有字段排序项对应的凭证字段名
				List<HashMap<String, String>> codeRuleEntryAttributes =
						GLBreakPointUtil.getAttributeFromCodeRuleEntry(ruleEntry);

				// Starts empty, so when voucherids is absent or empty, no rows are added for this
				// org.
				DynamicObject[] voucherList = new DynamicObject[0];
				// The same id list is queried for every org, and m narrows each query to that org,
				// book type and period.
				JSONArray jarrayVoucherIds = (JSONArray) map.get("voucherids");
				if (jarrayVoucherIds != null) {
					Object[] voucherIds = jarrayVoucherIds.toArray();
					if (voucherIds != null && voucherIds.length != 0) {
						QFilter qf = new QFilter("id", "in", voucherIds);
						voucherList = GLBreakPointUtil.queryVoucher(m, codeRuleEntryAttributes, qf);
					}
				}
				if (voucherList.length != 0) {
					// 排序
					List<List<DynamicObject>> issortitemvouchers = GLBreakPointUtil.getIssortitemvouchers(
							codeRuleEntryAttributes, voucherList);
					model.beginInit();
					// Rows are created group by group in the order getIssortitemvouchers returns,
					// so vouchers that share sort-item values stay next to each other.
					for (List<DynamicObject> vos : issortitemvouchers) {
						for (int j = 0; j < vos.size(); j++) {
							DynamicObject vo = vos.get(j);
							int rowKey = model.createNewEntryRow("entryentity");
							model.setValue("org", vo.get("org"), rowKey);
							model.setValue("vouchertype", vo.get("vouchertype"), rowKey);
							model.setValue("voucherno", vo.get("billno"), rowKey);
							// An empty new number means the row keeps its current number when
							// saved.
							model.setValue("newvoucherno", "", rowKey);
							model.setValue("voucherid", vo.get("id"), rowKey);
							model.setValue("bizdate", vo.get("bizdate"), rowKey);
							model.setValue("bookeddate", vo.get("bookeddate"), rowKey);
						}
					}
					model.endInit();
				}
			}
		}
		this.getView().updateView("entryentity");
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("close_btn".equals(key)) {
		}
	}

	/**
	 * Closes the form only when the message box with callback id "close" is answered Yes.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("close".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			getView().close();
		}
	}


	/**
	 * Save runs only when every check passes; the first failing check shows a message and returns
	 * before any voucher is changed.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if ("save_btn".equals(key)) {
			IFormView view = this.getView();
			IDataModel model = view.getModel();
			// When skipcheck is true, repeats within the grid are allowed, and the period scan
			// stops at its first clash instead of reporting it.
			boolean skipcheck = (Boolean) model.getValue("skipcheck");
			DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
			if (entryentity.isEmpty()) {
				view.showMessage(ResManager.loadKDString("要调整的凭证号为空", "VoucherBreakPointManualPlugin_1",
						"fi-gl-formplugin", new Object[0]));
				return;
			}
			// Loads the voucher for each row once; later steps set billno on these objects and
			// read org, book type and period from them.
			Map<Long, DynamicObject> voMap = getVoMap(entryentity);
			List<Map<String, Object>> l = new ArrayList<>(entryentity.size());
			List<String> notMacthList = new ArrayList<>();
			//排序项作为key
			Map<String, List<String>> newnumListMap = new HashMap<>();
			Map<String, List<String>> onlynewnumListMap = new HashMap<>();
			Map<String, List<String>> repiteListMap = new HashMap<>();
			
			//根据组织获取凭证编码规则
			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
			obj.set("billstatus", "B");
			// The rule is taken from the first row's org only, and its template, sort items and
			// serial layout are then applied to every row.
			String orgid = entryentity.get(0).getDynamicObject("org").getString("id");
			obj.set("org", orgid);
			CodeRuleInfo coderule = CodeRuleServiceHelper.getCodeRule("gl_voucher", obj, orgid);
			//获取断号编码规则基础设置分录信息
			DynamicObjectCollection ruleEntry = GLBreakPointUtil.getCodeRuleEntry(coderule);
			//获取断号编码规则中所设置的所有字段排序项对应的凭证字段名
			List<HashMap<String, String>> codeRuleEntryAttributes =
					GLBreakPointUtil.getAttributeFromCodeRuleEntry(ruleEntry);
			// 获取单据中有值的字段和固定起始值
			List<Map<String, String>> issortitemFields = GLBreakPointUtil.getIssortitemFields(
					codeRuleEntryAttributes, false);
			// The false list builds the grouping key; the true list names the fields read from the
			// period query's rows so the same key can be rebuilt there.
			List<Map<String, String>> issortitemTrueFields = GLBreakPointUtil.getIssortitemFields(
					codeRuleEntryAttributes, true);
			List<Map<String, String>> voucherParts = GLBreakPointUtil.valueParts(codeRuleEntryAttributes);
			// 排序项：凭证  用于回收编码
			Map<String, DynamicObject> sortitemVoucherMap = new HashMap<>();
			Map<String, List<String>> sortitemOldNoMap = new HashMap<>();
			Map<String, List<String>> sortitemNewNoMap = new HashMap<>();
			// 排序项：intNo
						Map<String, Set<Integer>> sortitemOldIntNoMap = new HashMap<>();
						Map<String, Set<Integer>> sortitemNewIntNoMap = new HashMap<>();
			for (int i = 0; i < entryentity.size(); i++) {
				DynamicObject entry = entryentity.get(i);
				Map<String, Object> m = new HashMap<>();
				DynamicObject org = entry.getDynamicObject("org");
				DynamicObject vouchertype = entry.getDynamicObject("vouchertype");
				String voucherno = entry.getString("voucherno");
				String newvoucherno = entry.getString("newvoucherno");
				m.put("org", org);
				m.put("vouchertype", vouchertype);
				m.put("voucherno", voucherno);
				m.put("newvoucherno", newvoucherno);
				// A new number equal to the old one stops the save at that row.
				if (StringUtils.isNotEmpty(newvoucherno) && voucherno.equals(newvoucherno)) {
					view.showMessage(String.format(
							ResManager.loadKDString("要调整的编码：%s和原编码相同",
									"VoucherBreakPointManualPlugin_0", "fi-gl-formplugin", new Object[0]),
							newvoucherno));
					return;
				}
				if (StringUtils.isNotEmpty(newvoucherno) && newvoucherno.length() > 30) {
					view.showMessage(String.format(
							ResManager.loadKDString("要调整的编码：%s长度不能大于30字符",
									"VoucherBreakPointManualPlugin_5", "fi-gl-formplugin", new Object[0]),
							newvoucherno));
					return;
				}
				DynamicObject voucher = voMap.get(entry.getLong("voucherid"));
				m.put("voucher", voucher);
				//获取排序项属性值
				Map<String, Object> voucherInfo = GLBreakPointUtil.getVoucherInfo(voucher, voucherParts);

				//初始化编码模板对象
				Map<String, String> numbermap = GLBreakPointUtil.resetBreakNumber(coderule.getId(), "1",
						voucherInfo);
				String templateNumber = numbermap.get("resetNumber");
				//流水号的起始位置和长度
				int[] SerialNumber = new int[]{Integer.parseInt(numbermap.get("indexOfSerial")),
						Integer.parseInt(numbermap.get("lengthOfSerial"))};
				boolean isOldNumMatch = GLBreakPointUtil.isMatchCodeRule(voucherno, templateNumber,
						SerialNumber[0], SerialNumber[1]);
				//排序项
				StringBuilder issortitemkey = new StringBuilder();
				
				// Joins each sort item's string with "_split_"; items giving "A" and "B" produce
				// "A_split_B". Rows with the same key draw from the same serial sequence.
				for (Map<String, String> fieldmap : issortitemFields) {
					if (issortitemkey.length() != 0) {
						issortitemkey.append("_split_");
					}
					issortitemkey.append(GLBreakPointUtil.getOneSortItemString(fieldmap, voucherInfo));
				}
				String issortitemkeyStr = issortitemkey.toString();

				// newnumList holds the number each row will end up with in its group, new or kept,
				// so a repeat of either goes to repiteList. For example, row 1 keeping "X" and row
				// 2 asking for "X" is a repeat.
				List<String> newnumList = newnumListMap.computeIfAbsent(issortitemkeyStr, f -> new ArrayList<>());
				List<String> repiteList = repiteListMap.computeIfAbsent(issortitemkeyStr, f -> new ArrayList<>());
				if (StringUtils.isNotEmpty(newvoucherno)) {
					if (newnumList.contains(newvoucherno)) {
						repiteList.add(newvoucherno);
					} else {
						newnumList.add(newvoucherno);
					}
					//记录要调整的编码，用于和当期其他凭证校验重号
					List<String> onlynewnumList = onlynewnumListMap.computeIfAbsent(issortitemkeyStr,
							f -> new ArrayList<>());
					// Only requested new numbers go here; later they are checked against the
					// period's other vouchers. If no row adds one, the map stays empty and the
					// save stops.
					onlynewnumList.add(newvoucherno);
					boolean isNewNumMatch = GLBreakPointUtil.isMatchCodeRule(newvoucherno, templateNumber,
							SerialNumber[0], SerialNumber[1]);
					m.put("templateNumber", templateNumber);
					m.put("isMatch", new boolean[]{isNewNumMatch, isOldNumMatch});
					//记录新旧编码的流水号

					if (isNewNumMatch) {
						sortitemNewIntNoMap.computeIfAbsent(issortitemkeyStr, k -> new HashSet<>())
						.add(Integer.parseInt(newvoucherno.substring(SerialNumber[0], SerialNumber[0] +
								SerialNumber[1])));
					}
					if (isOldNumMatch) {
						sortitemOldIntNoMap.computeIfAbsent(issortitemkeyStr, k -> new HashSet<>())
						.add(Integer.parseInt(voucherno.substring(SerialNumber[0], SerialNumber[0] +
								SerialNumber[1])));
					}
					// A new number that breaks the rule is collected for the error message. A
					// matching one makes the group's first voucher its representative for
					// recycling.
					if (!isNewNumMatch) {
						notMacthList.add(newvoucherno);
					} else {
						sortitemVoucherMap.computeIfAbsent(issortitemkeyStr, f -> voucher);
						// Full numbers are kept only when both old and new fit the rule, so
						// recycling only considers old numbers that follow the rule.
						if (isOldNumMatch) {
							List<String> oldNoList = getNoList(sortitemOldNoMap, issortitemkeyStr, voucherno);
							sortitemOldNoMap.put(issortitemkeyStr, oldNoList);
							List<String> newNoList = getNoList(sortitemNewNoMap, issortitemkeyStr, newvoucherno);
							sortitemNewNoMap.put(issortitemkeyStr, newNoList);
						}
					}
				} else {
					if (newnumList.contains(voucherno)) {
						repiteList.add(voucherno);
					} else {
						newnumList.add(voucherno);
					}
				}
				l.add(m);
			}
			if (onlynewnumListMap.isEmpty()) {
				view.showMessage(ResManager.loadKDString("要调整的凭证号为空", "VoucherBreakPointManualPlugin_1",
						"fi-gl-formplugin", new Object[0]));
				return;
			}
			// Rule mismatches are reported before grid repeats, and grid repeats before period
			// repeats.
			if (!notMacthList.isEmpty()) {
				view.showMessage(ResManager.loadKDString("下列想要修改的凭证号不满足编码规则",
						"VoucherBreakPointManualPlugin_2", "fi-gl-formplugin", new Object[0]),
						notMacthList.toString(), MessageTypes.Default);
				return;
			}
			for (Map.Entry<String, List<String>> entry : repiteListMap.entrySet()) {
				List<String> values = entry.getValue();
				if (!values.isEmpty() && !skipcheck) {
					view.showMessage(ResManager.loadKDString("下列想要修改的凭证号与列表里的凭证号有重号",
							"VoucherBreakPointManualPlugin_3", "fi-gl-formplugin", new Object[0]),
							values.toString(), MessageTypes.Default);
					return;
				}
			}




			// Org, book type and period come from the first row's voucher. Each result row's key
			// is rebuilt the same way as above, so a number only clashes within its own sort-item
			// group.
			if (!onlynewnumListMap.isEmpty()) {//校验要调整的编码与当期其他凭证是否重号
				Map<String, Object> voumap = new HashMap<>();
				DynamicObject voucher = (DynamicObject) l.get(0).get("voucher");
				voumap.put("orgId", voucher.get(Voucher.id_("org")));
				voumap.put("booktype", voucher.get(Voucher.id_("booktype")));
				voumap.put("period", voucher.get(Voucher.id_("period")));
				// Leaving out the grid's own vouchers lets rows swap numbers, for example A to B
				// and B to A, without their current numbers counting as clashes.
				QFilter qids = new QFilter("id", "not in", voMap.keySet());
				try (DataSet dt = GLBreakPointUtil.queryVoucherDataset(voumap, codeRuleEntryAttributes,
								qids, 1, 1, 0)) {
					Map<String, Object> voucherInfo = null;
					List<String> onlynewnumList = null;
					while (dt.hasNext()) {
						Row row = dt.next();
						voucherInfo = new HashMap<>(issortitemTrueFields.size());
						for (Map<String, String> fieldmap : issortitemTrueFields) {
							String field = fieldmap.get("valueatribute");
							voucherInfo.put(field, row.get(field));
						}
						StringBuilder issortitemkey = new StringBuilder();
						for (Map<String, String> fieldmap : issortitemFields) {
							if (issortitemkey.length() != 0) {
								issortitemkey.append("_split_");
							}
							issortitemkey.append(GLBreakPointUtil.getOneSortItemString(fieldmap, voucherInfo));
						}
						String issortitemkeyStr = issortitemkey.toString();
						onlynewnumList = onlynewnumListMap.get(issortitemkeyStr);
						String dbnumber = row.getString("billno");
						if (onlynewnumList != null && onlynewnumList.contains(dbnumber)) {
							// With skipcheck set, the scan stops at the first clash and saving
							// continues.
							if (skipcheck) {
								break;
							}
							view.showMessage(ResManager.loadKDString("下列凭证号在当期存在重号",
									"VoucherBreakPointManualPlugin_4", "fi-gl-formplugin", new Object[0]),
									dbnumber, MessageTypes.Default);
							return;
						}
					}
				}
			}

			// The new billno is set on the voMap objects, which sortitemVoucherMap also refers to
			// when numbers are recycled.
			for (Map<String, Object> m : l) {
				if (m.get("newvoucherno") != null && !"".equals((String) m.get("newvoucherno"))) {
					((DynamicObject) m.get("voucher")).set("billno", m.get("newvoucherno"));
				}
			}
			// 生成断号日志
			List<DynamicObject> vobkList = buildVoucherBreakPointData(entryentity);
			// 凭证编号变动，同步更新相关数据
			List<Object[]> paramList = new ArrayList<>(vobkList.size());
			// Each log row gives a [new number, voucher id] pair, so only vouchers whose number
			// changed are passed to saveVouchers.
			for (DynamicObject vobk : vobkList) {
				Object[] params = new Object[2];
				params[0] = vobk.getString("newvoucherno");
				params[1] = vobk.getLong("voucherid");
				paramList.add(params);
			}
			// Serials are consumed and old numbers recycled only after the vouchers and logs have
			// been handed to saveVouchers.
			GLBreakPointUtil.saveVouchers(paramList, vobkList.toArray(new DynamicObject[0]),
					"gl_manualbreakpoint");
			//占用释放编码
			deleteNos(sortitemOldIntNoMap, sortitemNewIntNoMap, coderule);
			recycleNos(sortitemVoucherMap, sortitemOldNoMap, sortitemNewNoMap);
			// 把参数返回到凭证，后面使用
			this.getPageCache().put("manualflag", "true");
			// 重新构造分录
			updateView();
			// The grid is rebuilt before the success notice, so it already shows the saved
			// numbers.
			view.showSuccessNotification(
					ResManager.loadKDString("保存成功。", "VoucherBreakPointManualPlugin_6", "fi-gl-formplugin", new Object[0]));
		}
	}

	/**
	 * 生成断号日志
	 */
	private List<DynamicObject> buildVoucherBreakPointData(DynamicObjectCollection entryentity) {

		// Creates one log per row that has a new number, and all logs share one adjust time.
		// curvoucherno and newvoucherno both receive the new number, while BreakPointCommonUtil
		// fills the remaining fields from the voucher that getVoMap loads again.
		List<DynamicObject> voucherBreakPointList = new ArrayList<>(entryentity.size());
		MainEntityType voucherBreakPointType = EntityMetadataCache.getDataEntityType("gl_voucherbreakpoint");
		Date curtime = new Date();
		//获取凭证
		Map<Long, DynamicObject> voMap = getVoMap(entryentity);
		for (DynamicObject entry : entryentity) {
			long voucherid = entry.getLong("voucherid");
			String newvoucherno = entry.getString("newvoucherno");
			if (StringUtils.isNotEmpty(newvoucherno)) {
				DynamicObject voucher = voMap.get(voucherid);
				DynamicObject voucherBreakPoint = BreakPointCommonUtil.buildVoucherBreakPoint(voucher,
						voucherBreakPointType);
				voucherBreakPoint.set("adjuster", RequestContext.get().getCurrUserId());
				voucherBreakPoint.set("adjustdate", curtime);
				voucherBreakPoint.set("curvoucherno", newvoucherno);
				// 修改后的凭证号
				voucherBreakPoint.set("newvoucherno", newvoucherno);
				voucherBreakPointList.add(voucherBreakPoint);
			}
		}	
		return voucherBreakPointList;
	}

	/**
	 * 把参数返回到父页面
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// The parent page hears "manualflag" only if at least one save succeeded while this form
		// was open.
		if (StringUtils.isNotEmpty(this.getPageCache().get("manualflag"))) {
			this.getView().returnDataToParent("manualflag");
		}
	}

	/**
	 * Gathers the voucherid of every row and looks all of them up in one call.
	 */
	private Map<Long, DynamicObject> getVoMap(DynamicObjectCollection entryentity) {
		List<Long> voids = new ArrayList<>();
		for (DynamicObject en : entryentity) {
			voids.add(en.getLong("voucherid"));
		}
		Map<Long, DynamicObject> voucherMap = BreakPointCommonUtil.getVoucherMap(voids);
		return voucherMap;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both buttons are routed to click; beforeClick also sees them.
		this.addClickListeners("save_btn");
		this.addClickListeners("close_btn");
	}

	/**
	 * Returns the group's stored list, or a new one, with no added only if missing. Adding "X"
	 * twice leaves one "X". The caller puts the list back, which is how a new list gets stored.
	 */
	private List<String> getNoList(Map<String, List<String>> map, String issortitemkeyStr, String no){
		List<String> oldNoList = map.get(issortitemkeyStr);
		if (oldNoList == null) {
			oldNoList = new ArrayList<>();
		}
		if (!oldNoList.contains(no)) {
			oldNoList.add(no);
		}
		return oldNoList;
	}

	/**
	 * 占用新编码中原先未被旧编码占用的流水号
	 * @param sortitemOldIntNoMap 旧intNo map
	 * @param sortitemNewIntNoMap 新intNo map
	 * @param coderule 凭证编码规则
	 */
	private void deleteNos(Map<String, Set<Integer>> sortitemOldIntNoMap,
						   Map<String, Set<Integer>> sortitemNewIntNoMap, CodeRuleInfo coderule) {
		// For each group that used new serials, counts the serials the old numbers did not already
		// hold, and passes the group key to consumeIntermitNumber.
		for (Map.Entry<String, Set<Integer>> mapEntry :  sortitemNewIntNoMap.entrySet()) {
			String key = mapEntry.getKey();
			Set<Integer> newintnos = mapEntry.getValue();
			Set<Integer> oldintnos = sortitemOldIntNoMap.get(key);
			Set<Integer> deletInnos = new HashSet<>(newintnos.size());
			for (Integer intno : newintnos) {
				if (oldintnos == null || !oldintnos.contains(intno)) {
					deletInnos.add(intno);
				}
			}
			if (!deletInnos.isEmpty()) {
				// Only the count of serials is consumed, not the serials themselves. For example,
				// old serials {3, 5} and new serials {5, 7} consume 1, for 7. A group in which no
				// old number matched the rule consumes all of its new serials.
				CodeRuleServiceHelper.consumeIntermitNumber(coderule, key, deletInnos.size());
			}
		}
	}

	/**
	 * 回收原先占用的编码：旧编码中未被新编码使用的部分
	 * @param sortitemVoucherMap 排序项凭证
	 * @param sortitemOldNoMap 排序项旧单据号
	 * @param sortitemNewNoMap 排序项新单据号
	 */
	private void recycleNos(Map<String, DynamicObject> sortitemVoucherMap,
							Map<String, List<String>> sortitemOldNoMap,
							Map<String, List<String>> sortitemNewNoMap) {

		// For each group, old numbers that are not reused as new numbers go back to the rule. Old
		// [X1, X2] and new [X2, X3] recycle only X1.
		for (Map.Entry<String, DynamicObject> entry : sortitemVoucherMap.entrySet()) {
			String issortitemkeyStr = entry.getKey();
			DynamicObject voucher = entry.getValue();
			List<String> oldNoList = sortitemOldNoMap.get(issortitemkeyStr);
			List<String> newNoList = sortitemNewNoMap.get(issortitemkeyStr);
			// Old and new numbers are recorded together, so a group in sortitemVoucherMap without
			// old numbers has neither list and is skipped.
			if (oldNoList != null && newNoList != null) {
				oldNoList.removeAll(newNoList);
				for (String no : oldNoList) {
					// Status B matches the object used to look up the rule, and org_id gives the
					// org the number is returned to.
					voucher.set("billstatus", "B");
					CodeRuleServiceHelper.recycleNumber("gl_voucher", voucher,
							String.valueOf(voucher.get("org_id")), no);
				}
			}
		}
	}
}
