/*
 * Tests the bdm_org_edit form for org 100, opened by orgNumber org01, across view mode, edit mode,
 * saving with its refusals, enterprise removal, CA apply and renewal, the seller-title grid,
 * licence upload, dependent fields and Leqi settings. setUp reseeds the store from DATA and
 * empties CaStandIn.CERTIFICATES before each test, so every test starts with the same rows and no
 * certificate. The helpers edit and save click toolbar items, last reads the newest notification,
 * sent reads the newest payload sent to the epnamequery control, and row reads the stored row
 * rather than the form model. Within a test the steps build on one another, because each save sees
 * every value set before it.
 */
package kd.imc.bdm.formplugin.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.imc.bdm.FormTest;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import standin.CaStandIn;
import standin.CompanyStandIn;
import standin.LeqiStandIn;

public class OrgEditPluginTest extends FormTest {

    /**
     * Tax number of enterprise 200; both seller titles and both devices carry it, which is how
     * they belong to org 100's enterprise.
     */
    public static final String TAX = "91110000100000000A";

    /** org 100 with enterprise 200 (tobacco, device D1 with terminals), two seller titles; org 101 bound to 乙公司 */
    public static final String DATA = "'bos_user':[{'id':1,'isadmin':true},{'id':2}],'bd_country':[{'id':1,'name':'中国'},{'id':2,'name':'日本'}],"
        + "'bos_org':[{'id':100,'number':'org01','name':'总部','country':1,'taxpayertype':'1'},{'id':102,'number':'org03','name':'新组织'}],"
        + "'bos_org_structure':[{'id':1,'org':100},{'id':2,'org':102}],"
        + "'bdm_org':[{'id':100,'number':'org01','name':'旧名','enterprisemainorg':'1','epinfo':200,'defaultdev':'D1','defaultterminal':'T1'},"
        + "{'id':101,'number':'org02','epinfo':201},{'id':102,'number':'org03','name':'新组织','epinfo':0}],"
        + "'bdm_enterprise_baseinfo':[{'id':200,'name':'甲公司','number':'" + TAX + "','publicperson':'张三','issuechannel':'1'},"
        + "{'id':201,'name':'乙公司','number':'91110000200000000B','enterpriserole':'1','leqiid':'LQ9','leqisecret':'s9'}],"
        + "'bdm_enterprise_info':[{'id':300,'epinfo':200,'tobaccomark':'1','tobaccoexpirestarttime':'2024-01-01'}],"
        + "'bdm_invoice_permission':[{'id':600,'epinfo':200,'authstate':'0'}],"
        + "'sim_invoice_setting':[{'id':400,'taxno':'" + TAX + "','invoiceaddr':'地址1','ischeck':'0'},"
        + "{'id':401,'taxno':'" + TAX + "','invoiceaddr':'地址2','ischeck':'0'}],"
        + "'bdm_equipment':[{'id':500,'devno':'D1','taxno':'" + TAX + "','equipmenttype':'8','terminalentry':[{'terminalno':'T1'}]},"
        + "{'id':501,'devno':'D2','taxno':'" + TAX + "','equipmenttype':'1'}]";

    /**
     * Reopened in setUp for each test; tests that reseed the store open and reassign it again.
     */
    private FormView view;

    @Before
    public void setUp() {
        // CERTIFICATES is emptied here so that, at the start of each test, renewing a CA is
        // refused and applying succeeds.
        data("{" + DATA + "}");
        CaStandIn.CERTIFICATES.clear();
        view = open("bdm_org_edit", null, Collections.singletonMap("orgNumber", "org01"));
    }

    /**
     * Reads what was actually written to the store, so asserts on it check a save or delete rather
     * than the screen; the tests read null as a deleted row.
     */
    static DynamicObject row(String entity, long id) {
        return Store.get().find(entity, id);
    }

    /**
     * Returns the newest payload pushed to the epnamequery custom control; with nothing sent yet,
     * get(-1) throws IndexOutOfBoundsException.
     */
    public static Map<String, Object> sent(FormView view) {
        List<Map<String, Object>> data = ((CustomControl)view.getControl("epnamequery")).getSentData();
        return data.get(data.size() - 1);
    }

    private void edit() {
        view.itemClick("toolbarap", "edit");
    }

    private void save() {
        view.itemClick("toolbarap", "save");
    }

