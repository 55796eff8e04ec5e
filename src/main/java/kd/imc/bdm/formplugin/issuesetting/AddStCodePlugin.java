/*
 * Keeps the enterprise tax number and name fields in step with the selected org. On new data, and
 * whenever orgid changes, it loads only the epinfo of that bdm_org record and copies its number
 * and name. Both fields are cleared when no org is selected or no record is found.
 */
package kd.imc.bdm.formplugin.issuesetting;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

@SuppressWarnings("serial")
public class AddStCodePlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		fillFormParams();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if ("orgid".equals(name)) {
			fillFormParams();
		}

	}

	private void fillFormParams() {
		DynamicObject bosOrg = (DynamicObject) this.getModel().getValue("orgid");
		if (bosOrg == null) {
			this.getModel().setValue("eptaxno", "");
			this.getModel().setValue("epname", "");
			return;
		}
		String tableName = "bdm_org";
		DynamicObject org = BusinessDataServiceHelper.loadSingle(tableName, "epinfo",
				new QFilter("id", "=", bosOrg.getPkValue()).toArray());
		if (org == null) {
			this.getModel().setValue("eptaxno", "");
			this.getModel().setValue("epname", "");
			return;
		}
		DynamicObject epinfo = org.getDynamicObject("epinfo");
		// An org with no bound enterprise leaves the previous tax number and name in place rather
		// than clearing them.
		if (epinfo != null) {
			this.getModel().setValue("eptaxno", epinfo.getString("number"));
			this.getModel().setValue("epname", epinfo.getString("name"));
		}
	}
}
