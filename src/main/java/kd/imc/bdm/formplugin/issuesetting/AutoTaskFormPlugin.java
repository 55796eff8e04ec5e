/*
 * Edits an automatic task record. It assigns a generated number and defaults the org fields to the
 * current org. It keeps three drop-downs consistent: datatype sets the type options and the
 * timeperiod caption, and type sets the timeperiod options and which fields are required. The
 * chooseep toolbar item opens an enterprise list with the ids of entry rows whose tax number
 * exists in bdm_enterprise_baseinfo. Rows not found there are stashed in the page cache.
 * closedCallBack then rebuilds the items entry with the stashed rows first and the selected
 * enterprises after them.
 */
package kd.imc.bdm.formplugin.issuesetting;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.bdm.common.util.ViewUtil;

public class AutoTaskFormPlugin extends AbstractFormPlugin {
	/**
	 * Registered both as a toolbar item and as a click control; only itemClick has a branch for
	 * it.
	 */
	private static final String BUTTON_CHOOSEEP = "chooseep";
	// 已手动选企业信息
	private static final String add_ep_info = "userAddEps";

	@Override
	public void afterCreateNewData(EventObject e) {
		String number = (String) this.getModel().getValue("number");
		if (StringUtils.isBlank(number)) {
			// Number is "imcTask", a 14-digit timestamp, "_" and a 5-character random string.
			number = "imcTask" + DateUtils.format(new Date(), "yyyyMMddHHmmss") + "_"
					+ RandomString.nextString(5, true, false);
			this.getModel().setValue("number", number);
		}
		DynamicObject org = (DynamicObject) this.getModel().getValue("createorg");
		// Only a record with no createorg gets the defaults, so an existing record keeps its orgs.
		if (null == org) {
			this.getModel().setValue("createorg", RequestContext.get().getOrgId());
			// srccreateorg is set only when the entity has that field, so forms without it do not
			// fail here.
			if (DynamicObjectUtil.checkDynamicObjectHasField(this.getModel().getDataEntity(), "srccreateorg")) {
				this.getModel().setValue("srccreateorg", RequestContext.get().getOrgId());
			}
			this.getModel().setValue("org", RequestContext.get().getOrgId());
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String number = (String) this.getModel().getValue("number");
		// Repeats the number generation for loaded records that still lack one.
		if (StringUtils.isBlank(number)) {
			number = "imcTask" + DateUtils.format(new Date(), "yyyyMMddHHmmss") + "_"
					+ RandomString.nextString(5, true, false);
			this.getModel().setValue("number", number);
		}

		String dataType = (String) this.getModel().getValue("datatype");
		// Runs before the timeperiod rebuild because it may reset type to a default, and the
		// timeperiod options below are built from the resulting type.
		if (StringUtils.isNotBlank(dataType)) {
			setTypeDropDownMapByDataType(dataType);
		}

		String type = (String) this.getModel().getValue("type");
		if (StringUtils.isNotBlank(type)) {
			LinkedHashMap<String, String> map = getDropDownMap(type);
			ViewUtil.setDropDownViewData(this, "timeperiod", map);
		}

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("advcontoolbarap");
		this.addClickListeners(BUTTON_CHOOSEEP);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case BUTTON_CHOOSEEP:
			Boolean allConfirm = (Boolean) this.getModel().getValue("allconfirm");
			// With allconfirm on, per-enterprise selection is refused and the list is not opened.
			if (null != allConfirm && allConfirm) {
				this.getView().showTipNotification(ResManager.loadKDString("当前已开启发票云已配置的税号自动确认，无需重复配置。",
						"AutoTaskFormPlugin_0", "imc-bdm-formplugin"), 5000);
				return;
			}
			DynamicObjectCollection items = this.getModel().getEntryEntity("items");
			LinkedHashMap<String, String> taxNoMap = new LinkedHashMap<>();
			// 当前已选企业
			for (DynamicObject item : items) {
				// A duplicated tax number keeps the last row's name; blank tax numbers are kept
				// here but excluded from the lookup below.
				taxNoMap.put(item.getString("confirmtaxno"), item.getString("confirmname"));
			}
			// 获取税号
			Set<String> taxNos = items.stream().map(o -> o.getString("confirmtaxno"))
					.filter(o -> StringUtils.isNotBlank(o)).collect(Collectors.toSet());
			DynamicObject[] eps = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "id,number",
					new QFilter("number", "in", taxNos).toArray());
			Set<String> dbTaxNo = Arrays.stream(eps).map(o -> o.getString("number")).collect(Collectors.toSet());
			// 已在数据库存在的，删掉
			for(String s:dbTaxNo){
				taxNoMap.remove(s);
			}
			Object[] epPkArray = Arrays.stream(eps).map(o -> o.getLong("id")).toArray();
			// Cleared first so a stash from an earlier opening cannot leak into this selection
			// when every row is found.
			getPageCache().remove(add_ep_info);
			if(taxNoMap.size()>0){
				getPageCache().put(add_ep_info, JSONObject.toJSONString(taxNoMap));
			}
			ViewUtil.openListPage(this, null, "bdm_allocated_enterprise", "showallocatedenterprise", true, true,
					epPkArray, null, null);
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Null return data, as from a cancelled list, leaves the entry untouched.
		if (null != closedCallBackEvent.getReturnData()) {
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			Object[] pks = selectedRows.getPrimaryKeyValues();
			DynamicObject[] eps = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "number,name",
					new QFilter("id", "in", pks).toArray());
			// The entry is emptied and rebuilt, so a database-backed row that was not reselected
			// is dropped.
			this.getModel().deleteEntryData("items");
			// 读缓存中已手动选择的企业
			String epStr = getPageCache().get(add_ep_info);
			int addNum = 0;
			if (StringUtils.isNotBlank(epStr)) {
				// Parsing into a LinkedHashMap keeps the original row order of the stashed tax
				// numbers.
				LinkedHashMap<String, String> map = JSONObject.parseObject(epStr, LinkedHashMap.class);
				addNum = map.size();
				// Because the entry was just cleared, the new rows occupy indices 0 to addNum-1.
				this.getModel().batchCreateNewEntryRow("items",map.size());
				int i = 0;
				for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
					this.getModel().setValue("confirmtaxno", key, i);
					this.getModel().setValue("confirmname", value, i);
					i++;
				}
			}
			this.getModel().batchCreateNewEntryRow("items",eps.length);
			for (int i = 0; i < eps.length; i++) {
				DynamicObject ep = eps[i];
				// Selected enterprises follow the stashed rows. Example: 2 stashed and 3 selected
				// fill rows 0–1 from the cache and rows 2–4 from eps.
				this.getModel().setValue("confirmname", ep.getString("name"), i + addNum);
				this.getModel().setValue("confirmtaxno", ep.getString("number"), i + addNum);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Only the first change in the set is used.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (key) {
		case "type":
			LinkedHashMap<String, String> map = getDropDownMap(newValue);
			ViewUtil.setDropDownViewData(this, "timeperiod", map);
			// Cleared because the same code can mean a different period under the new type. For
			// example, "0" is "last month" for types 3 and 4 but "last one month" otherwise.
			this.getModel().setValue("timeperiod", null);
			MulComboEdit querytime = this.getControl("querytime");
			MulComboEdit invoicetype = this.getControl("invoicetype");
			// Only type "4" (update invoice usage status) makes querytime and invoicetype
			// required.
			if ("4".equals(newValue)) {
				invoicetype.setMustInput(true);
				querytime.setMustInput(true);
			} else {
				invoicetype.setMustInput(false);
				querytime.setMustInput(false);
			}
			break;
		case "datatype":
			setTypeDropDownMapByDataType(newValue);
			break;
		}
	}

