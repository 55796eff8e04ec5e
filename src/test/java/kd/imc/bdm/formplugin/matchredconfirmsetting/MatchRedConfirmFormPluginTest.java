/*
 * Drives the bdm_match_red_confirm form through its item-match dialog and checks that taxrate
 * always stays the leading key of matchfields. The choose helper clicks itemmatchconfig, answers
 * the child dialog with the given keys and closes it, so the parent rewrites matchfields and
 * itemmatchfield from that answer. The test ends by saving and reopening the filter grid through
 * the helper shared with MatchOriInvSettingFormPluginTest.
 */
package kd.imc.bdm.formplugin.matchredconfirmsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.form.control.FilterGrid;
import kd.bos.host.FormView;
import kd.imc.bdm.FormTest;
import kd.imc.bdm.formplugin.matchoriinvsetting.MatchOriInvSettingFormPluginTest;

public class MatchRedConfirmFormPluginTest extends FormTest {

    /** number and taxrate on a new record; the dialog's keys follow taxrate; the grid is kept on save */
    @Test
    public void redConfirmMatchKeepsTaxRateFirst() {
        data("{}");
        FormView view = open("bdm_match_red_confirm");
        assertEquals("taxrate", value(view, "matchfields"));
        assertTrue(value(view, "number").toString().matches("MRC-\\d{20}"));
        assertEquals(10, view.<FilterGrid>getControl("filtergridap").getFilterFieldKeys().size());

        // The child opens with selectFields "taxrate", the current value; the chosen
        // "goodsname,goodscode" then comes back prefixed with it as "taxrate,goodsname,goodscode".
        assertEquals("taxrate", choose(view, "goodsname,goodscode").getFormShowParameter().getCustomParam("selectFields"));
        assertEquals("taxrate,goodsname,goodscode", value(view, "matchfields"));
        assertEquals("商品名称", value(view, "itemmatchfield"));
        // Answering with a value that already starts with taxrate must not add taxrate twice, and
        // the empty answer that follows falls back to taxrate alone.
        choose(view, (String)value(view, "matchfields"));
        assertEquals("taxrate,goodsname,goodscode", value(view, "matchfields"));
        choose(view, "");
        assertEquals("taxrate", value(view, "matchfields"));
        MatchOriInvSettingFormPluginTest.saveAndReopenGrid(view, "filtergridap");
    }

    private static FormView choose(FormView view, String keys) {
        view.click("itemmatchconfig");
        FormView child = view.getChild();
        Map<String, Object> result = new HashMap<>();
        // The child's own eventName is echoed back with the keys; selectNames is fixed, so
        // itemmatchfield reads 商品名称 whatever keys are passed.
        result.put("eventName", child.getFormShowParameter().getCustomParam("eventName"));
        result.put("selectKeys", keys);
        result.put("selectNames", "商品名称");
        child.returnDataToParent(result);
        child.close();
        return child;
    }
}
