/*
 * Tests the invoice title strategy form, its other-details dialog and the address picker over the
 * data loaded in setUp: org 100, customers 1 and 2, and strategy 9 with customer 1 and two detail
 * items, the first one default. The form under test is new, so its entries start empty. sent()
 * returns the payloads sent to the epnamequery control in order, with index 0 being the one sent
 * at open. Saves are refused one fault at a time, and the picker lists only details of a strategy
 * that matches both name and org.
 */
package kd.imc.bdm.formplugin.invoicetitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.FormTest;
import kd.imc.bdm.common.model.CompanyInfo;
import standin.StandInServer;

public class InvoiceTitleStrategyTest extends FormTest {

    private FormView view;

    @Before
    public void setUp() {
        data("{'bos_org':[{'id':100}],'bd_customer':[{'id':1,'number':'C1','name':'客户一','tx_register_no':'TX1'},"
            + "{'id':2,'number':'C2','name':'客户二','tx_register_no':'TX2'}],"
            + "'bdm_invice_title_strate':[{'id':9,'name':'购方','taxno':'T9','createorg':100,'cust':[{'custom':1}],"
            + "'items':[{'itemaddr':'地址一','itemopeningbank':'银行一','isdefault':'1'},"
            + "{'itemaddr':'地址二','itemopeningbank':'银行二','itememail':'a@b.cn','isdefault':'0'}]}]}");
        view = open("bdm_invice_title_strate");
    }

    private List<Map<String, Object>> sent() {
        return ((CustomControl)view.getControl("epnamequery")).getSentData();
    }

    /** the search control finds companies and a pick sets name and tax number */
    @Test
    public void searchAndSetBuyerTitle() {
        assertEquals("", sent().get(0).get("buyerNameTxt"));
        assertEquals(false, view.getVisible().get("name"));
        assertEquals(false, view.getVisible().get("eleschedule"));
        view.customEvent("epnamequery", "queryTitle", "示例");
        // The query result reaches the control only through the client callback, as a second
        // payload holding two CompanyInfo entries.
        assertEquals("queryTitle", view.runClientCallBack());
        List<?> infos = (List<?>)sent().get(1).get("companyInfos");
        assertEquals(2, infos.size());
        assertEquals("91440300MA5EXAMPLE", ((CompanyInfo)infos.get(0)).getTaxNo());
        view.customEvent("epnamequery", "updateBuyerTaxNo", "{'name':'示例科技有限公司','tax':'T1'}");
        assertEquals("示例科技有限公司", value(view, "name").toString());
        assertEquals("T1", value(view, "taxno"));
        // After this setting, a newly opened form shows eleschedule.
        StandInServer.setting("bdm_ele_schedule", "show", "bdm_ele_schedule");
        assertEquals(true, open("bdm_invice_title_strate").getVisible().get("eleschedule"));
    }

    /** a free customer fills its row and backfills the title; buyer type clears the numbers */
    @Test
    public void assignCustomer() {
        view.getModel().createNewEntryRow("cust");
        // Customer 1 is already on strategy 9, and only customer 2 is offered.
        List<Object> offered = view.f7("custom", 0).stream().map(DynamicObject::getPkValue)
            .collect(Collectors.toList());
        assertEquals(Arrays.asList(2L), offered);
        view.f7("custom", 0, 2L);
        DynamicObject row = view.getModel().getEntryEntity("cust").get(0);
        // Picking fills the row's number, name and tax number from the customer, copies the name
        // and tax number to the header, and sends an updateTitle payload.
        assertEquals("C2客户二TX2", row.getString("customerno") + row.getString("customername")
            + row.getString("customertaxno"));
        assertEquals("TX2", value(view, "taxno"));
        assertEquals("客户二", value(view, "name").toString());
        assertEquals("updateTitle", sent().get(1).get("eventkey"));
        view.setValue("buyertype", "2", -1);
        assertEquals("", value(view, "taxno"));
    }

    /** save and submit check the lengths of name, tax number, bank and address */
    @Test
    public void saveChecksLengths() {
        // Each limit is exceeded by one: 21 characters of tax number, 121 of address, 101 of name
        // and, later, 151 of bank.
        view.setValue("taxno", "123456789012345678901", -1);
        view.operate("save");
        view.setValue("taxno", "T", -1);
        // new String(new char[n]).replace('\0', c) builds a string of n copies of c.
        view.setValue("addr", new String(new char[121]).replace('\0', 'a'), -1);
        view.operate("submit");
        // The tax number is fine now and the address is still too long, yet this save reports only
        // the name, so the name is checked before the address.
        view.setValue("name", new String(new char[101]).replace('\0', 'n'), -1);
        view.operate("save");
        assertEquals(Arrays.asList("error: 购方税号长度不能超过20个字符", "error: 地址电话的长度超过了:120个字符",
            "error: 购方名称长度不能超过100个字符"), view.getNotifications());
        view.setValue("name", "n", -1);
        view.setValue("addr", "a", -1);
        view.setValue("openingbank", new String(new char[151]).replace('\0', 'b'), -1);
        view.operate("save");
        assertEquals("error: 银行账号的长度超过了:150个字符", view.getNotifications().get(3));
        view.setValue("openingbank", "b", -1);
        // The final save stores a second strategy and leaves strategy 9 unchanged.
        view.operate("save");
        assertEquals(2, Store.get().query("bdm_invice_title_strate", new QFilter[0]).size());
        assertEquals("购方", value(open("bdm_invice_title_strate", 9L, null), "name").toString());
    }

