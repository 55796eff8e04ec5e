/*
 * Drives a dialog where the user picks an organization for QR code creation; on confirm it marks a
 * record as having a QR code and opens the creation dialog. When the custom params carry
 * "tableName", the form is prefilled from a bdm_static_qrcode_setting record and the org fields
 * are locked. Otherwise the user picks an org through the orgnumber F7. beforeF7Select limits that
 * list to orgs bound to an enterprise and not yet marked, and afterF7Select copies the chosen
 * org's id, name and enterprise into the form. click builds the parameter map, saves the status,
 * and opens bdm_createqrcode; closedCallBack forwards that action to the parent and closes.
 */
package kd.imc.bdm.formplugin.issuesetting;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;

@SuppressWarnings("serial")
public class AddQrcodePlugin extends AbstractFormPlugin implements AfterF7SelectListener,BeforeF7SelectListener {

	/**
	 * Status written to qrcodestatus on confirm; beforeF7Select compares against the same value to
	 * hide orgs that are already marked.
	 */
	private static final String QRCODESTATUS_TRUE = "1";

	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnok");
		BasedataEdit basedataEdit = this.getView().getControl("orgnumber");
		basedataEdit.addAfterF7SelectListener(this);
		basedataEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Only the edit-from-setting path passes "tableName"; a plain new form is left empty for
		// the F7 selection.
		if (customParams != null && customParams.containsKey("tableName")) {
			initAddQrCodeViewMethod(customParams);
		}
	}


	private void initAddQrCodeViewMethod(Map<String, Object> customParams) {

		// The cast requires pkId to have been passed as a Long; a null pkId makes the blank check
		// below skip the whole prefill.
		Long pkId = (Long) customParams.get("pkId");
		String tableName = "bdm_static_qrcode_setting";
		if (StringUtils.isNotBlank(pkId)) {
			DynamicObject staticQrCodeObject = BusinessDataServiceHelper.loadSingle(pkId, tableName);
			if (staticQrCodeObject != null) {
				// 组织
				DynamicObject orgObject = staticQrCodeObject.getDynamicObject("org");
				this.getModel().setValue("orgnumber", orgObject);
				// The org is locked even when the setting has no org, leaving orgid empty so the
				// confirm check in click stops the user.
				this.getView().setEnable(Boolean.FALSE, "orgnumber");
				if (orgObject != null) {
					this.getModel().setValue("orgname", orgObject.getString("name"));
					this.getView().setEnable(Boolean.FALSE, "orgname");
					// Filling orgid here lets click's orgid check pass without any F7 selection.
					this.getModel().setValue("orgid", Long.valueOf(orgObject.getLong("id")));
				}
				// 企业识别号
				this.getModel().setValue("eptaxno", staticQrCodeObject.getString("taxno"));
				this.getView().setEnable(Boolean.FALSE, "eptaxno");
				// 企业
				DynamicObject epInfoObject = staticQrCodeObject.getDynamicObject("epinfo");
				if (epInfoObject != null) {
					this.getModel().setValue("epname", epInfoObject.getString("name"));
					this.getView().setEnable(Boolean.FALSE, "epname");
				}
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		final Control control = (Control) evt.getSource();
		String key = control.getKey();
		if ("btnok".equals(key)) {
			// Runs before any validation, so a user without the permission gets no further.
			PermissionHelper.checkPermission("bdm", "bdm_business_setting", ImcPermItemEnum.CREATE_QRCODE);
			Object orgid = getView().getModel().getValue("orgid");
			if (StringUtils.isBlank(orgid)) {
				getView()
						.showTipNotification(
								ResManager.loadKDString("请先选择生成二维码的部门", "AddQrcodePlugin_0", "imc-bdm-formplugin"));
				return;
			}
			// Parameters handed to bdm_createqrcode; rowIndex is always "1" in both branches.
			HashMap<String, Object> map = new HashMap<String, Object>();
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			if (customParams != null && customParams.containsKey("tableName")) {
				map.put("orgName", this.getModel().getValue("orgname"));
				map.put("epName", this.getModel().getValue("epname"));
				map.put("rowIndex", "1");
				DynamicObject orgObject = (DynamicObject) this.getModel().getValue("orgnumber");
				// orgnumber is read as an object here because its number is needed; this repeats
				// the missing-org guard for the setting path.
				if (orgObject == null) {
					getView().showTipNotification(
							ResManager.loadKDString("请先选择生成二维码的部门", "AddQrcodePlugin_0", "imc-bdm-formplugin"));
					return;
				}
				map.put("orgNumber", orgObject.getString("number"));
				map.put("tableName", customParams.get("tableName"));
				map.put("pkId", customParams.get("pkId"));
				Long pkId = (Long) customParams.get("pkId");
				// The setting is reloaded by pkId and saved with status "1" before the dialog
				// opens, so the mark stays even if that dialog is cancelled.
				DynamicObject staticQrCodeObject = BusinessDataServiceHelper.loadSingle(pkId, "bdm_static_qrcode_setting");
				staticQrCodeObject.set("qrcodestatus", QRCODESTATUS_TRUE);
				SaveServiceHelper.update(staticQrCodeObject);
			} else {
				DynamicObject org = BusinessDataServiceHelper.loadSingle(orgid, "bdm_org");
				String orgName = org.getString("name");
				String epName = org.getString("epinfo.name");
				String number = org.getString("number");
				// An org without a bound enterprise throws before the status update, so nothing is
				// saved for it.
				if (null == epName) {
					throw new KDBizException(
							ResManager.loadKDString("请先给选中组织绑定企业信息，再创建二维码", "AddQrcodePlugin_1", "imc-bdm-formplugin"));
				}
				map.put("orgName", orgName);
				map.put("epName", epName);
				map.put("rowIndex", "1");
				map.put("orgNumber", number);
				org.set("qrcodestatus", QRCODESTATUS_TRUE);
				SaveServiceHelper.update(org);

			}
			// The action id "bdm_createqrcode" is what closedCallBack matches on.
			ViewUtil.openDialog(this, null, map, "bdm_createqrcode", "bdm_createqrcode");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		if ("bdm_createqrcode".equals(actionId)) {
			this.getView().returnDataToParent(actionId);
			this.getView().close();
		}
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
		// Loads every bdm_org property for the selected row, since both the name and the nested
		// epinfo are read below.
		QFilter orgFilter = new QFilter("id", "in", afterF7SelectEvent.getListSelectedRow().getPrimaryKeyValue());
		String tableName = "bdm_org";
		DynamicObject org = BusinessDataServiceHelper.loadSingle(tableName,
				PropertieUtil.getAllPropertiesSplitByComma(tableName), orgFilter.toArray());
		if (org != null) {
			this.getView().getModel().setValue("orgid", org.getPkValue());
			this.getView().getModel().setValue("orgname", org.getString("name"));
			DynamicObject epinfo = org.getDynamicObject("epinfo");
			if (epinfo != null) {
				this.getView().getModel().setValue("eptaxno", epinfo.getString("number"));
				this.getView().getModel().setValue("epname", epinfo.getString("name"));
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		Control source = (Control) evt.getSource();
		// 根据不同的控件进行过滤即可
		if ("orgnumber".equals(source.getKey())) {
			List<QFilter> list = Lists.newArrayList();
			// epinfo > 0 keeps only orgs bound to an enterprise, matching the check click makes on
			// epinfo.name.
			list.add(new QFilter("epinfo", ">", 0));
			list.add(new QFilter("qrcodestatus", "!=", QRCODESTATUS_TRUE));
			evt.setCustomQFilters(list);
		}
	}
}
