/*
 * Tests the account edit form as opened from the account list of record 1. edit selects a grid
 * row, runs an operation and returns the child form. storedRows reads the saved record from the
 * store, so the checks see what was persisted rather than the form model. New accounts are checked
 * for duplicates, required values and default conflicts before they are added.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.imc.bdm.FormTest;

public class EInvoiceAccountEditPluginTest extends FormTest {

    private FormView accounts;

    @Before
    public void setUp() {
        data(EInvoiceAccountPluginTest.DATA);
        // Record 1 in the shared data holds three account rows, indexed 0 to 2.
        accounts = open("bdm_einvoice_account", 1L, null);
    }

    private FormView edit(String operation, int row) {
        ((EntryGrid)accounts.getControl("entryentity")).selectRows(row);
        accounts.operate(operation);
        return accounts.getChild();
    }

    private DynamicObjectCollection storedRows() {
        return Store.get().find("bdm_einvoice_account", 1L).getDynamicObjectCollection("entryentity");
    }

    /** modify fills the row and the invoice service's data, the password decrypted with the tenant key */
    @Test
    public void modifyFillsTheAccount() {
        FormView edit = edit("modifyaccount", 0);
        assertEquals("91440300MA5EXAMPLE", value(edit, "taxno"));
        assertEquals(5L, ((DynamicObject)value(edit, "cityname")).getPkValue());
        // Account, default flag and businesses come from row 0; the role, login types, key, secret
        // and password are expected from the invoice service.
        assertEquals(Arrays.asList("13800000001", "1", ",1,", "01", "1", "ak01", "as01", "pass01"),
            Arrays.asList(value(edit, "account"), value(edit, "isdefault"), value(edit, "defaultbusiness"),
                value(edit, "etaxroletype"), value(edit, "logintypes"), value(edit, "appkey"), value(edit, "appsecret"),
                value(edit, "password")));
        assertEquals("张三", ((DynamicObject)((DynamicObjectCollection)value(edit, "user")).get(0))
            .getDynamicObject("fbasedataid").getString("name"));
        // The account number is locked when modifying.
        assertEquals(false, edit.getEnabled().get("account"));
    }

    /** a new account already stored for the tax number is refused before anything is sent */
    @Test
    public void duplicateNewAccountIsRefused() {
        FormView edit = edit("newaccount", 0);
        // Row 1 of the same tax number already holds this account.
        edit.setValue("account", "13800000002", -1);
        edit.operate("save");
        assertEquals(Arrays.asList("tip: 税号[91440300MA5EXAMPLE]，电子税局账号:[13800000002]已存在。"), edit.getNotifications());
        assertEquals(false, edit.isClosed());
    }

    /** a new account is registered at the e-tax bureau, added as an enabled row, and the form closes */
    @Test
    public void newAccountIsRegisteredAndAdded() {
        FormView edit = edit("newaccount", 0);
        edit.setValue("account", "13800000009", -1);
        edit.setValue("password", "pass09", -1);
        edit.setValue("etaxroletype", "03", -1);
        edit.setValue("isdefault", "1", -1);
        edit.setValue("defaultbusiness", ",2,", -1);
        edit.operate("save");
        assertEquals(true, edit.isClosed());
        assertEquals("success", edit.getReturnData());
        // The index is 3 because the three existing rows come first; role 03 is stored as account
        // type 3, and the login type as 0.
        DynamicObject added = (DynamicObject)storedRows().get(3);
        assertEquals(Arrays.asList("13800000009", "3", "1", "0", "1", ",2,"), Arrays.asList(added.getString("account"),
            added.getString("accounttype"), added.getString("isenable"), added.getString("logintype"),
            added.getString("isdefault"), added.getString("defaultbusiness")));
        // The success message lands on the list form, which now has four rows.
        assertEquals("success: 操作成功。", accounts.getNotifications().get(0));
        assertEquals(4, accounts.getModel().getEntryEntity("entryentity").size());
        // the e-tax bureau now knows it: the edit form reads its password back
        edit = edit("modifyaccount", 3);
        assertEquals(Arrays.asList("pass09", "03", "0"), Arrays.asList(value(edit, "password"), value(edit, "etaxroletype"),
            value(edit, "logintypes")));
    }

    /** the service's refusal and a second default for a business stop the save */
    @Test
    public void refusedOrSecondDefaultIsNotAdded() {
        // The first save lacks a password; the second conflicts with row 0, which is already the
        // default for business 1.
        FormView edit = edit("newaccount", 0);
        edit.setValue("account", "13800000008", -1);
        edit.operate("save");
        edit.setValue("password", "pass08", -1);
        edit.setValue("isdefault", "1", -1);
        edit.setValue("defaultbusiness", "1", -1);
        edit.operate("save");
        assertEquals(Arrays.asList("error: 电子税局账号和密码不能为空", "error: 新增失败，默认业务包含开票管理的默认账号只能有1个!"),
            edit.getNotifications());
        // Neither refused save adds a row.
        assertEquals(3, storedRows().size());
        assertEquals(false, edit.isClosed());
    }
}
