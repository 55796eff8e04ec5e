/*
 * Covers the SMS setting bill form, its list, the save validator and the enable operation, using
 * seeded record 1 in status A and record 2 in status C. Tests read the form status and the toolbar
 * visibility map, where a null entry means no visibility was recorded for that key. Saved results
 * are checked through the store.
 */
package kd.imc.bdm.formplugin.customsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.imc.bdm.FormTest;
import kd.imc.bdm.formplugin.customsms.op.validator.SmsSettingSaveValidator;

public class SmsSettingTest extends FormTest {

    /**
     * Only the start of the notice is compared, so text appended after it does not break the
     * tests.
     */
    private static final String NOTICE = "message: 由于运营商政策原因，星河票据平台不再提供自定义短信签名功能，且已提交审批但未审批通过的数据不再审批。";

    @Before
    public void setUp() {
        // Record 1 carries a template and a buyername filter, while record 2's status C is what
        // keeps bar_edit hidden.
        data("{'bdm_sms_setting':[{'id':1,'billstatus':'A','formworkcontent':'您的发票已开具',"
            + "'filtertag':'{\\\"filterRow\\\":[{\\\"FieldName\\\":\\\"buyername\\\"}]}'},{'id':2,'billstatus':'C'}]}");
    }

    /** new opens editable with save only; saved opens read-only; edit and submit need a submittable status */
    @Test
    public void editsSmsSetting() {
        FormView view = open("bdm_sms_setting");
        assertEquals(OperationStatus.EDIT, view.getStatus());
        assertEquals(false, view.getVisible().get("submit_audit"));
        view.setValue("formworkcontent", "您好", -1);
        view.itemClick("tbmain", "bar_save");
        // Saving switches the form to view status, with edit shown and save hidden.
        assertEquals(OperationStatus.VIEW, view.getStatus());
        assertEquals(true, view.getVisible().get("bar_edit"));
        assertEquals(false, view.getVisible().get("bar_save"));
        // A filtertag containing filterRow is stored even though no filter was set.
        assertTrue(Store.get().find("bdm_sms_setting", view.getModel().getDataEntity().getPkValue())
            .getString("filtertag").contains("filterRow"));

        FormView saved = open("bdm_sms_setting", 1L, null);
        assertEquals(OperationStatus.VIEW, saved.getStatus());
        // For record 1, bar_edit's visibility is expected never to be set, while record 2 hides it
        // explicitly.
        assertEquals(null, saved.getVisible().get("bar_edit"));
        assertTrue(kd.imc.bdm.common.helper.SchemeHelper.getFilterStr(saved.getControl("filtercontrol")).contains("buyername"));
        assertEquals(false, open("bdm_sms_setting", 2L, null).getVisible().get("bar_edit"));
    }

    /** submit and add show the discontinued-signature notice; the list cancels the click */
    @Test
    public void tellsSignaturesAreDiscontinued() {
        FormView view = open("bdm_sms_setting", 1L, null);
        view.itemClick("tbmain", "submit_audit");
        assertTrue(view.getNotifications().get(0).startsWith(NOTICE));
        FormView list = open("bdm_sms_setting_list");
        list.itemClick("toolbarap", "btn_add");
        assertTrue(list.getNotifications().get(0).startsWith(NOTICE));
        // No form is opened after the add click, which shows the click was cancelled.
        assertTrue(list.getShownForms().isEmpty());
    }

    /**
     * Saves a new setting through the save operation and returns its last notification.
     */
    private static String save(String content, String reason) {
        FormView view = open("bdm_sms_setting");
        view.setValue("formworkcontent", content, -1);
        view.setValue("applyreason", reason, -1);
        view.operate("save");
        List<String> n = view.getNotifications();
        return n.get(n.size() - 1);
    }

    /** the template must be GBK text, the reason at most 140 GBK bytes, and the batch not empty */
    @Test
    public void validatesSmsTemplate() {
        // The surrogate pair encodes an emoji that GBK cannot represent, so the template is
        // refused.
        assertEquals("error: 模板内容包含不支持的字符", save("发票\uD83D\uDE00", ""));
        // Each 原 counts as two GBK bytes: 70 of them make 140 bytes and pass, while 71 make 142
        // and fail.
        assertEquals("error: 申请原因长度不能大于140个字节,一个汉字占两个字节", save("发票", new String(new char[71]).replace('\0', '原')));
        assertEquals("success: 保存成功", save("发票", new String(new char[70]).replace('\0', '原')));
        // An empty batch makes validate throw KDBizException instead of reporting a row error, and
        // fail() catches the case where nothing is thrown.
        SmsSettingSaveValidator validator = new SmsSettingSaveValidator();
        validator.setDataEntities(new ExtendedDataEntity[0]);
        try {
            validator.validate();
            fail();
        } catch (KDBizException e) {
            assertEquals("提交的数据不能为空", e.getMessage());
        }
    }

    /** enabling runs the (empty) enable plug-in and marks the setting enabled */
    @Test
    public void enablesSmsSetting() {
        // The enable flag is stored as the string 1.
        open("bdm_sms_setting", 1L, null).operate("enable");
        assertEquals("1", Store.get().find("bdm_sms_setting", 1L).getString("enable"));
    }
}