    /** view mode filled from the org, its enterprise and bos_org; the first title becomes the default */
    @Test
    public void opensTaxpayerPage() {
        assertEquals("甲公司", value(view, "epname"));
        assertEquals(TAX, value(view, "taxno"));
        assertEquals("中国", ((DynamicObject)value(view, "country_area")).getString("name"));
        // The form shows the bos_org name 总部, and opening alone has already written it over
        // bdm_org's old name 旧名, as the next assert on the stored row shows.
        assertEquals("总部", value(view, "name"));
        assertEquals("总部", row("bdm_org", 100).getString("name"));
        // Permission 600 has authstate '0', so hasAuth is cached as "0" and the name search stays
        // in use.
        assertEquals("0", view.getPageCacheMap().get("hasAuth"));
        assertEquals("100", view.getPageCacheMap().get("OrgEditPluginOrgId"));
        // Enterprise info 300 has tobaccomark '1', so the tobacco date is shown.
        assertEquals(true, view.getVisible().get("tobaccodate"));
        assertEquals(false, view.getVisible().get("save"));
        assertEquals("T1", value(view, "defaultterminal"));
        // Both titles started with ischeck '0'; opening marked the first, 400, as default in the
        // store and shows 是 in grid row 0.
        assertEquals("1", row("sim_invoice_setting", 400).getString("ischeck"));
        assertEquals("是", view.getModel().getValue("ischeck", 0));
        // The disable_title message only reaches epnamequery once the pending client callback
        // runs.
        view.runClientCallBack();
        assertEquals("disable_title", sent(view).get("eventkey"));
        // Opening by orgId also works; org 102 has epinfo 0, and no currentTaxNo is cached.
        FormView byId = open("bdm_org_edit", null, Collections.singletonMap("orgId", 102L));
        assertEquals(null, byId.getPageCacheMap().get("currentTaxNo"));
        assertEquals("新组织", value(byId, "name"));
        // An orgNumber with no org gives an error notification instead of a filled page.
        FormView missing = open("bdm_org_edit", null, Collections.singletonMap("orgNumber", "none"));
        assertEquals(Collections.singletonList("error: 组织不存在"), missing.getNotifications());
    }

    /** an authorised enterprise shows epname instead of the name search */
    @Test
    public void authorisedEnterpriseShowsPlainName() {
        data("{" + DATA.replace("'authstate':'0'", "'authstate':'1'") + "}");
        view = open("bdm_org_edit", null, Collections.singletonMap("orgNumber", "org01"));
        assertEquals("1", view.getPageCacheMap().get("hasAuth"));
        assertEquals(true, view.getVisible().get("epname"));
        assertEquals(false, view.getVisible().get("flexcustomview"));
    }

    /**
     * Edit swaps the save and edit buttons, shows the seller-address panel, enables cotentflex,
     * marks isEdit in the page cache and sends enable_title to epnamequery.
     */
    @Test
    public void editModeEnablesContent() {
        edit();
        assertEquals(true, view.getVisible().get("save"));
        assertEquals(false, view.getVisible().get("edit"));
        assertEquals(true, view.getVisible().get("saleraddrflexpanelap"));
        assertEquals(true, view.getEnabled().get("cotentflex"));
        assertEquals("isEdit", view.getPageCacheMap().get("isEdit"));
        assertEquals("enable_title", sent(view).get("eventkey"));
    }

    /** a picked company is saved as the enterprise; the org keeps its device and terminal */
    @Test
    public void savesOrgAndEnterprise() {
        // Registers one company so that the queryTitle search for the fragment 丙科技 returns exactly
        // one match.
        CompanyStandIn.add("丙科技有限公司", "91110000300000000C");
        edit();
        view.customEvent("epnamequery", "queryTitle", "丙科技");
        assertEquals("queryTitle", sent(view).get("eventkey"));
        assertEquals(1, ((List<?>)sent(view).get("companyInfos")).size());
        assertEquals("丙科技", value(view, "epname"));
        // The picked name keeps its leading space, but the tax number's trailing space is gone
        // after the save, as the asserts on row 200 show.
        view.customEvent("epnamequery", "updateBuyerTaxNo", "{'name':' 丙科技有限公司','tax':'91110000300000000C '}");
        // Qualification "0" clears tobacco: the save writes tobaccomark "0" and nulls the start
        // time on row 300.
        view.setValue("epqualification", "0", -1);
        // A cache entry keyed by the new tax number plus fillCombineLeqiInfo is seeded so the test
        // can see the save remove it.
        CacheHelper.put("91110000300000000CfillCombineLeqiInfo", "x", 60);
        save();
        assertTrue(view.getNotifications().contains("success: 保存成功"));
        DynamicObject ep = row("bdm_enterprise_baseinfo", 200);
        assertEquals(" 丙科技有限公司", ep.getString("name"));
        assertEquals("91110000300000000C", ep.getString("number"));
        assertEquals("0", row("bdm_enterprise_info", 300).getString("tobaccomark"));
        assertNull(row("bdm_enterprise_info", 300).get("tobaccoexpirestarttime"));
        assertEquals("D1", row("bdm_org", 100).getString("defaultdev"));
        assertEquals("T1", row("bdm_org", 100).getString("defaultterminal"));
        assertNull(CacheHelper.get("91110000300000000CfillCombineLeqiInfo"));
        assertEquals(true, view.getVisible().get("edit"));
    }

