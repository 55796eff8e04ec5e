/*
 * Tests the account list form for record 1: status columns from the login check, enabling and
 * disabling stored rows, pushing defaults on save, the login and auth dialogs driven through the
 * tax platform page over HTTP, and opening the edit form. setUp empties EtaxStandIn.LOGINS and
 * DEFAULTS, which are static and would otherwise carry logins and pushed defaults between tests,
 * then reloads the data and opens the form.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.imc.bdm.FormTest;
import standin.EtaxStandIn;
import standin.StandInServer;

public class EInvoiceAccountPluginTest extends FormTest {

    /** one tax number of tenant client01 (stubs/example/etax.json): 01 is known and manual, 02 automatic, 03 unknown */
    static final String DATA = "{'bos_user':[{'id':1,'name':'张三'}],"
        + "'bdm_enterprise_baseinfo':[{'id':10,'name':'深圳示例科技有限公司','number':'91440300MA5EXAMPLE'}],"
        + "'bdm_tax_city_info':[{'id':5,'name':'深圳市'}],"
        + "'bdm_einvoice_account':[{'id':1,'taxno':'91440300MA5EXAMPLE','epinfo':10,'cityname':'深圳市',"
        + "'clientid':'client01','clientsecret':'secret01','encryptkey':'k7Em2oJ9fE1oK0lA','tenantno':'T0001',"
        + "'companyouno':'OU01','entryentity':["
        + "{'account':'13800000001','accounttype':'1','channeltype':'1','isenable':'1','isdefault':'1',"
        + "'defaultbusiness':',1,','logintype':'1','user':[1]},"
        + "{'account':'13800000002','accounttype':'2','channeltype':'1','isenable':'1','isdefault':'0','logintype':'0'},"
        + "{'account':'13800000003','accounttype':'4','channeltype':'2','isenable':'0','isdefault':'0'}]}]}";

    private FormView view;

    @Before
    public void setUp() {
        EtaxStandIn.LOGINS.clear();
        EtaxStandIn.DEFAULTS.clear();
        data(DATA);
        view = open("bdm_einvoice_account", 1L, null);
    }

    /**
     * Reads the form model, including unsaved edits, while stored reads the saved record.
     */
    private Object row(String key, int row) {
        return view.getModel().getValue(key, row);
    }

    private EntryGrid grid() {
        return view.getControl("entryentity");
    }

    /** each row's status comes from the login check; the automatic account is signed in, an unknown one blanks */
    @Test
    public void bindShowsLoginAndAuthStatus() {
        assertEquals(Arrays.asList("0", "1", ""), Arrays.asList(row("loginstatus", 0), row("loginstatus", 1),
            row("loginstatus", 2)));
        assertEquals(Arrays.asList("0", "1", ""), Arrays.asList(row("authstatus", 0), row("authstatus", 1),
            row("authstatus", 2)));
        // Row 2 gets login type 1 although its stored row has none.
        assertEquals("1", row("logintype", 2));
        // Hidden toolbar items per row: the signed-in row 1 hides login, and the unknown row 2
        // hides both login and auth.
        assertEquals(Arrays.asList("login"), grid().getHiddenItems().get(1));
        assertEquals(Arrays.asList("login", "auth"), grid().getHiddenItems().get(2));
    }

    private String stored(String key, int row) {
        DynamicObject account = Store.get().find("bdm_einvoice_account", 1L);
        return ((DynamicObject)account.getDynamicObjectCollection("entryentity").get(row)).getString(key);
    }

    /** the selected stored rows are enabled or disabled; a default row cannot be disabled */
    @Test
    public void enableAndDisable() {
        grid().selectRows(1, 2);
        view.itemClick("tbmain", "disabled");
        // Row 1 is not a default, so both rows can be disabled.
        assertEquals(Arrays.asList("0", "0"), Arrays.asList(stored("isenable", 1), stored("isenable", 2)));
        // The selection is still rows 1 and 2, so both are enabled again, in the store and in the
        // form.
        view.itemClick("advcontoolbarap", "enabled");
        assertEquals("1", stored("isenable", 2));
        assertEquals("1", row("isenable", 2));
        grid().selectRows(1, 0);
        // One default row in the selection refuses the whole batch, so row 1, enabled just before,
        // stays enabled.
        view.itemClick("tbmain", "disabled");
        assertEquals(Arrays.asList("error: 默认账号不能被禁用"), view.getNotifications());
        assertEquals("1", stored("isenable", 1));
    }

    /** rows added or deleted but not saved do not shift the selection onto other stored rows */
    @Test
    public void enableAfterUnsavedRowChanges() {
        // After row 0 is deleted and an unsaved row appended, grid row 0 is stored row 1, and grid
        // row 2 has no stored counterpart.
        view.getModel().deleteEntryRow("entryentity", 0);
        view.getModel().createNewEntryRow("entryentity");
        grid().selectRows(0, 2);
        view.itemClick("tbmain", "disabled");
        assertEquals(Collections.emptyList(), view.getNotifications());
        // Stored row 1 is disabled, the new row is skipped without a message, and the deleted
        // default row 0 is neither touched nor reported.
        assertEquals(Arrays.asList("1", "0"), Arrays.asList(stored("isenable", 0), stored("isenable", 1)));
    }

    /** the default account is pushed to the invoice service and the record saved */
    @Test
    public void saveDefaults() {
        view.setValue("defaultbusiness", ",1,2,", 0);
        view.itemClick("tbmain", "save");
        // Defaults are keyed by company OU and business, so ",1,2," pushes "OU01/1" and "OU01/2".
        assertEquals("13800000001", EtaxStandIn.DEFAULTS.get("OU01/1"));
        assertEquals("13800000001", EtaxStandIn.DEFAULTS.get("OU01/2"));
        assertEquals(",1,2,", stored("defaultbusiness", 0));
        assertEquals(Arrays.asList("success: 保存成功"), view.getNotifications());
    }

    /**
     * Three saves are refused: row 1 made default for business 1 clashes with row 0; row 2 is made
     * default while disabled; row 0 moved to business 2 clashes with row 1.
     */
    @Test
    public void defaultsMustBeEnabledAndOnePerBusiness() {
        view.setValue("isdefault", "1", 1);
        view.setValue("defaultbusiness", "1", 1);
        view.itemClick("tbmain", "save");
        view.setValue("defaultbusiness", "2", 1);
        view.setValue("isdefault", "1", 2);
        view.itemClick("tbmain", "save");
        view.setValue("isdefault", "0", 2);
        view.setValue("defaultbusiness", "2", 0);
        view.itemClick("tbmain", "save");
        assertEquals(Arrays.asList("error: 默认业务包含开票管理的默认账号只能有1个", "error: 默认账号:13800000003必须启用",
            "error: 默认业务包含收票管理的默认账号只能有1个"), view.getNotifications());
        // No save got through, so no default reached the service.
        assertEquals(Collections.emptyMap(), EtaxStandIn.DEFAULTS);
    }

    private static String get(String url) throws IOException {
        // Delimiting at the start of input makes the single token the whole body; an empty body
        // throws NoSuchElementException.
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }

    /** signs in on the page the dialog shows, then lets the dialog poll until it closes */
    private static String signIn(FormView dialog, String password) throws Exception {
        String src = ((IFrame)dialog.getControl("iframeap")).getSrc();
        get(src);
        // The submit reuses the page's query string, so the password is appended with "&".
        String page = get(src.replace("/etax/loginPage?", "/etax/loginPage/submit?") + "&password=" + password);
        // Runs the dialog's client callbacks up to 100 times, 20 ms apart (about 2 seconds), so
        // the dialog can notice the login; the page text is returned even if the dialog stays
        // open.
        for (int i = 0; i < 100 && !dialog.isClosed(); i++) {
            dialog.runClientCallBack();
            Thread.sleep(20);
        }
        return page;
    }

    /** a manual account opens the login page; signing in there marks the row logged in */
    @Test
    public void loginThroughTheTaxPlatformPage() throws Exception {
        grid().selectRows(0);
        view.operate("login");
        FormView dialog = view.getChild();
        assertEquals("bdm_tax_login", dialog.getFormId());
        // Login opens the dialog with checkAuth "0", and row 0's login type 1 goes into the page
        // URL along with showSuccess=false.
        assertEquals("0", dialog.getFormShowParameter().getCustomParam("checkAuth"));
        String src = ((IFrame)dialog.getControl("iframeap")).getSrc();
        assertEquals(true, src.contains("loginType=1") && src.contains("showSuccess=false"));
        assertEquals(true, signIn(dialog, "wrong").contains("账号或密码错误"));
        assertEquals(false, dialog.isClosed());
        assertEquals(true, signIn(dialog, "pass01").contains("登录成功"));
        assertEquals(Arrays.asList("success: 登录成功"), dialog.getNotifications());
        assertEquals("1", row("loginstatus", 0));
        // Logging in does not set the auth status.
        assertEquals("0", row("authstatus", 0));
        assertEquals(Arrays.asList("login"), grid().getHiddenItems().get(0));
        // logged in now: a second login needs no page
        view.operate("login");
        // Only the first dialog has been shown, because row 0 is now logged in.
        assertEquals(1, view.getShownForms().size());
    }

    /** auth always opens the page and sets authstatus; an unknown account is refused */
    @Test
    public void authAndRefusedLogin() throws Exception {
        // Row 1 is already signed in, yet auth still opens the page.
        grid().selectRows(1);
        view.operate("auth");
        signIn(view.getChild(), "pass02");
        assertEquals("1", row("authstatus", 1));
        grid().selectRows(2);
        view.operate("login");
        assertEquals(Arrays.asList("error: 电子税局账号不存在"), view.getNotifications());
    }

    /** the login type and the configured replacement shape the page URL; the dialog closes after 5 minutes */
    @Test
    public void loginPageUrlAndTimeout() {
        // The setting is a "from,to" pair applied to the page URL, which here turns "/etax/" into
        // "/etax2/".
        StandInServer.setting("bdm_loginweburl", "replace", "/etax/,/etax2/");
        grid().selectRows(1);
        view.operate("auth");
        FormView dialog = view.getChild();
        String src = ((IFrame)dialog.getControl("iframeap")).getSrc();
        // Row 1's login type 0 gives an empty loginType parameter.
        assertEquals(true, src.contains("/etax2/loginPage?") && src.contains("loginType=&"));
        // Calling the "closeView" callback directly closes the dialog without return data.
        dialog.getPlugins().get(0).clientCallBack(new ClientCallBackEvent(dialog, "closeView"));
        assertEquals(true, dialog.isClosed());
        assertEquals(null, dialog.getReturnData());
    }

    /** new and modify open the edit form with the enterprise; its return refreshes the form */
    @Test
    public void newAndModifyOpenTheEditForm() {
        // No selection gives the first tip; row 2, on channel type 2, gives the refusal.
        view.operate("modifyaccount");
        grid().selectRows(2);
        view.operate("modifyaccount");
        assertEquals(Arrays.asList("tip: 请选择要修改的行", "tip: 暂不支持乐企平台（联用）修改账号！"), view.getNotifications());
        grid().selectRows(0);
        view.operate("modifyaccount");
        FormView edit = view.getChild();
        assertEquals("bdm_einvoice_account_edit", edit.getFormId());
        assertEquals("深圳示例科技有限公司", value(edit, "name"));
        // Modify passes the selected row as the "item" parameter; new passes none.
        assertEquals(true, edit.getFormShowParameter().getCustomParam("item").toString().contains("13800000001"));
        view.operate("newaccount");
        edit = view.getChild();
        assertEquals(null, edit.getFormShowParameter().getCustomParam("item"));
        // Returning "success" and closing makes the list form report success as its third message.
        edit.returnDataToParent("success");
        edit.close();
        assertEquals("success: 操作成功。", view.getNotifications().get(2));
        // Without a client ID the tenant authorisation is empty, so new is refused with a tip.
        view.getModel().setValue("clientid", "");
        view.operate("newaccount");
        assertEquals(true, view.getNotifications().get(3).startsWith("tip: 该税号的发票云租户授权信息为空"));
    }
}
