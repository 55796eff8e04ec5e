/*
 * Tests the invoice permission list, with its service tree and toolbar actions, over seven
 * permission rows whose servergroup values '0', '1' and '2' match the tree nodes the tests click.
 * The act helper clicks a node, selects rows, clears notifications, clicks a toolbar item and
 * returns the first new message or null. Authorising and syncing end in licence refusals, while
 * cancelling changes the row and then reports its refused sync. Sync calls are checked through the
 * last entry of LicenceStandIn.SYNCS.
 */
package kd.imc.bdm.formplugin.invoicepermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.imc.bdm.FormTest;
import kd.imc.bdm.common.helper.ImcLicenseServiceHelper;
import standin.LicenceStandIn;

public class InvoicePermissionListPluginTest extends FormTest {

    /**
     * %s is the product number and %d is the count of rows not synced; every test here expects a
     * count of 1.
     */
    private static final String REFUSED = "许可校验未通过：产品序列号%s下没有可用的产品订单许可，%d条授权数据未同步";

    private FormView view;

    @Before
    public void setUp() {
        // 864000000 ms is 10 days, so row 6 was cancelled ten days before the run, while row 3's
        // cancel time is long past.
        String recent = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 864000000L));
        // User 1 starts as admin. Row 4, the only row without an enterprise, is gone after the
        // list opens. Row 7 is an authorised service '1' row, paired with row 1 of service '0' in
        // the mixed-service refusals.
        data("{'bos_user':[{'id':1,'isadmin':true},{'id':2}],'bdm_enterprise_baseinfo':[{'id':11,'number':'TAX11'},"
            + "{'id':12,'number':'TAX12'},{'id':13,'number':'TAX13'},{'id':14,'number':'TAX14'}],'bdm_invoice_permission':["
            + "{'id':1,'epinfo':11,'servergroup':'0','authstate':'1','equipmenttype':'1','authdate':'2024-01-02'},"
            + "{'id':2,'epinfo':12,'servergroup':'0','authstate':'0','equipmenttype':'1'},"
            + "{'id':3,'epinfo':13,'servergroup':'1','authstate':'0','cancelpermissiontime':'2024-01-05'},"
            + "{'id':4,'servergroup':'2','authstate':'1'},"
            + "{'id':5,'epinfo':14,'servergroup':'0','authstate':'0','equipmenttype':'2'},"
            + "{'id':6,'epinfo':14,'servergroup':'1','authstate':'0','cancelpermissiontime':'" + recent + "'},"
            + "{'id':7,'epinfo':13,'servergroup':'1','authstate':'1'}]}");
        view = open("bdm_invoice_permission");
    }

    private DynamicObject row(long id) {
        return Store.get().find("bdm_invoice_permission", id);
    }

    private List<Object> listed() {
        return view.getListRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Clearing first makes index 0 the first message of this click. Node '-1' is refused as an
     * unsupported service.
     */
    private String act(String node, String item, Object... pks) {
        view.nodeClick("-1", node);
        view.select(pks);
        view.getNotifications().clear();
        view.itemClick("toolbarap", item);
        return view.getNotifications().isEmpty() ? null : view.getNotifications().get(0);
    }

    /** licence use per service in the tree, the warning row rebuilt (none: no licence), the list by node */
    @Test
    public void treeShowsLicenceUseAndListFollowsNode() {
        List<String> texts = view.getTreeModel().getRoot().getChildren().stream().map(TreeNode::getText)
            .collect(Collectors.toList());
        assertEquals(Arrays.asList("开票服务（1/0）", "收票服务（1/0）", "发票预警服务（0/0）"), texts);
        assertNull(row(4));
        // The list opens on service '0' and shows its rows 1, 2 and 5.
        assertEquals(Arrays.asList(1L, 2L, 5L), listed());
        assertEquals(false, view.getVisible().get("btnnew"));
        assertEquals(false, view.getVisible().get("flexpanel_treebtn"));
        // Service '1' lists rows 3, 6 and 7 and shows the select button, while service '2' hides
        // authorize.
        view.nodeClick("-1", "1");
        assertEquals(Arrays.asList(3L, 6L, 7L), listed());
        assertEquals(true, view.getVisible().get("btn_select"));
        view.nodeClick("-1", "2");
        assertEquals(false, view.getVisible().get("authorize"));
        view.select(1L);
        view.itemClick("toolbarap", "btn_refresh");
        assertTrue(view.getSelectedRows().isEmpty());
    }

    /** authorising ends in the licence refusal: no licence is left, nothing changes */
    @Test
    public void authorizeEndsInLicenceRefusal() {
        // Row 2 passes every selection check, so only the licence count refuses it. Its state
        // stays '0' and no confirm is raised.
        assertEquals("error: 剩余许可数量不够，请购买后再进行授权！", act("0", "authorize", 2L));
        assertEquals("0", row(2).getString("authstate"));
        assertNull(view.getConfirm());
    }

    @Test
    public void authorizeRefusesBadSelections() {
        // One refusal per case: no selection, the '-1' node, an already authorised row, mixed
        // device types '1' and '2', row 6 within its recent cancellation, and the older row 3,
        // which reaches the licence count.
        assertEquals("error: 请选择需要授权的记录!", act("0", "authorize"));
        assertEquals("error: 该服务暂不支持授权", act("-1", "authorize", 2L));
        assertEquals("error: 所选中的数据授权状态包含已授权的数据，不能再次进行授权！", act("0", "authorize", 1L));
        assertEquals("error: 所选中的数据设备类型不一致，不能批量进行授权！", act("0", "authorize", 2L, 5L));
        assertTrue(act("1", "authorize", 6L).startsWith("error: 税号TAX14在"));
        assertEquals("error: 剩余许可数量不够，请购买后再进行授权！", act("1", "authorize", 3L));
        // Store.load is given double-quoted JSON. Dropping user 1's admin flag makes the same
        // request fail on permission instead of licence.
        Store.get().load("{'bos_user':[{'id':1,'isadmin':false}]}".replace('\'', '"'));
        assertEquals("error: 无“授权”的操作权限，请联系管理员。", act("0", "authorize", 2L));
    }

    /** the dialog asks the issue number, the confirm cancels; the sync of the cancel is refused */
    @Test
    public void cancelPermission() {
        // Cancelling an authorised row first asks for the issue number, and the collect field
        // stays hidden for this service.
        act("0", "cancelpermission", 1L);
        FormView dialog = view.getChild();
        assertEquals(false, dialog.getVisible().get("collectproductnumber"));
        dialog.setValue("issueproductnumber", "PI-1", -1);
        dialog.click("btnok");
        assertEquals("PI-1", ImcLicenseServiceHelper.getProductNum(true));
        // Answering the confirm with Yes cancels row 1: its state and authorisation date are
        // cleared and a cancel time is set.
        view.answer(MessageBoxResult.Yes);
        DynamicObject cancelled = row(1);
        assertEquals("0", cancelled.getString("authstate"));
        assertNull(cancelled.get("authdate"));
        assertTrue(cancelled.getDate("cancelpermissiontime") != null);
        assertEquals(Arrays.asList("confirm: 取消授权后60天内不允许重新授权，在此期间该税号将无法进行开票/收票业务，确认是否取消？",
            "success: 取消授权成功。", "tip: " + String.format(REFUSED, "PI-1", 1)), view.getNotifications());
        // The cancel sync is sent with businessType '1', and the permission sync with '0'.
        assertEquals("1", LicenceStandIn.SYNCS.get(LicenceStandIn.SYNCS.size() - 1).getString("businessType"));
    }

    @Test
    public void cancelRefusesBadSelections() {
        // Refused cases: a row that is not authorised, rows from two services, and a cancel under
        // service '2'.
        assertEquals("error: 税号TAX12当前未授权，不可进行取消授权操作!", act("0", "cancelpermission", 2L));
        assertEquals("error: 所选服务类型不一致，不可进行取消授权操作!", act("0", "cancelpermission", 1L, 7L));
        assertEquals("error: 该服务暂不支持取消授权", act("2", "cancelpermission", 1L));
    }

    /** re-sending authorisations: the licence server's refusal is shown */
    @Test
    public void syncPermissionShowsRefusal() {
        Store.get().load("{'invsm_param_configuration':[{'config_type':'bdm_product_number','config_key':'issue','config_value':'PI-9'}]}".replace('\'', '"'));
        assertEquals("error: " + String.format(REFUSED, "PI-9", 1), act("0", "syncpermission", 1L));
        assertEquals("0", LicenceStandIn.SYNCS.get(LicenceStandIn.SYNCS.size() - 1).getString("businessType"));
        assertEquals("error: 税号TAX12非已授权，不可进行同步授权操作!", act("0", "syncpermission", 2L));
        assertEquals("error: 所选服务类型不一致，不可进行同步授权操作!", act("0", "syncpermission", 1L, 7L));
    }

    /** re-sending cancellations, after the dialog asks the collect number */
    @Test
    public void syncCancelPermissionShowsRefusal() {
        // The collect number is asked for in a dialog, and the refusal names the number entered.
        act("1", "synccancelpermission", 3L);
        FormView dialog = view.getChild();
        dialog.setValue("collectproductnumber", "PC-1", -1);
        dialog.click("btnok");
        assertEquals(Arrays.asList("error: " + String.format(REFUSED, "PC-1", 1)), view.getNotifications());
        // Row 1 is still authorised and row 2 was never cancelled, so both are refused.
        assertEquals("error: 税号TAX11已授权，不可进行同步取消授权操作!", act("0", "synccancelpermission", 1L));
        assertEquals("error: 税号TAX12未取消授权，不可进行同步取消授权操作!", act("0", "synccancelpermission", 2L));
    }

    /** the dialog shows the stored numbers; a blank one is deleted, a new one stored */
    @Test
    public void fillProductNumbers() {
        Store.get().load("{'invsm_param_configuration':[{'config_type':'bdm_product_number','config_key':'issue','config_value':'OLD'}]}".replace('\'', '"'));
        act("0", "fillproductnumber");
        FormView dialog = view.getChild();
        assertEquals("OLD", dialog.getModel().getValue("issueproductnumber"));
        // The tip is split on the platform line separator; the fourth line is the one about
        // releasing licences.
        String[] tip = ((String)dialog.getModel().getValue("tip")).split(System.lineSeparator());
        assertEquals("取消授权同步时，将释放该产品序列号下的产品订单的许可数量。", tip[3]);
        // Blanking a number removes its stored value, so getProductNum(true) returns null. The
        // collect number is stored new and read back with false.
        dialog.setValue("issueproductnumber", "", -1);
        dialog.setValue("collectproductnumber", "NEW", -1);
        dialog.click("btnok");
        assertNull(ImcLicenseServiceHelper.getProductNum(true));
        assertEquals("NEW", ImcLicenseServiceHelper.getProductNum(false));
    }

    @Test
    public void productNumberDialogShowsTheServiceField() {
        FormView dialog = open("bdm_fill_product_number", null, Collections.singletonMap("permissionType", "0"));
        assertEquals(true, dialog.getVisible().get("issueproductnumber"));
        assertEquals(false, dialog.getVisible().get("collectproductnumber"));
    }

    /** chosen enterprises get a collect permission, once each */
    @Test
    public void selectEnterprisesGrantsCollectPermission() {
        // Of the picks 11 and 13, only 11, which had no service '1' row, gets a new one. That row
        // comes last and is unauthorised.
        act("1", "btn_select");
        view.getChild().pick(11L, 13L);
        List<DynamicObject> rows = view.getListRows();
        assertEquals(4, rows.size());
        assertEquals("TAX11", rows.get(3).getString("epinfo.number"));
        assertEquals("0", rows.get(3).getString("authstate"));
    }
}