	/**
	 * Returns label-to-code options for timeperiod. Codes are reused with different meanings per
	 * type: "7" is the last 24 hours for type "2" but the last day for type "5". Types "0", "1",
	 * null and unknown values fall to the last branch.
	 */
	private LinkedHashMap<String, String> getDropDownMap(Object newValue) {
		LinkedHashMap<String, String> map = new LinkedHashMap<>();
		if ("2".equals(newValue)) {
			// 红字确认单自动确认
			map.put(ResManager.loadKDString("最近24小时", "AutoTaskFormPlugin_1", "imc-bdm-formplugin"), "7");
			map.put(ResManager.loadKDString("最近48小时", "AutoTaskFormPlugin_2", "imc-bdm-formplugin"), "8");
			map.put(ResManager.loadKDString("最近72小时", "AutoTaskFormPlugin_3", "imc-bdm-formplugin"), "9");
		} else if ("3".equals(newValue)) {
			// 自动下载发票
			map.put(ResManager.loadKDString("上月", "AutoTaskFormPlugin_17", "imc-bdm-formplugin"), "0");
		} else if ("5".equals(newValue)) {
			// 自动下载红字确认单
			map.put(ResManager.loadKDString("最近一天", "AutoTaskFormPlugin_29", "imc-bdm-formplugin"), "7");
			map.put(ResManager.loadKDString("最近三天", "AutoTaskFormPlugin_16", "imc-bdm-formplugin"), "9");
			map.put(ResManager.loadKDString("最近七天", "AutoTaskFormPlugin_28", "imc-bdm-formplugin"), "10");
		} else if ("4".equals(newValue)) {
			// 自动更新发票用途状态
			map.put(ResManager.loadKDString("当月", "AutoTaskFormPlugin_31", "imc-bdm-formplugin"), "1");
			map.put(ResManager.loadKDString("上月", "AutoTaskFormPlugin_17", "imc-bdm-formplugin"), "0");
			map.put(ResManager.loadKDString("最近两个月", "AutoTaskFormPlugin_30", "imc-bdm-formplugin"), "2");
			map.put(ResManager.loadKDString("最近三个月", "AutoTaskFormPlugin_5", "imc-bdm-formplugin"), "3");
			map.put(ResManager.loadKDString("最近半年", "AutoTaskFormPlugin_6", "imc-bdm-formplugin"), "4");
		} else {
			// 其他任务类型
			map.put(ResManager.loadKDString("最近一个月", "AutoTaskFormPlugin_4", "imc-bdm-formplugin"), "0");
			map.put(ResManager.loadKDString("最近三个月", "AutoTaskFormPlugin_5", "imc-bdm-formplugin"), "1");
			map.put(ResManager.loadKDString("最近半年", "AutoTaskFormPlugin_6", "imc-bdm-formplugin"), "2");
			map.put(ResManager.loadKDString("最近三天", "AutoTaskFormPlugin_16", "imc-bdm-formplugin"), "3");
		}
		return map;
	}


