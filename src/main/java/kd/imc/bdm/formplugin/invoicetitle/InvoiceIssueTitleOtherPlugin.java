/*
 * Dialog for editing one "other" buyer setting item together with its filter conditions.
 * beforeBindData builds the filter grid fields. afterCreateNewData copies the TitleOtherItem
 * passed as "otherItem" into the model and stores its filter string through SchemeHelper.setLocal,
 * and afterBindData later reads that back into the grid, so the two steps depend on this order. On
 * btnok the input is validated, and on success a new TitleOtherItem is returned to the parent.
 */
package kd.imc.bdm.formplugin.invoicetitle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.model.TitleOtherItem;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.RegexUtil;

/**
 * 购方基础设置-其他表单
 */
public class InvoiceIssueTitleOtherPlugin extends AbstractFormPlugin {

	@Override
	public void beforeBindData(EventObject e) {

		FilterGrid filterGrid = getView().getControl("filtergridap");

		List<String> buyerFieldStr = SchemeHelper.getBuyerFieldKeys();
		// Three fields beyond the buyer keys are also offered in the filter grid.
		buyerFieldStr.add("invoicetype");
		buyerFieldStr.add("orgid.name");
		buyerFieldStr.add("customnameid.name");

		SchemeHelper.addFields(buyerFieldStr);
		// Grid fields are resolved against the sim_original_bill entity.
		SchemeHelper.initializeFilterGrid(filterGrid, buyerFieldStr, "sim_original_bill");

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// With no custom params the model keeps its defaults and no filter string is stored.
		if (customParams == null || customParams.isEmpty()) {
			return;
		}
		// The otherItem param must be a JSONObject. It is mapped onto TitleOtherItem by property
		// name.
		TitleOtherItem otherItem = JSON.toJavaObject((JSONObject) customParams.get("otherItem"), TitleOtherItem.class);
		IDataModel model = this.getModel();
		model.setValue("otherid", otherItem.getId());
		model.setValue("itemopeningbank", otherItem.getOpeningBank());
		model.setValue("itemaddr", otherItem.getAddr());
		model.setValue("itemcontacts", otherItem.getContacts());
		model.setValue("itemmobilephone", otherItem.getMobilePhone());
		model.setValue("itememail", otherItem.getEmail());
		model.setValue("itemredemail", otherItem.getRedEmail());
		model.setValue("isdefault", otherItem.getIsDefault());
		model.setValue("priority", otherItem.getPriority());

		String filterTag = otherItem.getFilter();

		// 设置标签参数
		if (StringUtils.isNotBlank(filterTag)) {
			// Kept for afterBindData, which runs later and reads it back through getFilterByLocal.
			SchemeHelper.setLocal(filterTag);
		}

	}

	@Override
	public void afterBindData(EventObject e) {
		FilterGrid filterGrid = getView().getControl("filtergridap");

		// 设置筛选条件
		FilterCondition filterCondition = SchemeHelper.getFilterByLocal();

		// A null condition leaves the grid empty.
		if (filterCondition != null) {
			filterGrid.SetValue(filterCondition);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("btnok");
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();

		if (control.getKey().equals("btnok")) {

			Object openingBank = getModel().getValue("itemopeningbank");
			// Length is measured in characters here, not GBK length as in the email checks below.
			// For example, 151 characters shows a tip and returns nothing.
			if (StringUtils.isNotBlank(openingBank) && openingBank.toString().length() > 150) {
				String errorMsg = String.format(
						ResManager.loadKDString("银行账号的长度超过了:%s个字符", "InvoiceSettingEditPlugin_6", "imc-bdm-formplugin", new Object[0]),
						150);
				this.getView().showTipNotification(errorMsg);
				return;
			}
			Object addr = getModel().getValue("itemaddr");
			if (StringUtils.isNotBlank(addr) && addr.toString().length() > 120) {
				String errorMsg = String.format(
						ResManager.loadKDString("地址电话的长度超过了:%s个字符", "InvoiceSettingEditPlugin_5", "imc-bdm-formplugin", new Object[0]),
						120);
				this.getView().showTipNotification(errorMsg);
				return;
			}

			// 联系手机
			String mobilePhone = getModel().getValue("itemmobilephone").toString();
			String email = getModel().getValue("itememail").toString();
			String redConfirmBillEmail = getModel().getValue("itemredemail").toString();
			String[] mobilePhones = mobilePhone.split(";");
			// For example, "a;b;c;d" splits into 4 parts and is rejected. split drops trailing
			// empty strings, so "a;b;c;" counts as 3.
			if (mobilePhones.length > 3) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请按要求填写\"联系手机\"。最多可填写3个手机号。"
								, "InvoiceIssueTitleOtherPlugin_2", "imc-bdm-formplugin", new Object[0]),2000);
				return;
			}
			for (String phone: mobilePhones) {
			    // The blank test is on the whole field. An empty field therefore passes, while
			    // every part of a non-empty field, including an empty part between two semicolons,
			    // goes through isMobile.
			    if (StringUtils.isNotBlank(mobilePhone) && !RegexUtil.isMobile(phone)) {
			        this.getView().showTipNotification(
			            ResManager.loadKDString("请按要求填写\"联系手机\"。联系手机输入不正确。"
			                , "InvoiceIssueTitleOtherPlugin_3", "imc-bdm-formplugin", new Object[0]),2000);
			        return;
			    }
			}

