package kd.imc.bdm.formplugin.alleinvoice;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.imc.bdm.FormTest;
import standin.EtaxStandIn;

public class EInvoiceAccountPluginTest extends FormTest {

    /** one tax number of tenant client01 (stubs/example/etax.json): 01 is known and manual, 02 automatic, 03 unknown */
    static final String DATA = "{'bos_user':[{'id':1,'name':'张三'}],"
        + "'bdm_enterprise_baseinfo':[{'id':10,'name':'深圳示例科技有限公司','number':'91440300MA5EXAMPLE'}],"
        + "'bdm_tax_city_info':[{'id':5,'name':'深圳市'}],"
        + "'bdm_einvoice_account':[{'id':1,'taxno':'91440300MA5EXAMPLE','epinfo':10,'cityname':'深圳市',"
        + "'clientid':'client01','clientsecret':'secret01','encryptkey':'k7Qz2mP9xW4tR8vB','tenantno':'T0001',"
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

    private Object row(String key, int row) {
        return view.getModel().getValue(key, row);
    }

    private EntryGrid grid() {
        return view.getControl("entryentity");
    }

    /** C1: each row's status comes from the login check; the automatic account is signed in, an unknown one blanks */
    @Test
    public void bindShowsLoginAndAuthStatus() {
        assertEquals(Arrays.asList("0", "1", ""), Arrays.asList(row("loginstatus", 0), row("loginstatus", 1),
            row("loginstatus", 2)));
        assertEquals(Arrays.asList("0", "1", ""), Arrays.asList(row("authstatus", 0), row("authstatus", 1),
            row("authstatus", 2)));
        assertEquals("1", row("logintype", 2));
        assertEquals(Arrays.asList("login"), grid().getHiddenItems().get(1));
        assertEquals(Arrays.asList("login", "auth"), grid().getHiddenItems().get(2));
    }
}
