/*
 * Drives the mail-setting forms through FormTest's open, value and data helpers, using one seeded
 * invoice mail (id 1) and one seeded red-confirm mail (id 2) whose stored bodies, filter and item
 * fields the tests read back. Each test opens a form, sets values or clicks controls, and then
 * checks control text, model values, child-form parameters, notifications or stored rows. A child
 * form reached through getChild answers its parent with returnDataToParent and then close. The
 * private helpers text, show, testing and fieldSelect keep each test to a few lines by reading one
 * control or opening one configured form.
 */
package kd.imc.bdm.formplugin.custommail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.TransferContainer;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.imc.bdm.FormTest;
import standin.MailStandIn;
import standin.StandInServer;

public class MailSettingTest extends FormTest {

    @Before
    public void setUp() {
        // The filter_tag JSON sits inside the JSON data string, so its quotes are escaped twice,
        // and the stored value becomes {"filterRow":[{"FieldName":"buyername"}]}. Record 1
        // supplies the body and buyername filter that setsUpInvoiceMail reads back. Record 2
        // supplies itemmultifields goodsname,num for the item tip in setsUpRedConfirmMail.
        data("{'bos_org':[{'id':100,'name':'示例组织'}],'bdm_mail':[{'id':1,'number':'M1','mailbody_tag':'<p>body</p>',"
            + "'filter_tag':'{\\\"filterRow\\\":[{\\\"FieldName\\\":\\\"buyername\\\"}]}'}],"
            + "'bdm_mail_redconfirm':[{'id':2,'number':'R1','mailbody_tag':'x','itemmultifields':'goodsname,num'}]}");
    }

    /**
     * Reads the displayed text of whichever control the key names: Label text, then Html content,
     * and otherwise a cast to RichTextEditor, so a key naming any other control type throws
     * ClassCastException.
     */
    private static String text(FormView view, String key) {
        Object c = view.getControl(key);
        return c instanceof Label ? ((Label)c).getText() : c instanceof Html ? ((Html)c).getContent()
            : ((RichTextEditor)c).getText();
    }

    /**
     * Opens the preview form with no primary key and only the pagetype parameter, which selects
     * the template shown in htmlap.
     */
    private static FormView show(String pageType) {
        return open("bdm_mail_show", null, Collections.<String, Object>singletonMap("pagetype", pageType));
    }

    /** the invoice sample, the red-confirm preset template filled with sample data, nothing for other types */
    @Test
    public void previewsTemplates() {
        assertTrue(text(show("invoice"), "htmlap").contains("94117473"));
        assertTrue(text(show("redconfirm"), "htmlap").contains("提交了红字确认单44010023081100000001，红冲原因：红冲原因"));
        // The item page type gives an empty string, not null, as its preview content.
        assertEquals("", text(show("redconfirmitem"), "htmlap"));
    }

    /** a new invoice mail gets a number, the YXSZ000001 bodies and the default merge fields */
    @Test
    public void setsUpInvoiceMail() {
        FormView view = open("bdm_mail");
        // The number is generated on open as the prefix followed by exactly six digits, for
        // example YXSZ000001.
        assertTrue(value(view, "number").toString().matches("YXSZ\\d{6}"));
        assertEquals("DONE", value(view, "epinfos"));
        assertTrue(text(view, "mailbodyedit").contains("附件是发票号码为${invoiceno}"));
        // The tip label lists the captions of the default merge fields in the same order as
        // multifields, joined by underscores instead of commas.
        assertEquals("buyername,totalamount,invoicecode,invoiceno,issuetime", value(view, "multifields"));
        assertEquals("购方名称_价税合计_发票代码_发票号码_开票日期", text(view, "labelap1"));
        // Setting mailtempoption to 1 and then sendinvoiceoption to 0 leaves mailtempoption at 0,
        // so the later change resets the template style.
        view.setValue("mailtempoption", "1", -1);
        view.setValue("sendinvoiceoption", "0", -1);
        assertEquals("0", value(view, "mailtempoption"));
        // Opening with primary key 1 loads the seeded record, so the editor shows the stored
        // mailbody_tag and the filter grid is rebuilt from filter_tag.
        FormView saved = open("bdm_mail", 1L, null);
        assertEquals("<p>body</p>", text(saved, "mailbodyedit"));
        FilterGrid grid = saved.getControl("filtercontrol");
        // The grid offers exactly these three fields in this order, while the condition read back
        // from the grid still names buyername.
        assertEquals(Arrays.asList("salername", "buyername", "issuetype"), grid.getFilterFieldKeys());
        assertTrue(kd.imc.bdm.common.helper.SchemeHelper.getFilterStr(grid).contains("buyername"));
    }