			String[] receivers = email.split(";");
			String[] redEmail = redConfirmBillEmail.split(";");
			// The total is measured with GBKUtils.getGBKLength, and at most 10 addresses are
			// allowed.
			if (GBKUtils.getGBKLength(email) > 300 || receivers.length > 10) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请按要求填写\"发票邮箱\"。最多可填写10个邮箱，且总长度不能超过300。"
								, "InvoiceIssueTitleOtherPlugin_4", "imc-bdm-formplugin", new Object[0]),2000);
				return;
			}

			if (GBKUtils.getGBKLength(redConfirmBillEmail) > 300 || redEmail.length > 10) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请按要求填写\"红字确认单提醒邮箱\"。最多可填写10个邮箱，且总长度不能超过300。"
								, "InvoiceIssueTitleOtherPlugin_6", "imc-bdm-formplugin", new Object[0]),2000);
				return;
			}

			// Here blank parts are skipped one by one, unlike in the phone loop.
			for (String oneEmail : receivers) {
				if (StringUtils.isNotBlank(oneEmail) && !RegexUtil.isEmail(oneEmail)) {
					this.getView().showTipNotification(ResManager.loadKDString("请按要求填写\"发票邮箱\"。发票邮箱输入不正确。"
							, "InvoiceIssueTitleOtherPlugin_5", "imc-bdm-formplugin", new Object[0]),2000);
					return;
				}
			}

			for (String oneEmail : redEmail) {
				if (StringUtils.isNotBlank(oneEmail) && !RegexUtil.isEmail(oneEmail)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请按要求填写\"红字确认单提醒邮箱\"。红字确认单提醒邮箱输入不正确。",
									"InvoiceIssueTitleOtherPlugin_7", "imc-bdm-formplugin", new Object[0]),2000);
					return;

				}
			}
			Object otherId = getModel().getValue("otherid");
			FilterGrid filterGrid = getView().getControl("filtergridap");
			// Argument order must match the constructor. priority is converted through its string
			// form, so it must read as an integer such as 3. The id is kept when editing and a new
			// Uuid16 is generated for a new item.
			TitleOtherItem otherItem = new TitleOtherItem(openingBank, addr, getModel().getValue("itemcontacts"), // 联系人
					mobilePhone, email, redConfirmBillEmail, (Boolean) getModel().getValue("isdefault"),
					Integer.parseInt(getModel().getValue("priority").toString()), // 优先级
					SchemeHelper.getFilterStr(filterGrid), StringUtils.isNotBlank(otherId)?otherId:Uuid16.create().toString() // 标签参数
			);
			String operate = (String)getView().getFormShowParameter().getCustomParam("operate");
			// operate defaults to "new" when the opener passes none. row is handed back unchanged,
			// so the parent can locate the edited line.
			otherItem.setOperate(StringUtils.isNotBlank(operate)?operate:"new");
			otherItem.setSelectRow((Integer)getView().getFormShowParameter().getCustomParam("row"));

			// The parent receives the TitleOtherItem object itself, and only after all checks have
			// passed.
			this.getView().returnDataToParent(otherItem);
			this.getView().close();

		}
	}
}