    /** refusals of the save, nothing written */
    @Test
    public void saveRefusals() {
        // Each step fixes the previous refusal and breaks the next rule, in this order: no
        // qualification, no tobacco start date under qualification 1, no terminal for device D1
        // (equipmenttype '8'), then a legal person name of nine characters.
        edit();
        view.setValue("epqualification", "", -1);
        save();
        assertEquals("error: 请选择企业资质", last());
        view.setValue("epqualification", "1", -1);
        view.setValue("tobaccostartdate", null, -1);
        save();
        assertEquals("error: 请选择卷烟企业启用时间", last());
        view.setValue("epqualification", "0", -1);
        view.setValue("defaultterminal", null, -1);
        save();
        assertEquals("error: 默认设备为百望服务器时，请选择默认终端", last());
        view.setValue("defaultterminal", "T1", -1);
        view.setValue("publicperson", "一二三四五六七八九", -1);
        save();
        assertEquals("error: 法人名称长度超长", last());
        // None of the refused saves wrote anything, so row 300 still has tobaccomark "1".
        assertEquals("1", row("bdm_enterprise_info", 300).getString("tobaccomark"));
        view.setValue("publicperson", "李四", -1);
        // D2 has equipmenttype '1', and choosing it clears the default terminal, so this save
        // passes and stores D2 as the default device.
        view.setValue("defaultequipment", "D2", -1);
        save();
        assertEquals("success: 保存成功", last());
        assertEquals("D2", row("bdm_org", 100).getString("defaultdev"));
        // Reloading user 1 without isadmin makes the next save fail its permission check.
        Store.get().load("{'bos_user':[{'id':1,'isadmin':false}]}");
        save();
        assertEquals("error: 无“保存”的操作权限，请联系管理员。", last());
    }

    /** the name and tax-number checks show a tip and stop the save */
    @Test
    public void checksNameAndTaxNumber() {
        edit();
        view.setValue("epqualification", "0", -1);
        // 乙公司 is enterprise 201, already bound to org 101, so it is refused even with org 100's
        // own tax number.
        view.customEvent("epnamequery", "updateBuyerTaxNo", "{'name':'乙公司','tax':'" + TAX + "'}");
        save();
        assertEquals("tip: 乙公司已被其他组织绑定，请输入新的企业", last());
        view.customEvent("epnamequery", "updateBuyerTaxNo", "{'name':'','tax':''}");
        save();
        assertEquals("tip: 请填入企业名称", last());
        // 丁公司 is a new name, but 91110000200000000B is enterprise 201's number.
        view.customEvent("epnamequery", "updateBuyerTaxNo", "{'name':'丁公司','tax':'91110000200000000B'}");
        save();
        assertEquals("tip: 该税号已被其他企业绑定，请重新输入", last());
        // "123" has 3 characters, outside the allowed lengths 15, 17, 18 and 20.
        view.setValue("taxno", "123", -1);
        save();
        assertEquals("tip: 税号长度有误，请重新输入(税号长度限制为15,17,18,20位)", last());
        view.setValue("taxno", "", -1);
        save();
        assertEquals("tip: 请填入企业税号", last());
        // 51 Chinese characters count as 102 at two per character, over the limit of 100.
        StringBuilder longName = new StringBuilder();
        for (int i = 0; i < 51; i++) {
            longName.append('名');
        }
        view.customEvent("epnamequery", "updateBuyerTaxNo", "{'name':'" + longName + "','tax':'" + TAX + "'}");
        save();
        assertEquals("tip: 企业名称长度不能超过100（一个汉字2个字符长度）", last());
        // None of these tips wrote to the store; enterprise 200 keeps its name.
        assertEquals("甲公司", row("bdm_enterprise_baseinfo", 200).getString("name"));
    }

