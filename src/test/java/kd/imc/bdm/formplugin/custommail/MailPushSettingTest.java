/*
 * Tests two mail push settings forms. The batch push strategy is checked for its filter grid, org
 * and save checks. The red confirmation push is checked for its number, push time and mail type
 * checks. A list save is also checked: it validates every selected record and joins their errors.
 */
package kd.imc.bdm.formplugin.custommail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.imc.bdm.FormTest;
import standin.StandInServer;

public class MailPushSettingTest extends FormTest {

    @Before
    public void setUp() {
        // Strategy 1 already holds priority 1 in org 100; its filter_tag is a JSON condition
        // stored as a string, so the inner quotes are escaped.
        data("{'bos_org':[{'id':100,'name':'示例组织'}],'bdm_mail_batchpush':[{'id':1,'number':'P1','createorg':100,"
            + "'priority':'1','mailsendtype':'0','filter_tag':'{\\\"filterRow\\\":[{\\\"FieldName\\\":\\\"buyername\\\"}]}'}],"
            + "'bdm_mail_redpush':[{'id':5,'number':'R5','pushtimes':',1,','entryentity':[{'mailtype':'1'},{'mailtype':'2'}]}]}");
    }

    private static FilterGrid grid(FormView view) {
        return view.getControl("filtergridap");
    }

    /** grid fields from the config's labelled header fields plus buyername; condition and org restored */
    @Test
    public void setsUpBatchPushStrategy() {
        // The configured field list includes items, which is not expected among the grid's fields.
        StandInServer.setting("sim_config", "sim_mail_field_config", "invoiceno,items,remark");
        FormView view = open("bdm_mail_batchpush", 1L, null);
        assertEquals(Arrays.asList("invoiceno", "remark", "buyername"), grid(view).getFilterFieldKeys());
        // The condition is restored from filter_tag.
        assertTrue(kd.imc.bdm.common.helper.SchemeHelper.getFilterStr(grid(view)).contains("buyername"));
        assertEquals(100L, view.getModel().getDataEntity().getDynamicObject("org").getPkValue());
        BeforeFilterF7SelectEvent f7 = new BeforeFilterF7SelectEvent(grid(view), "bdm_operator_info");
        grid(view).getBeforeF7SelectListeners().get(0).beforeF7Select(f7);
        // Opening the operator F7 from the grid adds one custom filter.
        assertEquals(1, f7.getCustomQFilters().size());
    }

    /** the group rule shows only for send type 1 */
    @Test
    public void showsGroupRuleBySendType() {
        FormView view = open("bdm_mail_batchpush");
        assertEquals(false, view.getVisible().get("mailsendgrouprule"));
        view.setValue("mailsendtype", "1", -1);
        assertEquals(true, view.getVisible().get("mailsendgrouprule"));
        view.setValue("mailsendtype", "0", -1);
        assertEquals(false, view.getVisible().get("mailsendgrouprule"));
    }

    /** condition, priority, send type, rule and a free priority in the org are required in that order */
    @Test
    public void validatesBatchPushOnSave() {
        FormView view = open("bdm_mail_batchpush");
        // n is read again after each save, so the test relies on it being the view's live list.
        List<String> n = view.getNotifications();
        view.operate("save");
        assertEquals("error: 请按要求填写\"启动条件\"。至少设置一条过滤条件。", n.get(n.size() - 1));
        FilterCondition condition = new FilterCondition();
        // One filter row is enough to pass the condition check.
        condition.getFilterRow().add(Collections.<String, Object>singletonMap("FieldName", "buyername"));
        grid(view).SetValue(condition);
        view.operate("save");
        assertEquals("error: 优先级不能为空", n.get(n.size() - 1));
        view.setValue("priority", "1", -1);
        view.operate("save");
        assertEquals("error: 推送方式不能为空", n.get(n.size() - 1));
        view.setValue("mailsendtype", "1", -1);
        view.operate("save");
        assertEquals("error: 推送规则不能为空", n.get(n.size() - 1));
        view.setValue("mailsendgrouprule", "0", -1);
        view.operate("save");
        // Priority 1 clashes with strategy 1 in the same org.
        assertEquals("error: 组织示例组织已经存在优先级为1的批量邮箱推送策略", n.get(n.size() - 1));
        view.setValue("priority", "2", -1);
        view.operate("save");
        assertEquals("success: 保存成功", n.get(n.size() - 1));
        // The saved strategy's createorg is the request context's org 100.
        assertEquals(100L, Store.get().query("bdm_mail_batchpush", new QFilter("priority", "=", "2").toArray()).get(0).getDynamicObject("createorg").getPkValue());
    }

