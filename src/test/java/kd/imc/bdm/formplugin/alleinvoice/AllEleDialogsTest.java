/*
 * Drives three small dialogs over the account data shared with EInvoiceAccountPluginTest: the
 * tax-number panel, the email prompt and the tip display.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.host.FormView;
import kd.imc.bdm.FormTest;

public class AllEleDialogsTest extends FormTest {

    @Before
    public void setUp() {
        // data clears the store first, so each test starts from the same records.
        data(EInvoiceAccountPluginTest.DATA);
    }

    private static Map<String, Object> params(String key, Object value) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    /** the tax number's account record is shown read-only in the panel; a missing or unknown tax number is reported */
    @Test
    public void showsTheAccountOfATaxNumber() {
        // This tax number matches account record 1 in the shared data.
        FormView view = open("bdm_einvoice_login", null, params("taxno", "91440300MA5EXAMPLE"));
        FormView shown = view.getChild();
        assertEquals("bdm_einvoice_account", shown.getFormId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        // The account form is shown as a child inside a container of the login form.
        assertEquals(ShowType.InContainer, shown.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("91440300MA5EXAMPLE", value(shown, "taxno"));
        // A params map without taxno gives the empty-parameter error, while a tax number with no
        // record gives a different error.
        assertEquals(Collections.singletonList("error: 参数不能为空"),
            open("bdm_einvoice_login", null, params("other", "x")).getNotifications());
        assertEquals(Collections.singletonList("error: 税号错误"),
            open("bdm_einvoice_login", null, params("taxno", "91440300NONE")).getNotifications());
    }

    /** the email is required and checked, then returned */
    @Test
    public void emailIsCheckedAndReturned() {
        FormView view = open("bdm_allele_email");
        // There are three clicks in turn: empty, malformed and valid; only the first two leave
        // tips, and the third returns the address and closes the dialog.
        view.click("btnok");
        view.setValue("email", "zhang.san@", -1);
        view.click("btnok");
        view.setValue("email", "zhang.san@example.com", -1);
        view.click("btnok");
        assertEquals(Arrays.asList("tip: 邮箱必填", "tip: 邮箱格式有误"), view.getNotifications());
        assertEquals("zhang.san@example.com", view.getReturnData());
        assertEquals(true, view.isClosed());
    }

    /** the tip param is shown */
    @Test
    public void showsTheTip() {
        assertEquals("请先登录电子税局", value(open("bdm_show_tip", null, params("tip", "请先登录电子税局")), "tip"));
    }
}
