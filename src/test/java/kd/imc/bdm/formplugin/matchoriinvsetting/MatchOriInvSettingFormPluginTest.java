/*
 * Checks the bdm_match_ori_inv_setting form: the preset match keys and names of a new record, the
 * filter grid built over sim_original_bill from preset fields plus fields named in a parameter
 * configuration record, the field-choice dialogs and how their return is routed, and the deviation
 * and time range rules. setUp seeds that configuration with billno and buyername as extra fields
 * and opens a fresh form for each test. saveAndReopenGrid takes the view and grid key and uses
 * only the view's own form id, checking that a grid condition survives a save through filter_tag.
 */
package kd.imc.bdm.formplugin.matchoriinvsetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.imc.bdm.FormTest;

public class MatchOriInvSettingFormPluginTest extends FormTest {

    private FormView view;

    @Before
    public void setUp() {
        // Extra fields are a comma list in config_value, which is how billno becomes one of the
        // grid keys.
        data("{'invsm_param_configuration':[{'id':1,'config_type':'bdm_match_issue','config_key':'extField',"
            + "'config_value':'billno,buyername'}]}");
        view = open("bdm_match_ori_inv_setting");
    }

    /** keeps a condition on the filter grid through save and reopen */
    public static void saveAndReopenGrid(FormView view, String grid) {
        // A single-row condition on buyername, which the reopened grid must restore from the saved
        // filter_tag.
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(Collections.<String, Object>singletonMap("FieldName", "buyername"));
        ((FilterGrid)view.getControl(grid)).SetValue(condition);
        view.operate("save");
        Object pk = view.getModel().getDataEntity().getPkValue();
        assertTrue(Store.get().find(view.getFormId(), pk).getString("filter_tag").contains("buyername"));
        // A second view opened on the saved pk has to rebuild the grid state from the store, not
        // from the first view.
        FilterGrid reopened = open(view.getFormId(), pk, null).<FilterGrid>getControl(grid);
        assertEquals("buyername", ((FilterCondition)reopened.getFilterGridState().getFilterCondition()).getFilterRow().get(0).get("FieldName"));
    }

    /** defaults of a new record, the grid's keys (preset and config) and its condition kept on save */
    @Test
    public void newSettingOffersPresetAndConfiguredKeys() {
        assertEquals("goodsname,goodscode", value(view, "itemmatchkey"));
        assertEquals("商品名称_税收分类合并编码", value(view, "itemmatchfield"));
        assertEquals("invoicetype,buyername", value(view, "invoicematchkey"));
        assertEquals("发票种类_购方名称", value(view, "invoicematchfield"));
        FilterGrid grid = view.getControl("filtergridap");
        assertEquals("sim_original_bill", grid.getEntityNumber());
        // 11 keys in all, which must contain every SYS_PRESET key and the configured billno.
        assertEquals(11, grid.getFilterFieldKeys().size());
        assertTrue(grid.getFilterFieldKeys().containsAll(MatchOriInvSettingFormPlugin.SYS_PRESET));
        assertTrue(grid.getFilterFieldKeys().contains("billno"));
        saveAndReopenGrid(view, "filtergridap");
    }

    /** each button opens the field dialog; its return sets the pair named by eventName */
    @Test
    public void chosenFieldsFillThePairOfTheButton() {
        // The item button opens the dialog with isBill false and the current item keys; the
        // returned keys set only the item pair, leaving invoicematchkey unchanged.
        choose("itemmatchconfig", false, "goodsname,goodscode");
        assertEquals(Arrays.asList("taxrate", "税率", "invoicetype,buyername"),
            Arrays.asList(value(view, "itemmatchkey"), value(view, "itemmatchfield"), value(view, "invoicematchkey")));
        choose("invoicematchconfig", true, "invoicetype,buyername");
        assertEquals(Arrays.asList("taxrate", "税率"),
            Arrays.asList(value(view, "invoicematchkey"), value(view, "invoicematchfield")));
        // Closing without returning data keeps the earlier value.
        view.click("itemmatchconfig");
        view.getChild().close();
        assertEquals("taxrate", value(view, "itemmatchkey"));
    }

    private void choose(String button, boolean isBill, String selected) {
        view.click(button);
        FormView child = view.getChild();
        assertEquals("bdm_merge_field_config", child.getFormId());
        // The dialog receives isBill, the current selection and eventName; the result echoes
        // eventName, so the parent knows which pair to set.
        Map<String, Object> params = child.getFormShowParameter().getCustomParams();
        assertEquals(Arrays.asList(isBill, selected, button),
            Arrays.asList(params.get("isBill"), params.get("selectFields"), params.get("eventName")));
        Map<String, Object> result = new HashMap<>();
        result.put("eventName", params.get("eventName"));
        result.put("selectKeys", "taxrate");
        result.put("selectNames", "税率");
        child.returnDataToParent(result);
        child.close();
    }

    /** a percent is rounded, over 100 refused; type and time range changes clear their fields */
    @Test
    public void deviationAndTimeRangeStayConsistent() {
        // With the default deviation type the value stays as typed, 12.345; switching to percent
        // clears the field, and a new 12.345 then rounds to two decimals, 12.35.
        view.setValue("deviation", "12.345", -1);
        assertEquals("12.345", value(view, "deviation"));
        view.setValue("deviationtype", "percent", -1);
        assertEquals(null, value(view, "deviation"));
        view.setValue("deviation", "12.345", -1);
        assertEquals("12.35", value(view, "deviation"));
        // 100.5 is refused with an error, but the value stays in the field.
        view.setValue("deviation", "100.5", -1);
        assertEquals(Arrays.asList("error: 百分百不能大于100%"), view.getNotifications());
        assertEquals("100.5", value(view, "deviation"));
        view.setValue("starttime", "2024-01-01", -1);
        view.setValue("endtime", "2024-02-01", -1);
        // Choosing time range 3 clears both dates that were set just before.
        view.setValue("timerange", "3", -1);
        assertEquals(Arrays.asList(null, null), Arrays.asList(value(view, "starttime"), value(view, "endtime")));
    }
}