    /** a new push setting gets a number and the org; the custom time shows only for option 3 */
    @Test
    public void setsUpRedConfirmPush() {
        FormView view = open("bdm_mail_redpush");
        assertTrue(view.getModel().getValue("number").toString().startsWith("RCMS_"));
        assertEquals(100L, view.getModel().getDataEntity().getDynamicObject("createorg").getPkValue());
        assertEquals(false, view.getVisible().get("pushtimecustom"));
        // Option 3 is in ",1,3,", so the custom time field appears.
        view.setValue("pushtimes", ",1,3,", -1);
        assertEquals(true, view.getVisible().get("pushtimecustom"));
    }

    /**
     * Entry rows are joined with commas, so passing no mail types gives an empty entry list;
     * record 6 is loaded into the store before the form opens, and the form's last message is
     * returned.
     */
    private static String saveRedPush(String pushTimes, String... mailTypes) {
        StringBuilder rows = new StringBuilder();
        for (String type : mailTypes) {
            rows.append(rows.length() == 0 ? "" : ",").append("{'mailtype':'").append(type).append("'}");
        }
        Store.get().load(("{'bdm_mail_redpush':[{'id':6,'number':'R6','pushtimes':'" + pushTimes
            + "','entryentity':[" + rows + "]}]}").replace('\'', '"'));
        FormView view = open("bdm_mail_redpush", 6L, null);
        view.operate("save");
        return view.getNotifications().get(view.getNotifications().size() - 1);
    }

    /** mail types must be one to three distinct rows; custom push time needs its value */
    @Test
    public void validatesRedConfirmPushOnSave() {
        // No rows gives the empty error; "1,2,3,1" and "1,1" both give the duplicate error, so
        // four rows with a repeat fail on the repeat; ",1,3," without a custom time fails on that;
        // two distinct types under ",1," save.
        assertEquals("error: 邮件类型不能为空", saveRedPush(",1,"));
        assertEquals("error: 邮件类型不能重复", saveRedPush(",1,", "1", "2", "3", "1"));
        assertEquals("error: 邮件类型不能重复", saveRedPush(",1,", "1", "1"));
        assertEquals("error: 自定义时间节点选择不能为空", saveRedPush(",1,3,", "1"));
        assertEquals("success: 保存成功", saveRedPush(",1,", "1", "2"));
    }

    private static String saveSelected(String entity, Object... pks) {
        // Saves through a list view, so several selected records go through one operation.
        ListShowParameter p = new ListShowParameter();
        p.setFormId(entity);
        FormView list = Host.open(p, null);
        list.select(pks);
        list.operate("save");
        return list.getNotifications().get(list.getNotifications().size() - 1);
    }

    /** a save of several records checks each of them, not only up to the first that fails */
    @Test
    public void batchSaveChecksEveryRecord() {
        // Strategy 2 lacks a priority, and strategy 3 takes priority 1, which strategy 1 already
        // holds; red push 6 has no mail type rows, and red push 7 repeats type 1.
        Store.get().load(("{'bdm_mail_batchpush':[{'id':2,'number':'P2','createorg':100,'mailsendtype':'0','filter_tag':'x'},"
            + "{'id':3,'number':'P3','createorg':100,'priority':'1','mailsendtype':'0','filter_tag':'x'}],"
            + "'bdm_mail_redpush':[{'id':6,'number':'R6','pushtimes':',1,'},{'id':7,'number':'R7','pushtimes':',1,',"
            + "'entryentity':[{'mailtype':'1'},{'mailtype':'1'}]}]}").replace('\'', '"'));
        // Each record's message appears, joined by a newline in one notification.
        assertEquals("error: 优先级不能为空\n组织示例组织已经存在优先级为1的批量邮箱推送策略", saveSelected("bdm_mail_batchpush", 2L, 3L));
        assertEquals("error: 邮件类型不能为空\n邮件类型不能重复", saveSelected("bdm_mail_redpush", 6L, 7L));
    }
}
