/*
 * Tests the enterprise bind form, opened for org 102 over the org data shared with
 * OrgEditPluginTest plus one invoice-setting row for TAX that is already the default. The helpers
 * fill the fields a bind needs, save through the toolbar, read the newest notification and look up
 * the stored enterprise by TAX. A successful save closes the form and links the org, the
 * enterprise info and the invoice title. Each refused save leaves the form open and the stored
 * data as it was.
 */
package kd.imc.bdm.formplugin.enterpriseinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.FormTest;
import kd.imc.bdm.formplugin.org.OrgEditPluginTest;
import standin.CompanyStandIn;
import standin.LeqiStandIn;

public class EnterpriseInfoBindPluginTest extends FormTest {

    /**
     * fill() enters this number in lower case, yet bindsNewEnterprise finds the saved enterprise
     * through bound() by this exact spelling.
     */
    private static final String TAX = "91110000500000000E";

    private FormView view;

    @Before
    public void setUp() {
        // Row 410 is the existing default title for TAX: bindsNewEnterprise expects its ischeck to
        // become '0', and bindRefusals expects it to stay '1'.
        data("{" + OrgEditPluginTest.DATA + ",'sim_invoice_setting':[{'id':410,'taxno':'" + TAX + "','ischeck':'1'}]}");
        Map<String, Object> params = new HashMap<>();
        params.put("orgId", 102L);
        params.put("number", "org03");
        // opensForOrg expects orgname to hold a different value, so the form does not show this
        // parameter as the org name.
        params.put("name", "旧组织名");
        params.put("parentName", "集团");
        view = open("bdm_enterprise_bind", null, params);
    }

    private void fill() {
        view.setValue("enterprisename", "戊公司", -1);
        view.setValue("taxno", TAX.toLowerCase(), -1);
        view.setValue("addrtel", "地址 电话", -1);
        view.setValue("bankaccount", "银行 账号", -1);
        view.setValue("epqualification", "0", -1);
    }

    private void save() {
        view.itemClick("toolbarap", "btn_save");
    }

    /**
     * Throws IndexOutOfBoundsException when no notification was raised, because get(-1) is out of
     * range.
     */
    private String last() {
        List<String> n = view.getNotifications();
        return n.get(n.size() - 1);
    }

    /**
     * Returns the first enterprise whose number equals TAX, or null when none is stored;
     * bindRefusals uses the null to show that nothing was saved.
     */
    private static DynamicObject bound() {
        return Store.get().query("bdm_enterprise_baseinfo", new QFilter("number", "=", TAX).toArray()).stream()
            .findFirst().orElse(null);
    }

    @Test
    public void opensForOrg() {
        assertEquals("102", value(view, "orgid"));
        assertEquals("新组织", value(view, "orgname"));
        assertEquals("org03", value(view, "orgcode"));
        assertEquals("集团", value(view, "parentorg"));
        assertEquals(false, view.getVisible().get("epname"));
        assertEquals(false, view.getVisible().get("tobaccodate"));
        assertEquals(false, view.getVisible().get("deletefile"));
        assertEquals("none", OrgEditPluginTest.sent(view).get("showSearchIcon"));
        // Reloads the data without the invoice-setting row and opens a new form for org 100, to
        // check the country and company property it starts with.
        data("{" + OrgEditPluginTest.DATA + "}");
        Map<String, Object> params = new HashMap<>();
        params.put("orgId", 100L);
        params.put("number", "org01");
        view = open("bdm_enterprise_bind", null, params);
        assertEquals("中国", ((DynamicObject)value(view, "country_area")).getString("name"));
        assertEquals("1", value(view, "company_property"));
    }

    /** the new enterprise is bound, its title is the only default; a deleted licence is not stored */
    @Test
    public void bindsNewEnterprise() {
        fill();
        view.setValue("epqualification", "1", -1);
        view.setValue("tobaccostartdate", "2024-02-01", -1);
        // A 2048-byte upload is shown as the file name plus its size in kb: 2048 / 1024 = 2.00,
        // giving lic.pdf2.00kb.
        view.upload("upload", "lic.pdf", new byte[2048]);
        assertEquals("lic.pdf2.00kb", value(view, "filename"));
        // Deleting the file before saving is why businesslicenseurl is stored empty below.
        view.click("deletefile");
        save();
        assertTrue(view.isClosed());
        DynamicObject ep = bound();
        assertEquals("戊公司", ep.getString("name"));
        assertEquals("", ep.getString("businesslicenseurl"));
        DynamicObject org = Store.get().find("bdm_org", 102L);
        assertEquals(ep.getPkValue(), org.getDynamicObject("epinfo").getPkValue());
        assertEquals("1", org.getString("enterprisemainorg"));
        DynamicObject info = Store.get().query("bdm_enterprise_info",
            new QFilter("epinfo", "=", ep.getPkValue()).toArray()).get(0);
        assertEquals("1", info.getString("tobaccomark"));
        // The old default row 410 is unchecked, and a new checked row for TAX carries the address
        // and phone, so there is a single default title.
        assertEquals("0", Store.get().find("sim_invoice_setting", 410L).getString("ischeck"));
        DynamicObject title = Store.get().query("sim_invoice_setting",
            new QFilter("taxno", "=", TAX).and("ischeck", "=", "1").toArray()).get(0);
        assertEquals("地址 电话", title.getString("invoiceaddr"));
    }

