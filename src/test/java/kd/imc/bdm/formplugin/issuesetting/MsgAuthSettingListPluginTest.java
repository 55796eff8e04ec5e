/*
 * Checks the bdm_msg_auth_setting list's batch edit and batch new dialogs against seeded settings
 * for orgs 100 and 101, with org 102 left without one, plus the org-to-taxpayer lookup on
 * bdm_add_stcode. Results are read from the store: phone joins the saved checkphone with the
 * modifier's id, so "11" means value 1 written by user 1.
 */
package kd.imc.bdm.formplugin.issuesetting;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.FormTest;

public class MsgAuthSettingListPluginTest extends FormTest {

    private FormView list;

    @Before
    public void setUp() {
        data("{'bos_user':[{'id':1}],'bos_org':[{'id':100},{'id':101},{'id':102}],"
            + "'bdm_msg_auth_setting':[{'id':1,'orgid':100,'checkphone':'0'},{'id':2,'orgid':101,'checkphone':'0'}]}");
        list = open("bdm_msg_auth_setting_list");
    }

    private String phone(long org) {
        // get(0) assumes exactly one row per org, which batch new must keep by updating existing
        // rows instead of adding new ones.
        DynamicObject row = Store.get().query("bdm_msg_auth_setting", new QFilter("orgid", "=", org).toArray()).get(0);
        return row.getString("checkphone") + row.getDynamicObject("modifier").getPkValue();
    }

    /** batch edit sets the push type on the selected rows */
    @Test
    public void batchEditUpdatesSelection() {
        list.itemClick("toolbarap", "batchedit");
        // Without a selection no dialog opens, only the tip.
        assertEquals(Arrays.asList("tip: 请先选择需要修改的记录"), list.getNotifications());
        list.select(2L);
        list.itemClick("toolbarap", "batchedit");
        FormView dialog = list.getChild();
        // Batch edit hides the org multi-select, since its targets are the selected rows.
        assertEquals(false, dialog.getVisible().get("mulbasedatafield"));
        dialog.setValue("checkphone", "1", -1);
        dialog.click("btnok");
        assertEquals("11", phone(101));
        // Row 1 was not selected and keeps 0, and the list selection is cleared after saving.
        assertEquals("0", Store.get().find("bdm_msg_auth_setting", 1L).getString("checkphone"));
        assertEquals(0, list.getSelectedRows().size());
    }

    /** batch new updates orgs that have a row and adds rows for the others */
    @Test
    public void batchNewAddsMissingOrgs() {
        list.itemClick("toolbarap", "batchnew");
        FormView dialog = list.getChild();
        // The first OK, with nothing filled, gives the org tip; the second, with orgs but no push
        // type, gives the push-setting tip.
        dialog.click("btnok");
        dialog.setValue("mulbasedatafield", new Object[] {100L, 102L}, -1);
        dialog.click("btnok");
        assertEquals(Arrays.asList("tip: 组织不能为空", "tip: 推送设置不能为空"), dialog.getNotifications());
        dialog.setValue("checkphone", "1", -1);
        dialog.click("btnok");
        assertEquals("11", phone(100));
        assertEquals("11", phone(102));
        // Org 100 was updated in place and org 102 was added, so two seeded rows plus one make
        // three.
        assertEquals(3, Store.get().query("bdm_msg_auth_setting", new QFilter[0]).size());
    }

    /** an org's taxpayer is shown, and blanked when the org has no record */
    @Test
    public void orgShowsTaxpayer() {
        data("{'bdm_enterprise_baseinfo':[{'id':7,'number':'T7','name':'企业'}],'bdm_org':[{'id':5,'epinfo':7}]}");
        FormView view = open("bdm_add_stcode");
        view.setValue("orgid", 5L, -1);
        // Both values are concatenated, so "T7企业" means the tax number and name of enterprise 7
        // bound to org 5.
        assertEquals("T7企业", value(view, "eptaxno") + "" + value(view, "epname"));
        // An org object with id 9, for which no bdm_org record exists, is set through the model;
        // both fields must become empty strings, since a null would concatenate as "null".
        view.getModel().setValue("orgid", new DynamicObject(Store.get().find("bdm_org", 5L).getDataEntityType()) {
            { set("id", 9L); }
        });
        assertEquals("", value(view, "eptaxno") + "" + value(view, "epname"));
    }
}