    /** a new red-confirm mail gets an RYXSZ number, the RYZYXSZ01_s body and the default field tip */
    @Test
    public void setsUpRedConfirmMail() {
        FormView view = open("bdm_mail_redconfirm");
        // Red-confirm numbers use the RYXSZ prefix with the same six digits.
        assertTrue(value(view, "number").toString().matches("RYXSZ\\d{6}"));
        assertTrue(text(view, "mailbodyedit").contains("提交了红字确认单${number}"));
        assertEquals("录入方身份_申请日期_购买方名称_销售方名称_红字确认单编号_原蓝票代码_原蓝票号码", text(view, "labelap1"));
        // Only the first filter field key is checked here.
        assertEquals("redreason", ((FilterGrid)view.getControl("filtercontrol")).getFilterFieldKeys().get(0));
        // Reopening record 2 turns its itemmultifields value goodsname,num into the item tip, with
        // one caption per field joined by an underscore.
        assertEquals("商品名称_数量", text(open("bdm_mail_redconfirm", 2L, null), "itemlabelap"));
    }

    /** the field picker opens with the form key and the current fields; its answer sets fields and tip */
    @Test
    public void choosesMergeFields() {
        FormView view = open("bdm_mail");
        // The choosefield click opens the field picker as a child form, and its formkey parameter
        // tells the picker which candidate list to offer.
        view.click("choosefield");
        FormView child = view.getChild();
        assertEquals("bdm_customs_field_config", child.getFormId());
        assertEquals("sim_vatinvoice", child.getFormShowParameter().getCustomParam("formkey"));
        // The returned comma-separated ids replace multifields unchanged and are shown again as
        // captions in the same order: invoiceno,buyername becomes 发票号码_购方名称.
        child.returnDataToParent("invoiceno,buyername");
        child.close();
        assertEquals("invoiceno,buyername", value(view, "multifields"));
        assertEquals("发票号码_购方名称", text(view, "labelap1"));

        FormView red = open("bdm_mail_redconfirm", 2L, null);
        red.click("itemchoosefield");
        assertEquals("redconfirmitem", red.getChild().getFormShowParameter().getCustomParam("formkey"));
        ((TransferContainer)red.getChild().getControl("transfercontainerap")).setSelectedData(new ArrayList<>());
        red.getChild().click("btnok");
        assertEquals("", value(red, "itemmultifields"));
        assertEquals("", text(red, "itemlabelap"));
    }

    /** the preview gets the title with sample values, and the body only for the custom style */
    @Test
    public void previewsEditedMail() {
        FormView view = open("bdm_mail");
        // With the default template style, the preview receives the title with ${invoiceno} filled
        // from the sample data and no mailbody parameter at all.
        view.setValue("mailtitle", "发票${invoiceno}", -1);
        view.itemClick("tbmain", "btn_show");
        Map<String, Object> params = view.getChild().getFormShowParameter().getCustomParams();
        assertEquals("发票94117473", params.get("mailtitle"));
        assertEquals(null, params.get("mailbody"));
        // After mailtempoption is switched to 1, the edited editor text is sent as mailbody with
        // its placeholder filled.
        view.setValue("mailtempoption", "1", -1);
        ((RichTextEditor)view.getControl("mailbodyedit")).setText("<p>${buyername}</p>");
        view.itemClick("tbmain", "btn_show");
        assertEquals("<p>示例购方有限公司</p>", view.getChild().getFormShowParameter().getCustomParam("mailbody"));
        assertTrue(text(view.getChild(), "htmlap").contains("94117473"));
        // A red-confirm mail opens its preview with pagetype redconfirm, the same parameter
        // previewsTemplates passes to show.
        FormView red = open("bdm_mail_redconfirm");
        red.itemClick("tbmain", "btn_show");
        assertEquals("redconfirm", red.getChild().getFormShowParameter().getCustomParam("pagetype"));
    }

    /**
     * Opens a new red-confirm mail, applies the alternating name/value pairs, presses btn_testing
     * and returns only the latest notification. An odd argument count throws
     * ArrayIndexOutOfBoundsException, and a name that is not a String fails the cast.
     */
    private static String testing(Object... fields) {
        FormView view = open("bdm_mail_redconfirm");
        for (int i = 0; i < fields.length; i += 2) {
            view.setValue((String)fields[i], fields[i + 1], -1);
        }
        view.itemClick("tbmain", "btn_testing");
        return view.getNotifications().get(view.getNotifications().size() - 1);
    }

    /** the SMTP stand-in accepts its account and refuses a wrong password */
    @Test
    public void testsMailServer() {
        // MailStandIn.address() gives the server address that both connection tests use.
        String address = MailStandIn.address();
        assertEquals("success: 邮箱服务器连接成功", testing("username", "sender@example.com", "password", "secret",
            "serveraddress", address, "sendemail", "sender@example.com"));
        // A wrong password gives a failure message that carries the server's reply code 535 after
        // a fixed prefix, so only the start of the message is compared.
        assertTrue(testing("username", "sender@example.com", "password", "wrong", "serveraddress", address,
            "sendemail", "a@b.c").startsWith("error: 邮箱服务器连接失败：535"));
    }