    /** refusals; a business error rolls back and keeps the form open */
    @Test
    public void bindRefusals() {
        // An empty used-name row is caught first, as a tip rather than an error. Each later save
        // removes the previous fault, so the next check in the chain is reached.
        view.getModel().createNewEntryRow("usednameentry");
        save();
        assertEquals("tip: 曾用名第1行名称不能为空", last());
        view.getModel().deleteEntryData("usednameentry");
        save();
        assertEquals("error: 请填入企业税号", last());
        view.setValue("taxno", "123", -1);
        save();
        assertEquals("error: 税号长度有误，请重新输入", last());
        view.setValue("taxno", OrgEditPluginTest.TAX, -1);
        save();
        assertEquals("error: 该税号已被其他企业绑定，请重新输入", last());
        fill();
        view.setValue("addrtel", "", -1);
        save();
        assertEquals("error: 地址电话不能为空", last());
        view.setValue("addrtel", "地址", -1);
        view.setValue("publicperson", "一二三四五六七八九十一", -1);
        save();
        assertEquals("error: CA签章法人名称超长", last());
        view.setValue("publicperson", "", -1);
        view.setValue("epqualification", "", -1);
        save();
        assertEquals("error: 请选择企业资质", last());
        // After all seven refusals nothing was committed: no enterprise exists for TAX and row 410
        // is still the default.
        assertFalse(view.isClosed());
        assertNull(bound());
        assertEquals("1", Store.get().find("sim_invoice_setting", 410L).getString("ischeck"));
    }

    /** a direct Leqi channel is initialised after a bind, and not after a failed one */
    @Test
    public void initialisesLeqiOnlyAfterBind() {
        // INITIALISED is static, so entries left by other tests are removed before it is checked.
        LeqiStandIn.INITIALISED.clear();
        fill();
        view.setValue("taxno", TAX, -1);
        view.setValue("issuechannel", "2", -1);
        view.setValue("enterpriserole", "1", -1);
        view.setValue("leqiid", "LQ5", -1);
        view.setValue("leqisecret", "s5", -1);
        save();
        // LQ5 is not registered yet, so the credential check refuses the save and nothing is
        // initialised for TAX.
        assertEquals("error: 乐企ID或密钥错误", last());
        assertFalse(LeqiStandIn.INITIALISED.containsKey(TAX));
        // Once LQ5 is registered with TAX and s5, the same form saves, closes and initialises the
        // channel with the value '1'.
        LeqiStandIn.add("LQ5", TAX, "s5");
        save();
        assertTrue(view.isClosed());
        assertEquals("LQ5", bound().getString("leqiid"));
        assertEquals("1", LeqiStandIn.INITIALISED.get(TAX));
    }

    /** the name search and pick on the bind page; dependent fields */
    @Test
    public void searchesAndPicksName() {
        CompanyStandIn.add("戊公司", TAX);
        // The typed text goes straight into enterprisename and the page cache. The search result
        // reaches the control only after the client callback runs.
        view.customEvent("epnamequery", "queryTitle", "戊公");
        assertEquals("戊公", value(view, "enterprisename"));
        assertEquals("戊公", view.getPageCacheMap().get("input_name"));
        assertEquals("epnamequery", view.runClientCallBack());
        assertEquals("queryTitle", OrgEditPluginTest.sent(view).get("eventkey"));
        assertEquals(1, ((List<?>)OrgEditPluginTest.sent(view).get("companyInfos")).size());
        view.customEvent("epnamequery", "updateBuyerTaxNo", "{'name':'戊公司','tax':'" + TAX + "'}");
        assertEquals("戊公司", value(view, "enterprisename"));
        assertEquals(TAX, value(view, "taxno"));
        // Each value below changes a dependent field: qualification '2' shows tobaccodate,
        // authtype '7' changes the leqiid caption, and country 2 hides tax_city.
        view.setValue("epqualification", "2", -1);
        assertEquals(true, view.getVisible().get("tobaccodate"));
        view.setValue("authtype", "7", -1);
        assertEquals("使用单位乐企ID", view.getCaptions().get("leqiid"));
        view.setValue("country_area", 2L, -1);
        assertEquals(false, view.getVisible().get("tax_city"));
    }

    @Test
    public void keepsChildReturnData() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("sim_invoice_setting_v1");
        // The close callback targets the form's first plugin with action id 'any'. The map
        // returned by the child is expected in nextpagedata as JSON text.
        p.setCloseCallBack(new CloseCallBack(view.getPlugins().get(0), "any"));
        view.showForm(p);
        view.getChild().returnDataToParent(java.util.Collections.singletonMap("k", "v"));
        view.getChild().close();
        assertEquals("{\"k\":\"v\"}", value(view, "nextpagedata"));
    }
}
