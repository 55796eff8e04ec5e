/*
 * Tests the bdm_manual_set_goods mapping form and list: allocating enterprises to a mapping,
 * defaults of a new mapping, field validation on save, the save lock, and uniqueness against
 * stored mappings under different control strategies. eps reads back a stored mapping's enterprise
 * rows sorted by id. filled opens a new form, fills every field, saves and returns the view so its
 * notifications can be checked.
 */
package kd.imc.bdm.formplugin.issuesetting.matchgoods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.imc.bdm.FormTest;

public class ManualSetGoodsTest extends FormTest {

    /** user 1 may use org 100 (enterprise 31) and org 101 (enterprise 33) */
    private static final String PERM = "'perm_userperm':[{'user':1,'form':'bdm_org','permitem':'47150e89000000ac','org':100},"
        + "{'user':1,'form':'bdm_org','permitem':'47150e89000000ac','org':101}],'bdm_org':[{'id':100,'epinfo':31},"
        + "{'id':101,'epinfo':33}],'bdm_enterprise_baseinfo':[{'id':31},{'id':32},{'id':33}]";

    private static List<Object> eps(long pk) {
        // Sorting makes the comparison independent of row order.
        return Store.get().find("bdm_manual_set_goods", pk).getDynamicObjectCollection("items").stream()
            .map(r -> ((DynamicObject)r.get("epinfo")).getPkValue()).sorted().collect(Collectors.toList());
    }

    /** the picker offers the permitted enterprises; hidden ones stay, and a closed picker leaves no trace */
    @Test
    public void allocateEnterprises() {
        data("{" + PERM + ",'bdm_manual_set_goods':[{'id':1,'items':[{'epinfo':31},{'epinfo':32}]},{'id':2}]}");
        FormView list = open("bdm_manual_set_goods_list");
        list.itemClick("toolbarap", "btn_epinfos");
        list.select(1L, 2L);
        list.itemClick("toolbarap", "btn_epinfos");
        // No selection, then two selected rows: allocation needs exactly one.
        assertEquals(Arrays.asList("error: 请先选择一条数据", "error: 分配企业一次只能选择1条信息"), list.getNotifications());
        list.select(1L);
        list.itemClick("toolbarap", "btn_epinfos");
        FormView picker = list.getChild();
        assertEquals(Arrays.asList(31L, 33L), picker.getListRows().stream().map(DynamicObject::getPkValue)
            .collect(Collectors.toList()));
        // Mapping 1 holds 31 and 32; only 31 is both permitted and allocated, so it alone is
        // preselected.
        assertEquals(Arrays.asList(31L), picker.getSelectedRows().stream().map(r -> r.getPrimaryKeyValue())
            .collect(Collectors.toList()));
        // Closing without picking leaves mapping 1 unchanged, which the last step confirms.
        picker.close();
        list.select(2L);
        list.itemClick("toolbarap", "btn_epinfos");
        list.getChild().pick(33L);
        assertEquals(Arrays.asList(33L), eps(2L));
        list.select(1L);
        list.itemClick("toolbarap", "btn_epinfos");
        list.getChild().pick(33L);
        // Picking only 33 replaces the visible enterprises: 31 is dropped, 32, which the picker
        // never showed, stays, and 33 is added.
        assertEquals(Arrays.asList(32L, 33L), eps(1L));
    }

    /** a new mapping gets its number and orgs; all enterprises clears the rows */
    @Test
    public void defaultsNewMapping() {
        data("{'bos_org':[{'id':100}]}");
        FormView view = open("bdm_manual_set_goods");
        // The number is the prefix mg followed by exactly 20 digits.
        assertTrue(value(view, "number").toString().matches("mg\\d{20}"));
        assertEquals(100L, ((DynamicObject)value(view, "createorg")).getPkValue());
        assertEquals(100L, ((DynamicObject)value(view, "org")).getPkValue());
        view.getModel().createNewEntryRow("items");
        // Choosing all enterprises empties the entry, removing the row added just before.
        view.setValue("isallepinfo", true, -1);
        assertTrue(view.getModel().getEntryEntity("items").isEmpty());
    }

