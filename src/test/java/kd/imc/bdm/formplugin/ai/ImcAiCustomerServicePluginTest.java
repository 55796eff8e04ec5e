/*
 * Checks the single init message that the AI customer service form sends to its custom control,
 * first with only the env setting and then with extra configuration rows.
 */
package kd.imc.bdm.formplugin.ai;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import kd.bos.ext.form.control.CustomControl;
import kd.imc.bdm.FormTest;

public class ImcAiCustomerServicePluginTest extends FormTest {

    /**
     * The config text is appended after the env row inside the same JSON array, so it must start
     * with a comma; an empty string leaves env as the only setting.
     */
    private static Map<String, Object> sent(String config) {
        // Enterprise 6 holds permissions 7 and 8, and enterprise 5 holds only permission 9, with
        // server group 1; the expected message carries enterprise 5's name and number, not
        // enterprise 6's.
        data("{'bos_devportal_bizapp':[{'id':1,'number':'bdm','name':'基础资料'}],"
            + "'bos_user':[{'id':1,'name':'张三','phone':'13800000000','email':'z@example.com'}],"
            + "'bdm_enterprise_baseinfo':[{'id':5,'number':'91440300TAX0000001','name':'甲公司'},{'id':6,'number':'X','name':'乙'}],"
            + "'bdm_invoice_permission':[{'id':7,'epinfo':6,'servergroup':'0','authstate':'0'},"
            + "{'id':8,'epinfo':6,'servergroup':'2','authstate':'1'},{'id':9,'epinfo':5,'servergroup':'1','authstate':'1'}],"
            + "'invsm_param_configuration':[{'id':1,'config_type':'aiCustomService','config_key':'env','config_value':'test'}"
            + config + "]}");
        List<Map<String, Object>> data = open("bdm_ai_customer_service").<CustomControl>getControl("aicustomcontrolap")
            .getSentData();
        // The form must send exactly one message when it opens.
        assertEquals(1, data.size());
        return data.get(0);
    }

    /** the app, caption, authorised enterprise, user and settings go to the custom control */
    @Test
    public void initSendsUserCompanyAndSettings() {
        Map<String, Object> data = sent("");
        // Copying into a TreeMap sorts the keys, so the comparison does not depend on the map's
        // order; with no extra config the version is CONSTELLATION and sidebar is 0.
        assertEquals("{appName=基础资料, caption=智能客服, companyName=甲公司, email=z@example.com, env=test, "
            + "errCode=0000, eventKey=init, language=zh_CN, name=张三, phone=13800000000, sidebar=0, "
            + "taxNo=91440300TAX0000001, version=CONSTELLATION}", new TreeMap<>(data).toString());
    }

    /** a filled fpyiv_conifg picks the other version; a configured sidebar mode is passed on */
    @Test
    public void configChoosesVersionAndSidebar() {
        Map<String, Object> data = sent(",{'id':2,'config_type':'fpyiv_conifg','config_key':'url','config_value':'u'},"
            + "{'id':3,'config_type':'sidebar','config_key':'sidebar_open_mode','config_value':'1'}");
        assertEquals("KDGALAXY", data.get("version"));
        assertEquals("1", data.get("sidebar"));
    }
}
