/*
 * Drives the bdm_auto_task form through its view to check the values a new task receives, how the
 * datatype and type combos rebuild each other's options, caption and mandatory flags, and how the
 * enterprise picker and the allconfirm switch behave. setUp seeds one org and two enterprises,
 * then opens a fresh view before each test, so every test starts from a new, unsaved task. The
 * picker test relies on the two seeded enterprises to see their names filled into entry rows.
 */
package kd.imc.bdm.formplugin.issuesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormView;
import kd.imc.bdm.FormTest;

public class AutoTaskFormPluginTest extends FormTest {

    private FormView view;

    @Before
    public void setUp() {
        // Org 100 is the value the new-task test expects in all three org fields, and enterprises
        // T1 and T2 supply the names the picker test expects on picked rows.
        data("{'bos_org':[{'id':100}],'bdm_enterprise_baseinfo':[{'id':1,'number':'T1','name':'甲'},"
            + "{'id':2,'number':'T2','name':'乙'}]}");
        view = open("bdm_auto_task");
    }

    /**
     * Returns the values of a combo's current options in display order, so the assertions check
     * order as well as content.
     */
    private List<String> items(String key) {
        return ((ComboEdit)view.getControl(key)).getComboItems().stream().map(ComboItem::getValue)
            .collect(Collectors.toList());
    }

    /** a new task gets a generated number and the request's org */
    @Test
    public void newTaskGetsNumberAndOrg() {
        String number = (String)value(view, "number");
        // The pattern needs the prefix, exactly 14 digits, an underscore and five word characters;
        // the number is also the failure message, so a mismatch shows what was generated.
        assertTrue(number, number.matches("imcTask\\d{14}_\\w{5}"));
        for (String key : new String[] {"createorg", "org", "srccreateorg"}) {
            assertEquals(100L, ((DynamicObject)value(view, key)).getPkValue());
        }
    }

    /** datatype decides the types and caption, type the periods and mandatory fields */
    @Test
    public void dataTypeAndTypeRebuildOptions() {
        // Row index -1 addresses a header field, while entry fields below take their row index 0
        // or 1.
        view.setValue("datatype", "2", -1);
        assertEquals(Arrays.asList("3", "4"), items("type"));
        // Changing datatype resets type to the first option of the rebuilt list, here 3 of [3, 4],
        // and later 0 of [0, 1, 2, 5].
        assertEquals("3", value(view, "type"));
        assertEquals("开票日期", view.getCaptions().get("timeperiod"));
        assertEquals(Arrays.asList("0"), items("timeperiod"));
        view.setValue("type", "4", -1);
        assertEquals(Arrays.asList("1", "0", "2", "3", "4"), items("timeperiod"));
        assertEquals(true, view.getMustInputs().get("invoicetype"));
        assertEquals(true, view.getMustInputs().get("querytime"));
        // Switching back checks that options, caption and mandatory flags are rebuilt and not left
        // over from the earlier choice.
        view.setValue("datatype", "1", -1);
        assertEquals(Arrays.asList("0", "1", "2", "5"), items("type"));
        assertEquals("0", value(view, "type"));
        assertEquals(false, view.getMustInputs().get("invoicetype"));
        assertEquals("录入日期", view.getCaptions().get("timeperiod"));
        view.setValue("type", "2", -1);
        assertEquals(Arrays.asList("7", "8", "9"), items("timeperiod"));
        assertEquals(false, view.getMustInputs().get("querytime"));
    }

    /** the picker is preselected with known enterprises; typed rows come back first */
    @Test
    public void chooseEnterprisesKeepsTypedRows() {
        view.getModel().batchCreateNewEntryRow("items", 2);
        view.setValue("confirmtaxno", "X9", 0);
        view.setValue("confirmname", "手工", 0);
        view.setValue("confirmtaxno", "T1", 1);
        // Row 0 holds a tax number the store does not know and row 1 the seeded T1, so the picker
        // preselects only one row and the typed row is cached as a JSON map under userAddEps.
        view.itemClick("advcontoolbarap", "chooseep");
        FormView list = view.getChild();
        assertEquals("bdm_allocated_enterprise", list.getFormId());
        assertEquals(1, list.getSelectedRows().size());
        assertEquals("{\"X9\":\"手工\"}", view.getPageCacheMap().get("userAddEps"));
        // Picking both enterprises rebuilds the entry: the cached typed row comes first, then the
        // picked rows with their names, so T1 appears once and now has its name.
        list.pick(1L, 2L);
        List<String> rows = view.getModel().getEntryEntity("items").stream()
            .map(r -> r.getString("confirmtaxno") + r.getString("confirmname")).collect(Collectors.toList());
        assertEquals(Arrays.asList("X9手工", "T1甲", "T2乙"), rows);
    }

    @Test
    public void allConfirmRefusesPicking() {
        // With allconfirm on, the button only shows a tip and opens no form.
        view.setValue("allconfirm", true, -1);
        view.itemClick("advcontoolbarap", "chooseep");
        assertEquals(Arrays.asList("tip: 当前已开启发票云已配置的税号自动确认，无需重复配置。"), view.getNotifications());
        assertTrue(view.getShownForms().isEmpty());
    }
}