    /** modern auth needs its tenant setting; each missing field and a non-ASCII address give a tip */
    @Test
    public void refusesIncompleteMailServer() {
        // With modernauth on, the tenant setting under mail_modern_auth decides the result:
        // without it a tip is shown, and once it is set the test succeeds even though no account
        // field is filled.
        assertEquals("tip: 未配置现代认证参数信息(不是现代认证邮箱请勿开启)", testing("modernauth", true));
        StandInServer.setting("mail_modern_auth", "tenant", "t1");
        assertEquals("success: 邮箱服务器连接成功", testing("modernauth", true));
        // Without modern auth, the required fields are checked in this order: user account,
        // password, server address, sender mailbox. Only the first empty field is reported, and
        // each call fills one more field to reach the next tip.
        assertEquals("tip: 请按要求填写\"用户账号\"。", testing());
        assertEquals("tip: 请按要求填写\"密码\"。", testing("username", "u"));
        assertEquals("tip: 请按要求填写\"服务器地址\"。", testing("username", "u", "password", "p"));
        assertEquals("tip: 请按要求填写\"发件邮箱\"。", testing("username", "u", "password", "p", "serveraddress", "s"));
        // With all four fields filled, a server address containing 邮件 is refused with its own tip.
        assertEquals("tip: 服务器地址不能包含文字。",
            testing("username", "u", "password", "p", "serveraddress", "邮件.cn", "sendemail", "a@b.c"));
    }

    /** saving keeps the edited bodies and the filter condition; MailSaveOp adds no check */
    @Test
    public void savesEditedBodies() {
        // Both editors and the filter grid are changed through their controls rather than the
        // model, and saving must copy them into mailbody_tag, multimailbody_tag and filter_tag of
        // the stored row.
        FormView view = open("bdm_mail");
        ((RichTextEditor)view.getControl("mailbodyedit")).setText("<p>new</p>");
        ((RichTextEditor)view.getControl("multimailbodyedit")).setText("<p>multi</p>");
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(Collections.<String, Object>singletonMap("FieldName", "salername"));
        ((FilterGrid)view.getControl("filtercontrol")).SetValue(condition);
        view.itemClick("tbmain", "bar_save");
        assertTrue(view.getNotifications().contains("success: 保存成功"));
        // The primary key is read after the save, so it names the newly stored row that
        // Store.get().find looks up.
        Object pk = view.getModel().getDataEntity().getPkValue();
        assertEquals("<p>new</p>", Store.get().find("bdm_mail", pk).getString("mailbody_tag"));
        assertEquals("<p>multi</p>", Store.get().find("bdm_mail", pk).getString("multimailbody_tag"));
        assertTrue(Store.get().find("bdm_mail", pk).getString("filter_tag").contains("salername"));
    }

    /**
     * Opens the field-select dialog with candidates a and b (filedMap maps id to caption), b as
     * the current file name, remarkId 9 and the given remarkType.
     */
    private static FormView fieldSelect(String remarkType) {
        Map<String, Object> params = new HashMap<>();
        params.put("filename", "b");
        params.put("filedMap", "{\"a\":\"A\",\"b\":\"B\"}");
        params.put("remarkType", remarkType);
        params.put("remarkId", "9");
        return open("bdm_mail_field_select", null, params);
    }

    /** the transfer list preselects the file name; ok returns the ids, or goes on to the remark dialog */
    @Test
    public void picksFileNameOrRemarkFields() {
        // Without a remarkType, btn_ok returns the selected ids directly and closes the dialog.
        FormView view = fieldSelect(null);
        kd.bos.form.control.TransferContainer transfer = view.getControl("transfercontainerap");
        assertEquals(2, transfer.getNodes().size());
        assertEquals(Collections.singletonList("b"), transfer.getSelectedIds());
        view.click("btn_ok");
        assertEquals("b", view.getReturnData());
        assertTrue(view.isClosed());

        // With remarkType 1, btn_ok opens the remark editor and passes remarkId along. When the
        // editor answers with a map, the dialog returns selectKeys as the id list and selected as
        // that map in JSON text.
        FormView remark = fieldSelect("1");
        remark.click("btn_ok");
        FormView child = remark.getChild();
        assertEquals("bdm_remark_select_edit", child.getFormId());
        assertEquals("9", child.getFormShowParameter().getCustomParam("remarkId"));
        child.returnDataToParent(Collections.singletonMap("b", "x"));
        child.close();
        assertEquals("b", ((Map<?, ?>)remark.getReturnData()).get("selectKeys"));
        assertEquals("{\"b\":\"x\"}", ((Map<?, ?>)remark.getReturnData()).get("selected"));
    }

    /** no field and more than 20 fields are refused */
    @Test
    public void refusesEmptyOrLongFieldSelection() {
        FormView view = fieldSelect(null);
        kd.bos.form.control.TransferContainer transfer = view.getControl("transfercontainerap");
        // An empty selection is refused with the first tip.
        transfer.setSelectedData(new java.util.ArrayList<>());
        view.click("btn_ok");
        assertEquals("tip: 请至少选择一个字段作为文件名。", view.getNotifications().get(0));
        // Only the count matters here: 21 null entries exceed the limit of 20 and produce the
        // second notification.
        transfer.setSelectedData(Arrays.asList(new Object[21]));
        view.click("btn_ok");
        assertEquals("tip: 选择字段不能超过20行", view.getNotifications().get(1));
    }
}
