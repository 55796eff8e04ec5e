/*
 * Goods info group edit form. New and copied records take the current request's org as createorg,
 * and system-preset records have their key fields and save button disabled.
 */
package kd.imc.bdm.formplugin.goodsinfogroup;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GoodsInfoGroupEditPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		getModel().setValue("createorg", RequestContext.get().getOrgId());
	}

	@Override
	public void afterCopyData(EventObject e) {
		getModel().setValue("createorg", RequestContext.get().getOrgId());
	}

	@Override
	public void afterBindData(EventObject e) {
		boolean isPreset = (boolean) getModel().getValue("systempreset");
        if (isPreset) {
        	getView().setEnable(Boolean.FALSE,new String[]{"number","name","description","parent","btn_save"});
        }
        // Resets the changed flag after binding, so values filled in before binding are not
        // treated as unsaved user edits.
        getModel().setDataChanged(false);
	}

}