    /** other details are added, edited, made default and deleted through the dialog */
    @Test
    public void maintainOtherDetails() {
        view.click("otheradd");
        FormView other = view.getChild();
        other.setValue("itemaddr", "地址", -1);
        other.setValue("itemmobilephone", "13800000000", -1);
        // isdefault true from the dialog is stored as '1' in the row, which also gets a
        // 16-character otherid.
        other.setValue("isdefault", true, -1);
        other.click("btnok");
        DynamicObject row = view.getModel().getEntryEntity("items").get(0);
        assertEquals("地址13800000000", row.getString("itemaddr") + row.getString("itemmobilephone"));
        assertEquals("1", row.getString("isdefault"));
        assertEquals(16, row.getString("otherid").length());
        view.click("otheradd");
        view.getChild().click("btnok");
        EntryGrid grid = view.getControl("items");
        grid.selectRows(0);
        // Editing works on the selected row and prefills the dialog, with the default shown as
        // true. Saving replaces that row rather than adding one.
        view.click("otheredit");
        other = view.getChild();
        assertEquals("地址", value(other, "itemaddr"));
        assertEquals(true, value(other, "isdefault"));
        other.setValue("itemaddr", "新地址", -1);
        other.click("btnok");
        assertEquals("新地址", view.getModel().getEntryEntity("items").get(0).getString("itemaddr"));
        assertEquals(2, view.getModel().getEntryEntity("items").size());
        grid.selectRows(1);
        // Making row 1 the default clears row 0, so the two flags read 0 and then 1.
        view.click("setotherdefault");
        assertEquals("01", "" + view.getModel().getValue("isdefault", 0) + view.getModel().getValue("isdefault", 1));
        // Deleting with row 1 selected leaves one row.
        view.click("delother");
        assertEquals(1, view.getModel().getEntryEntity("items").size());
    }

    /** each wrong entry of the dialog is refused with its tip */
    @Test
    public void otherDetailsChecks() {
        view.click("otheradd");
        FormView other = view.getChild();
        // Four phone numbers exceed the limit of three. Each email list has ten semicolons and so
        // eleven parts, one over ten, which means empty parts count too. The count is checked
        // before the format, since the invalid last address still gets the count tip.
        String[][] wrong = {{"itemopeningbank", new String(new char[151]).replace('\0', 'b')},
            {"itemaddr", new String(new char[121]).replace('\0', 'a')}, {"itemmobilephone", "13800000000;1;2;3"},
            {"itemmobilephone", "12345"}, {"itememail", "x@y.cn;;;;;;;;;;z@y.cn"}, {"itemredemail", "x@y.cn;;;;;;;;;;z"},
            {"itememail", "x@"}, {"itemredemail", "y@"}};
        for (String[] field : wrong) {
            // Each wrong value is entered, refused and blanked again, so every later case has only
            // its own fault and gives exactly one tip.
            other.setValue(field[0], field[1], -1);
            other.click("btnok");
            other.setValue(field[0], "", -1);
        }
        assertEquals(Arrays.asList("tip: 银行账号的长度超过了:150个字符", "tip: 地址电话的长度超过了:120个字符",
            "tip: 请按要求填写\"联系手机\"。最多可填写3个手机号。", "tip: 请按要求填写\"联系手机\"。联系手机输入不正确。",
            "tip: 请按要求填写\"发票邮箱\"。最多可填写10个邮箱，且总长度不能超过300。",
            "tip: 请按要求填写\"红字确认单提醒邮箱\"。最多可填写10个邮箱，且总长度不能超过300。",
            "tip: 请按要求填写\"发票邮箱\"。发票邮箱输入不正确。", "tip: 请按要求填写\"红字确认单提醒邮箱\"。红字确认单提醒邮箱输入不正确。"),
            other.getNotifications());
        // None of the refused entries reaches the items entry.
        assertTrue(view.getModel().getEntryEntity("items").isEmpty());
    }

    /** the picker lists the strategy's details and returns the chosen one */
    @Test
    public void pickAddressAndBank() {
        Map<String, Object> params = new HashMap<>();
        params.put("name", "购方");
        params.put("orgId", 100L);
        // The picker takes the buyer name and org from its parameters and lists strategy 9's two
        // details.
        FormView picker = open("bdm_invice_title_adrctr", null, params);
        assertEquals(2, picker.getModel().getEntryEntity("entryentity").size());
        assertEquals("T9", picker.getModel().getValue("taxno", 1));
        // OK without a selection is refused. With row 1 selected, the returned map holds the
        // second detail's address, bank and email.
        picker.click("btnok");
        assertEquals(Arrays.asList("error: 请选择一条数据。"), picker.getNotifications());
        ((EntryGrid)picker.getControl("entryentity")).selectRows(1);
        picker.click("btnok");
        Map<?, ?> back = (Map<?, ?>)picker.getReturnData();
        assertEquals("地址二银行二a@b.cn", "" + back.get("buyeraddr") + back.get("buyerbank") + back.get("buyeremail"));
        // The same name under org 101 finds nothing, so both name and org must match.
        params.put("orgId", 101L);
        assertTrue(open("bdm_invice_title_adrctr", null, params).getModel().getEntryEntity("entryentity").isEmpty());
        // A strategy saved from the edit form with one detail is listed by the picker straight
        // away.
        view.setValue("name", "新购方", -1);
        view.click("otheradd");
        view.getChild().setValue("itemaddr", "地址三", -1);
        view.getChild().click("btnok");
        view.operate("save");
        params.put("name", "新购方");
        params.put("orgId", 100L);
        picker = open("bdm_invice_title_adrctr", null, params);
        assertEquals(1, picker.getModel().getEntryEntity("entryentity").size());
    }
}