    /** blank name and tax number remove the enterprise with its seller titles */
    @Test
    public void removesEnterprise() {
        edit();
        // A blank name and a tax number of one space both count as empty, which turns the save
        // into a delete that asks for confirmation first.
        view.customEvent("epnamequery", "updateBuyerTaxNo", "{'name':''}");
        view.setValue("taxno", " ", -1);
        save();
        assertTrue(view.getConfirm().contains("将会删除企业所有信息"));
        // After Yes, both titles, the base info, the info and the permission row of enterprise 200
        // are deleted, org 100 is reset to epinfo 0 and enterprisemainorg "0", and the form
        // closes.
        view.answer(MessageBoxResult.Yes);
        assertEquals("tip: 企业信息删除成功", last());
        assertTrue(view.isClosed());
        assertNull(row("sim_invoice_setting", 400));
        assertNull(row("sim_invoice_setting", 401));
        assertNull(row("bdm_enterprise_baseinfo", 200));
        assertNull(row("bdm_enterprise_info", 300));
        assertNull(row("bdm_invoice_permission", 600));
        assertEquals(0L, row("bdm_org", 100).getLong("epinfo"));
        assertEquals("0", row("bdm_org", 100).getString("enterprisemainorg"));
    }

    /** apply once, renew only an applied certificate; both give two years from today */
    @Test
    public void appliesAndRenewsCa() {
        // The expected period runs from today to the same day two years on, both as yyyy-MM-dd,
        // joined by "~".
        String period = DateUtils.format(new java.util.Date(), "yyyy-MM-dd") + "~" + twoYears();
        // No certificate exists yet, so renewal is refused before any apply.
        view.itemClick("toolbarap", "updateca");
        assertEquals("tip: 已申请CA证书，才可以进行更新CA", last());
        view.setValue("publicperson", "", -1);
        view.itemClick("toolbarap", "createca");
        assertEquals("tip: 法人名称不能为空", last());
        view.setValue("publicperson", "一二三四五六七八九", -1);
        view.itemClick("toolbarap", "createca");
        assertEquals("tip: 法人名称长度超长", last());
        view.setValue("publicperson", "王五", -1);
        // A valid name makes the apply succeed: status "1", the two-year period, and the name
        // saved to the enterprise.
        view.itemClick("toolbarap", "createca");
        assertEquals("success: 申请CA成功", last());
        assertEquals("1", value(view, "cacertificatestatus"));
        assertEquals(period, value(view, "periodofdvalidity"));
        assertEquals("王五", row("bdm_enterprise_baseinfo", 200).getString("publicperson"));
        view.itemClick("toolbarap", "createca");
        assertEquals("tip: 已申请CA证书，请勿重复申请", last());
        // The period is cleared so the renewal can be seen to write it again.
        view.setValue("periodofdvalidity", "", -1);
        view.itemClick("toolbarap", "updateca");
        assertEquals("success: 更新CA成功", last());
        assertEquals(period, value(view, "periodofdvalidity"));
        // With the issued certificate removed, renewal fails because the tax number has no
        // certificate, although the form still shows status "1".
        CaStandIn.CERTIFICATES.clear();
        view.itemClick("toolbarap", "updateca");
        assertEquals("error: 更新CA失败：该税号未申请CA证书", last());
        Store.get().load("{'bos_user':[{'id':1,'isadmin':false}]}");
        view.itemClick("toolbarap", "createca");
        assertEquals("error: 无“申请CA”的操作权限，请联系管理员。", last());
    }