	/**
	 * Rebuilds the type options for the given datatype and writes type back. It also captions
	 * timeperiod as invoice date for datatype "2" and as entry date otherwise.
	 */
	private void setTypeDropDownMapByDataType(Object newValue){
		Map<String, String> map = new LinkedHashMap<>();
		// Keeps the current type if it is one of the new options. Otherwise it defaults to "3" for
		// datatype "2" and "0" for any other datatype.
		String defaultValue = (String) this.getModel().getValue("type");
		String timePeriodTitle;
		if ("2".equals(newValue)) {
			map.put(ResManager.loadKDString("自动下载发票", "AutoTaskFormPlugin_7", "imc-bdm-formplugin"), "3");
			map.put(ResManager.loadKDString("自动更新发票用途状态", "AutoTaskFormPlugin_8", "imc-bdm-formplugin"), "4");
			if (!map.containsValue(defaultValue)) {
				defaultValue = "3";
			}
			timePeriodTitle = ResManager.loadKDString("开票日期", "AutoTaskFormPlugin_12", "imc-bdm-formplugin");
		} else {
			map.put(ResManager.loadKDString("红字确认单自动红冲", "AutoTaskFormPlugin_9", "imc-bdm-formplugin"), "0");
			map.put(ResManager.loadKDString("红字确认单状态自动更新", "AutoTaskFormPlugin_10", "imc-bdm-formplugin"), "1");
			map.put(ResManager.loadKDString("红字确认单自动确认", "AutoTaskFormPlugin_11", "imc-bdm-formplugin"), "2");
			map.put(ResManager.loadKDString("自动下载红字确认单", "AutoTaskFormPlugin_27", "imc-bdm-formplugin"), "5");
			if (!map.containsValue(defaultValue)) {
				defaultValue = "0";
			}
			timePeriodTitle = ResManager.loadKDString("录入日期", "AutoTaskFormPlugin_13", "imc-bdm-formplugin");
		}
		ViewUtil.setDropDownViewData(this, "type", map);
		// Written even when unchanged, so a type not among the new options is replaced by the
		// default.
		this.getModel().setValue("type", defaultValue);
		ComboEdit timePeriodControl = this.getView().getControl("timeperiod");
		timePeriodControl.setCaption(new LocaleString(timePeriodTitle));
	}
}
