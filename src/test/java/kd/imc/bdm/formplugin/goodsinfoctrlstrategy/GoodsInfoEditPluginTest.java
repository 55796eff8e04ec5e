/*
 * Tests the goods info edit form and its list against the tax codes, units and materials loaded in
 * setUp. Choosing a tax code fills the rate and the default privilege policy. Setting the
 * privilege flag unlocks the policy, and a policy can fix the rate. A material fills its entry row
 * and the header, and the base unit picker sets the row's unit ratio. The list opens the history
 * update form when no update config row exists, and does not open it once one with value '1' is
 * present.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.imc.bdm.FormTest;

public class GoodsInfoEditPluginTest extends FormTest {

    private FormView view;

    @Before
    public void setUp() {
        // Code 2 is a summary item and code 5 has a zero rate. Code 4's number is the one that
        // triggers the unit tip in zeroRateAndOilUnit.
        data("{'bdm_taxcode':[{'id':1,'number':'101','taxrate':0.13,'sumitem':false},{'id':2,'sumitem':true},"
            + "{'id':3,'taxrate':0.10,'sumitem':false},{'id':4,'number':'1070101010100000000','taxrate':0.13,'sumitem':false},"
            + "{'id':5,'taxrate':0,'sumitem':false}],"
            + "'bd_measureunits':[{'id':21,'name':'吨'},{'id':22,'name':'千克'},{'id':23,'name':'箱'}],"
            + "'bd_material':[{'id':11,'name':'钢材','modelnum':'A1','baseunit':21},{'id':12,'name':'无单位'}],"
            + "'bd_multimeasureunit':[{'materialid':11,'measureunitid':22,'numerator':1,'denominator':1000}]}");
        view = open("bdm_goods_info");
    }

    private static List<Object> pks(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** a tax code sets the rate and locks the policy; a simple levy fixes the rate from its text */
    @Test
    public void taxCodeFillsRateAndPolicy() {
        // The summary-item code 2 is not among the keys.
        assertEquals(Arrays.asList(1L, 3L, 4L, 5L), pks(view.f7("taxcode", -1)));
        view.f7("taxcode", -1, 3L);
        assertEquals("0.10", value(view, "taxrate"));
        assertEquals(false, view.getEnabled().get("privilegetype"));
        view.setValue("privilegeflag", "1", -1);
        assertEquals(true, view.getEnabled().get("privilegetype"));
        // A 3% simple levy puts 0.03 in the rate and disables it. The combo then lists that rate
        // beside the code's own 0.10.
        view.setValue("privilegetype", "按3%简易征收", -1);
        assertEquals("0.03", value(view, "taxrate"));
        assertEquals(false, view.getEnabled().get("taxrate"));
        assertEquals(Arrays.asList("0.03", "0.10"), ((ComboEdit)view.getControl("taxrate")).getComboItems().stream()
            .map(ComboItem::getValue).collect(Collectors.toList()));
        // Clearing the flag empties the policy and restores the code's own rate.
        view.setValue("privilegeflag", "0", -1);
        assertEquals("", value(view, "privilegetype"));
        assertEquals("0.10", value(view, "taxrate"));
    }

    @Test
    public void zeroRateAndOilUnit() {
        // A zero-rate code defaults the policy to the ordinary zero rate, and choosing exemption
        // later gives a rate of '0'.
        view.f7("taxcode", -1, 5L);
        assertEquals("普通零税率", value(view, "privilegetype"));
        view.setValue("privilegeflag", "1", -1);
        view.setValue("privilegetype", "免税", -1);
        assertEquals("0", value(view, "taxrate"));
        // The unit is set before the code, and picking code 4 then yields only the unit tip, with
        // no other notification.
        view.setValue("unit", "千克", -1);
        view.f7("taxcode", -1, 4L);
        assertEquals(Arrays.asList("tip: 请按要求填写\"单位\"。成品油只能使用“吨”或“升”为单位！"), view.getNotifications());
    }

    /** a material fills its row and the header; the unit picker offers its units and sets the rate */
    @Test
    public void materialFillsGoodsLine() {
        view.getModel().createNewEntryRow("bdm_goods_info_item");
        // sourcetype is set to '1' first. Choosing a material sets it back to '0' and fills the
        // row name, a ratio of 1, and the header name and unit from base unit 21.
        view.setValue("sourcetype", "1", 0);
        view.setValue("material_no", 11L, 0);
        assertEquals("钢材", view.getModel().getValue("material_name", 0));
        assertEquals("0", view.getModel().getValue("sourcetype", 0));
        assertEquals("1", view.getModel().getValue("modelnum_rate", 0));
        assertEquals("钢材", value(view, "name").toString());
        assertEquals("吨", value(view, "unit"));
        ((EntryGrid)view.getControl("bdm_goods_info_item")).selectRows(0);
        assertEquals(Arrays.asList(21L, 22L), pks(view.f7("baseunit", 0, 22L)));
        assertEquals("0.001", view.getModel().getValue("modelnum_rate", 0));
        // Clearing the material empties the row's name.
        view.setValue("material_no", null, 0);
        assertEquals("", view.getModel().getValue("material_name", 0));
        view.getModel().createNewEntryRow("bdm_goods_info_item");
        view.setValue("material_no", 11L, 1);
        // Switching row 0's source type back and forth leaves row 1's material name intact.
        view.setValue("sourcetype", "1", 0);
        view.setValue("sourcetype", "0", 0);
        assertEquals("钢材", view.getModel().getValue("material_name", 1));
    }

    @Test
    public void unitPickerRefusals() {
        view.getModel().createNewEntryRow("bdm_goods_info_item");
        ((EntryGrid)view.getControl("bdm_goods_info_item")).selectRows(0);
        view.setValue("sourcetype", "1", 0);
        // Three picker calls give three errors in order: source type '1', then no material yet,
        // then material 12 without a base unit.
        view.f7("baseunit", 0);
        view.setValue("sourcetype", "0", 0);
        view.f7("baseunit", 0);
        view.setValue("material_no", 12L, 0);
        view.f7("baseunit", 0);
        assertEquals(Arrays.asList("error: 计量单位仅提供物料使用", "error: 请先选择物料后操作", "error: 该物料没有基本单位，不允许操作"),
            view.getNotifications());
    }

    /** the grid offers the bill fields but the material type name; save keeps its condition */
    @Test
    public void keepsFilterCondition() {
        FilterGrid grid = view.getControl("filtercontrol");
        assertEquals("sim_original_bill", grid.getEntityNumber());
        assertFalse(grid.getFilterFieldKeys().contains("materialtype.name"));
        assertTrue(grid.getFilterFieldKeys().contains("buyername"));
        view.operate("save");
        // The first stored goods record must carry the grid condition in filter_tag, checked here
        // by its leading brace.
        assertTrue(Store.get().query("bdm_goods_info", null).get(0).getString("filter_tag").startsWith("{"));
    }

    /** the list hides close and the tree buttons, and asks once for the history update */
    @Test
    public void goodsListAsksForUpdate() {
        data("{'bdm_goods_info':[{'id':1,'share':'1'}]}");
        FormView list = open("bdm_goods_info_list");
        assertEquals(false, list.getVisible().get("close"));
        assertEquals(false, list.getVisible().get("btnnew"));
        // With no update config, opening the list shows the updatetaxclasscode form as a child.
        assertEquals("updatetaxclasscode", list.getChild().getFormId());
        // With the update config set to '1', a freshly opened list shows no form at all.
        data("{'bdm_goods_info':[{'id':1,'share':'1'}],'invsm_param_configuration':[{'config_type':'bdm_goods_info',"
            + "'config_key':'update','config_value':'1'}]}");
        assertTrue(open("bdm_goods_info_list").getShownForms().isEmpty());
    }
}