    /**
     * Calendar.add moves the year and keeps the day, except that 29 February becomes 28 February.
     */
    private static String twoYears() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, 2);
        return DateUtils.format(c.getTime(), "yyyy-MM-dd");
    }

    /** add and edit open the title dialog; its "refresh" reloads in edit mode */
    @Test
    public void opensSellerTitleDialog() {
        // Adding opens sim_invoice_setting_v1 and passes the enterprise's tax number.
        view.click("invoicesettingadd");
        FormView child = view.getChild();
        assertEquals("sim_invoice_setting_v1", child.getFormId());
        assertEquals(TAX, child.getFormShowParameter().getCustomParam("taxno"));
        // Title 402 is stored before the child answers "refresh", so the reload must pick it up;
        // the page is then left in edit mode.
        Store.get().load("{'sim_invoice_setting':[{'id':402,'taxno':'" + TAX + "','invoiceaddr':'地址3','ischeck':'0'}]}");
        child.returnDataToParent("refresh");
        child.close();
        assertEquals("success: 保存销售方抬头信息成功", last());
        assertEquals(true, view.getVisible().get("save"));
        assertEquals("[400, 401, 402]", titleIds());
        ((EntryGrid)view.getControl("sim_invoice_setting")).selectRows(1);
        // Editing passes the selected row's fields as custom params: the id as the string "401"
        // and ischeck '0' as false.
        view.click("invoicesettingedit");
        Map<String, Object> params = view.getChild().getFormShowParameter().getCustomParams();
        assertEquals("401", params.get("id"));
        assertEquals("地址2", params.get("invoiceaddr"));
        assertEquals(false, params.get("ischeck"));
    }

    /** delete a title after the confirm, keep the last one; make one the default; both need a selected row */
    @Test
    public void deletesAndDefaultsSellerTitle() {
        // With no row selected both actions stop at the tip, and delete shows no confirmation.
        view.click("setinvoicesettingdefault");
        assertEquals("tip: 请选择一条数据。", last());
        view.click("deleteinvoicesetting");
        assertEquals("tip: 请选择一条数据。", last());
        assertNull(view.getConfirm());
        ((EntryGrid)view.getControl("sim_invoice_setting")).selectRows(1);
        // Grid row 1 is title 401; making it default writes ischeck "0" to 400 and "1" to 401, and
        // 401 moves to the top, so row 0 is the default.
        view.click("setinvoicesettingdefault");
        assertEquals("success: 设置默认成功", last());
        assertEquals("0", row("sim_invoice_setting", 400).getString("ischeck"));
        assertEquals("1", row("sim_invoice_setting", 401).getString("ischeck"));
        assertEquals("[401, 400]", titleIds());
        assertEquals("是", view.getModel().getValue("ischeck", 0));
        ((EntryGrid)view.getControl("sim_invoice_setting")).selectRows(0);
        // Grid row 0 is now title 401, the one deleted after Yes.
        view.click("deleteinvoicesetting");
        view.answer(MessageBoxResult.Yes);
        assertEquals("success: 删除成功", last());
        assertNull(row("sim_invoice_setting", 401));
        assertEquals("[400]", titleIds());
        // With only title 400 left, delete is refused without any confirmation.
        view.click("deleteinvoicesetting");
        assertEquals("tip: 请至少保留一条销方信息", last());
        assertNull(view.getConfirm());
    }

    /**
     * Collects each entry row's setId in grid order, formatted by List.toString, for example
     * "[400, 401]".
     */
    private String titleIds() {
        List<Object> ids = new ArrayList<>();
        view.getModel().getEntryEntity("sim_invoice_setting").forEach(title -> ids.add(title.get("setId")));
        return ids.toString();
    }

    /** the licence name carries its size; deleting it removes the file and hides the button */
    @Test
    public void attachesAndRemovesLicence() {
        // 1536 bytes is 1.50 KB, appended to the file name with two decimals as "1.50kb".
        view.upload("upload", "lic.png", new byte[1536]);
        assertEquals("lic.png1.50kb", value(view, "filename"));
        String url = (String)value(view, "filepath");
        assertTrue(FileServiceFactory.getAttachmentFileService().exists(url));
        assertEquals(true, view.getVisible().get("deletefile"));
        // Deleting removes the stored file, clears filename and hides the delete button.
        view.click("deletefile");
        assertFalse(FileServiceFactory.getAttachmentFileService().exists(url));
        assertNull(value(view, "filename"));
        assertEquals(false, view.getVisible().get("deletefile"));
        // A file name of 101 characters is refused with an error.
        char[] name = new char[101];
        java.util.Arrays.fill(name, 'a');
        view.upload("upload", new String(name), new byte[1]);
        assertEquals("error: 文件名长度过长", last());
    }

    /**
     * Each change toggles other fields: qualification "0" hides tobaccodate and "2" shows it,
     * country 2 hides tax_city, issuechannel "3" and authtype "5" give leqiid different captions,
     * and device D2 hides and clears defaultterminal.
     */
    @Test
    public void showsDependentFields() {
        view.setValue("epqualification", "0", -1);
        assertEquals(false, view.getVisible().get("tobaccodate"));
        view.setValue("epqualification", "2", -1);
        assertEquals(true, view.getVisible().get("tobaccodate"));
        view.setValue("country_area", 2L, -1);
        assertEquals(false, view.getVisible().get("tax_city"));
        view.setValue("issuechannel", "3", -1);
        assertEquals("使用单位乐企ID", view.getCaptions().get("leqiid"));
        view.setValue("authtype", "5", -1);
        assertEquals("乐企ID", view.getCaptions().get("leqiid"));
        view.setValue("defaultequipment", "D2", -1);
        assertEquals(false, view.getVisible().get("defaultterminal"));
        assertNull(value(view, "defaultterminal"));
    }

    /** a Leqi access unit is tested live, copied to the enterprise and initialised */
    @Test
    public void savesLeqiAccessUnit() {
        // LQ1 is registered to TAX with secret s1; the creditQuota entry lets the test see that a
        // successful save removes it.
        LeqiStandIn.add("LQ1", TAX, "s1");
        CacheHelper.put("creditQuota_" + TAX, "1", 60);
        edit();
        view.setValue("epqualification", "0", -1);
        // Issue channel "2" makes the enterprise role required.
        view.setValue("issuechannel", "2", -1);
        save();
        assertEquals("error: 开(收)票渠道为乐企时，企业角色必填", last());
        view.setValue("enterpriserole", "1", -1);
        // LQ9 is already the leqiid of enterprise 201, so it is refused for this enterprise.
        view.setValue("leqiid", "LQ9", -1);
        view.setValue("leqisecret", "s9", -1);
        save();
        assertEquals("error: 该乐企id已存在对应接入企业", last());
        view.setValue("leqiid", "LQ1", -1);
        // The ID exists but the secret does not match s1.
        view.setValue("leqisecret", "bad", -1);
        save();
        assertEquals("error: 乐企ID或密钥错误", last());
        view.setValue("leqisecret", "s1", -1);
        save();
        assertEquals("success: 保存成功", last());
        DynamicObject ep = row("bdm_enterprise_baseinfo", 200);
        assertEquals("LQ1", ep.getString("leqiid"));
        assertEquals("s1", ep.getString("leqisecret"));
        assertEquals("2", ep.getString("issuechannel"));
        // The successful save also initialises TAX, recorded as "1" in INITIALISED.
        assertEquals("1", LeqiStandIn.INITIALISED.get(TAX));
        assertNull(CacheHelper.get("creditQuota_" + TAX));
    }

    /** a using unit signs in through its access unit, and must be the tax number's own */
    @Test
    public void savesLeqiUsingUnit() {
        // LQ9 belongs to 201's number and LQ2 to TAX with no secret; role "2" is a using unit,
        // which needs an access-unit tax number and a Leqi ID registered to its own tax number.
        LeqiStandIn.add("LQ9", "91110000200000000B", "s9");
        LeqiStandIn.add("LQ2", TAX, null);
        edit();
        view.setValue("epqualification", "0", -1);
        view.setValue("authtype", "5", -1);
        view.setValue("enterpriserole", "2", -1);
        view.setValue("leqiid", "LQ9", -1);
        save();
        assertEquals("error: 开(收)票渠道为乐企企业角色为使用单位时，对应接入单位税号必填", last());
        // This tax number belongs to no enterprise in the store.
        view.setValue("accesstaxno", "91110000999999999X", -1);
        save();
        assertEquals("error: 该对应接入单位税号不存在，请重新输入", last());
        // 201's number exists, but LQ9 is registered to that number, not to TAX.
        view.setValue("accesstaxno", "91110000200000000B", -1);
        save();
        assertEquals("error: 当前填写的乐企ID不属于当前税号，请填写正确的乐企ID信息", last());
        view.setValue("leqiid", "LQ2", -1);
        save();
        assertEquals("success: 保存成功", last());
        // The access unit is linked as accessepinfo 201, and the secret is stored as an empty
        // string.
        assertEquals(201L, row("bdm_enterprise_baseinfo", 200).getLong("accessepinfo"));
        assertEquals("", row("bdm_enterprise_baseinfo", 200).getString("leqisecret"));
    }

    /**
     * Returns the newest notification, or null when there is none; earlier messages stay in the
     * list.
     */
    private String last() {
        List<String> n = view.getNotifications();
        return n.isEmpty() ? null : n.get(n.size() - 1);
    }
}
