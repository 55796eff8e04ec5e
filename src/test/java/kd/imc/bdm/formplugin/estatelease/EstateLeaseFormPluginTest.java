/*
 * Checks that the estate lease form adds the configured original-bill fields to its filter grid,
 * and that estatetype switches the address captions and required fields, both on a new record and
 * on a saved one reopened by key.
 */
package kd.imc.bdm.formplugin.estatelease;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.form.control.FilterGrid;
import kd.bos.host.FormView;
import kd.imc.bdm.FormTest;
import kd.imc.bdm.formplugin.matchoriinvsetting.MatchOriInvSettingFormPluginTest;

public class EstateLeaseFormPluginTest extends FormTest {

    /** the grid's keys with the configured ones; captions and required fields follow estatetype, also on a saved record */
    @Test
    public void estateTypeSetsCaptionsAndRequiredFields() {
        // The config value is a comma list, and its two names follow the built-in keys in the same
        // order.
        data("{'invsm_param_configuration':[{'id':1,'config_type':'matchBuildingExtraField',"
            + "'config_key':'originalBillFields','config_value':'billno,remark'}]}");
        FormView view = open("bdm_estate_lease");
        assertEquals(Arrays.asList("creator.name", "systemsource", "textfield1", "textfield5", "textfield2",
            "textfield3", "textfield4", "buyername", "billno", "remark"),
            view.<FilterGrid>getControl("filtercontrol").getFilterFieldKeys());
        // With no estate type set, the default captions apply and buildingname is required.
        assertEquals("建筑服务发生地", view.getCaptions().get("simpleaddress"));
        assertEquals("具体地址", view.getCaptions().get("detailaddress"));
        assertEquals(true, view.getMustInputs().get("buildingname"));

        // A lease requires estateid and areaunit instead of buildingname.
        view.setValue("estatetype", "estateLeaseInfo", -1);
        assertEquals("不动产地址", view.getCaptions().get("simpleaddress"));
        assertEquals("不动产详细地址", view.getCaptions().get("detailaddress"));
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(view.getMustInputs().get("buildingname"),
            view.getMustInputs().get("estateid"), view.getMustInputs().get("areaunit")));

        // A sale keeps the lease captions but requires none of the three fields.
        view.setValue("estatetype", "estateSaleInfo", -1);
        assertEquals("不动产地址", view.getCaptions().get("simpleaddress"));
        assertEquals(Arrays.asList(false, false, false), Arrays.asList(view.getMustInputs().get("buildingname"),
            view.getMustInputs().get("estateid"), view.getMustInputs().get("areaunit")));
        MatchOriInvSettingFormPluginTest.saveAndReopenGrid(view, "filtercontrol");
        // The record reopened by key takes its captions and required fields from the saved
        // estatetype.
        FormView saved = open("bdm_estate_lease", view.getModel().getDataEntity().getPkValue(), null);
        assertEquals("不动产地址", saved.getCaptions().get("simpleaddress"));
        assertEquals(false, saved.getMustInputs().get("buildingname"));
    }
}