    private static FormView filled(String name, Object taxClassCode, String taxPremark, String zzstsgl, String ctrl) {
        FormView view = open("bdm_manual_set_goods");
        view.setValue("name", name, -1);
        view.setValue("goodscode", "G1", -1);
        view.setValue("taxclasscode", taxClassCode, -1);
        view.setValue("taxrate", "0.13", -1);
        view.setValue("taxpremark", taxPremark, -1);
        view.setValue("zzstsgl", zzstsgl, -1);
        view.setValue("ctrlstrategy", ctrl, -1);
        view.operate("save");
        return view;
    }

    /** the field rules, one message each */
    @Test
    public void validatesFields() {
        // Tax code 2 is a summary item and must be refused; tax code 1 is a normal one.
        data("{'bos_org':[{'id':100}],'bdm_taxcode':[{'id':1,'mergecode':'101','sumitem':false},"
            + "{'id':2,'mergecode':'1','sumitem':true}]}");
        // Each failing call differs from the valid save in one field; filled always uses rate
        // 0.13, so exempt content fails the zero-rate rule.
        assertEquals(Arrays.asList("error: 商品名称必填"), filled("", 1L, "0", "", "7").getNotifications());
        assertEquals(Arrays.asList("error: 纠偏后税编不能选择为汇总项的税收分类编码"),
            filled("钢", 2L, "0", "", "7").getNotifications());
        assertEquals(Arrays.asList("error: 是否享受优惠政策为享受时，优惠政策内容必填"),
            filled("钢", 1L, "1", "", "7").getNotifications());
        assertEquals(Arrays.asList("error: 优惠政策内容为免税或不征税时，税率必须为0%"),
            filled("钢", 1L, "1", "免税", "7").getNotifications());
        // Holding the validator's named lock makes a save fail with the busy message;
        // try-with-resources releases it, so the next save succeeds.
        try (DLock lock = DLock.create("ImcSimManualSetGoodsInfoGoodsInfoSaveValidator")) {
            lock.tryLock();
            assertEquals(Arrays.asList("error: 有其他纠偏信息在保存中，请稍后再试"), filled("钢", 1L, "0", "", "7").getNotifications());
        }
        assertEquals(Arrays.asList("success: 保存成功"), filled("钢", 1L, "0", "", "7").getNotifications());
    }

    /** a stored duplicate conflicts when the two share an org, or when either is for all orgs */
    @Test
    public void validatesAgainstStoredMappings() {
        String dup = "error: [商品编码+商品名称+税收分类编码+税率+优惠政策内容+企业]唯一性校验失败，与数据库中其他重复数据存在重复";
        // Mapping 9 has the same fields as filled produces, in org 200 under org 100, and only its
        // control strategy varies from case to case.
        String stored = "{'bos_org':[{'id':100},{'id':200}],'bos_org_structure':[{'org':200,'parent':100}],"
            + "'bdm_taxcode':[{'id':1,'mergecode':'101','sumitem':false}],'bdm_manual_set_goods':[{'id':9,'name':'钢',"
            + "'goodscode':'G1','taxclasscode':1,'taxrate':'0.13','taxpremark':'0','zzstsgl':'','createorg':200,"
            + "'ctrlstrategy':'%s'}]}";
        // Reseeding before each save keeps the mapping saved by the previous case from becoming a
        // duplicate itself.
        data(String.format(stored, "7"));
        // Outcomes by stored then new strategy: 7/7 saves, 7/5, 7/6 and 5/7 conflict, and 1/1
        // saves while the stored row is in org 200 but conflicts once it is moved to org 100.
        assertEquals(Arrays.asList("success: 保存成功"), filled("钢", 1L, "0", "", "7").getNotifications());
        data(String.format(stored, "7"));
        assertEquals(Arrays.asList(dup), filled("钢", 1L, "0", "", "5").getNotifications());
        data(String.format(stored, "7"));
        assertEquals(Arrays.asList(dup), filled("钢", 1L, "0", "", "6").getNotifications());
        data(String.format(stored, "5"));
        assertEquals(Arrays.asList(dup), filled("钢", 1L, "0", "", "7").getNotifications());
        data(String.format(stored, "1"));
        assertEquals(Arrays.asList("success: 保存成功"), filled("钢", 1L, "0", "", "1").getNotifications());
        data(String.format(stored, "1").replace("'createorg':200", "'createorg':100"));
        assertEquals(Arrays.asList(dup), filled("钢", 1L, "0", "", "1").getNotifications());
    }
}
