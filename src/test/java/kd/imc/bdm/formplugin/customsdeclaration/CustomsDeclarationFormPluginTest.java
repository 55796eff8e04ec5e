/*
 * Checks the customs declaration form's verify action and its enterprise defaults. The appkey and
 * secretkey are sent to CustomsStandIn, which is registered with ak1/sk1 for tax number TAX100.
 * setUp saves the three http proxy system properties before StandInServer.proxy() runs.
 * restoreProxy puts each one back, or clears it if it was unset, so later tests see the JVM's
 * original settings.
 */
package kd.imc.bdm.formplugin.customsdeclaration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.host.FormView;
import kd.imc.bdm.FormTest;
import standin.CustomsStandIn;
import standin.StandInServer;

public class CustomsDeclarationFormPluginTest extends FormTest {

    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};
    private final Map<String, String> saved = new HashMap<>();
    private FormView view;

    @Before
    public void setUp() {
        // Org 100 holds its enterprise name and tax code on the org itself, while org 101 has them
        // only through a bdm_enterprise_baseinfo row.
        data("{'bos_org':[{'id':100,'ffirmname':'报关总部','uniformsocialcreditcode':'TAX100'},{'id':101}],"
            + "'bdm_enterprise_baseinfo':[{'id':11,'org':101,'name':'分部','number':'TAX101'}]}");
        CustomsStandIn.add("ak1", "sk1", "TAX100");
        for (String key : PROXY) {
            saved.put(key, System.getProperty(key));
        }
        StandInServer.proxy();
        view = open("bdm_customs_declaration");
        view.setValue("appkey", "ak1", -1);
        view.setValue("secretkey", "sk1", -1);
    }

    @After
    public void restoreProxy() {
        for (String key : PROXY) {
            if (saved.get(key) == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, saved.get(key));
            }
        }
    }

    /**
     * Clears earlier notifications so exactly one message is expected after the click. As these
     * tests use it, validation 2 goes with success, 1 with a failure and 0 with the unverified
     * tip.
     */
    private void verify(String expectedValidation, String expectedMessage) {
        view.getNotifications().clear();
        view.itemClick("tbmain", "verify");
        assertEquals(expectedValidation, value(view, "validation"));
        assertEquals(Collections.singletonList(expectedMessage), view.getNotifications());
    }

    /** a signed queryDeveloperInfo to the fixed host answers the developer's tax number */
    @Test
    public void verifiesTheDeveloper() {
        verify("2", "success: 验证成功,请及时保存");
        // Verification still succeeds after environment is switched to 1.
        view.setValue("environment", "1", -1);
        verify("2", "success: 验证成功,请及时保存");
    }

    @Test
    public void refusesAnotherTaxNumberAWrongSignAndAnUnreachableServer() {
        view.setValue("taxnumber", "TAX999", -1);
        verify("1", "error: 验证失败，税号不匹配");
        view.setValue("taxnumber", "TAX100", -1);
        view.setValue("secretkey", "wrong", -1);
        verify("1", "error: 验证失败");
        // Pointing the proxy at port 1 makes the request fail, and only the start of the exception
        // message is checked.
        System.setProperty("http.proxyPort", "1");
        view.getNotifications().clear();
        view.itemClick("tbmain", "verify");
        assertTrue(view.getNotifications().get(0).startsWith("error: 验证信息异常"));
    }

    /** a new record takes the creating org's enterprise; a credential change resets the verification; the use org refills it */
    @Test
    public void defaultsAndRefreshesTheEnterprise() {
        assertEquals("报关总部", value(view, "name"));
        assertEquals("TAX100", value(view, "taxnumber"));
        verify("2", "success: 验证成功,请及时保存");
        // Changing a credential after a success resets validation to 0 and adds a tip after the
        // earlier success message.
        view.setValue("appkey", "ak2", -1);
        assertEquals("0", value(view, "validation"));
        assertEquals(Arrays.asList("success: 验证成功,请及时保存", "tip: 验证状态已更新为未验证，请重新验证"),
            view.getNotifications());
        view.setValue("useorg", 101L, -1);
        assertEquals("分部", value(view, "name"));
        assertEquals("TAX101", value(view, "taxnumber"));
        // Switching back to org 100 leaves name and tax number null rather than the values shown
        // when the form opened.
        view.setValue("useorg", 100L, -1);
        assertNull(value(view, "name"));
        assertNull(value(view, "taxnumber"));
    }
}
