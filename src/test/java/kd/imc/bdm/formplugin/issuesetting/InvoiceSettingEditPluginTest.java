/*
 * Exercises the sim_invoice_setting_v1 dialog, opened with custom parameters, against one stored
 * seller setting for tax number T1 that is the default (ischeck 1) and carries a saved filter. The
 * params map starts with the tax number, and tests add id for edit mode or ischeck to ask for
 * default status. The assertions read the store through stored and count, so they see what OK
 * persisted rather than what the form shows.
 */
package kd.imc.bdm.formplugin.issuesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.FormTest;

public class InvoiceSettingEditPluginTest extends FormTest {

    /**
     * Custom parameters for open; JUnit 4 creates a new instance for each test, so entries added
     * in one test do not reach another.
     */
    private final Map<String, Object> params = new HashMap<>();

    @Before
    public void setUp() {
        // The stored record is already the default for T1, which the replacement test relies on,
        // and filter_tag holds a one-row filter condition on billno that edit mode must restore.
        data("{'sim_invoice_setting':[{'id':1,'taxno':'T1','invoiceaddr':'旧','openuserbank':'','ischeck':'1',"
            + "'shop_no':'','shop_referred':'','filter_tag':'{\\\"filterRow\\\":[{\\\"FieldName\\\":\\\"billno\\\"}]}'}]}");
        params.put("taxno", "T1");
    }

    /** a field of the stored record 1, or (id 0) of the one added */
    private String stored(long id, String key) {
        // With id 1 the filter selects the seeded record; any other id selects records whose id is
        // not 1 and takes the first, so the helper assumes at most one added record.
        return Store.get().query("sim_invoice_setting", new QFilter("id", id == 1 ? "=" : "!=", 1L).toArray())
            .get(0).getString(key);
    }

    private int count() {
        return Store.get().query("sim_invoice_setting", new QFilter[0]).size();
    }

    /** a new seller title is trimmed and saved for the tax number; the dialog returns "refresh" */
    @Test
    public void addSavesTrimmedTitle() {
        FormView view = open("sim_invoice_setting_v1", null, params);
        // Leading and trailing spaces are expected to be trimmed, while the inner space stays.
        view.setValue("invoiceaddr", " 深圳 123 ", -1);
        view.setValue("openuserbank", "银行 456", -1);
        view.click("btnok");
        assertEquals("refresh", view.getReturnData());
        assertTrue(view.isClosed());
        assertEquals("深圳 123", stored(0, "invoiceaddr"));
        assertEquals("T1", stored(0, "taxno"));
        // No ischeck parameter was given, so the new record is saved as not default.
        assertEquals("0", stored(0, "ischeck"));
    }

    /** edit restores the stored filter and keeps the record */
    @Test
    public void editRestoresFilterAndUpdates() {
        params.put("id", 1L);
        params.put("ischeck", true);
        FormView view = open("sim_invoice_setting_v1", null, params);
        assertEquals("billno", ((FilterCondition)((FilterGrid)view.getControl("filtergridap"))
            .getFilterGridState().getFilterCondition()).getFilterRow().get(0).get("FieldName"));
        view.setValue("invoiceaddr", "新", -1);
        view.setValue("ischeck", false, -1);
        view.click("btnok");
        assertEquals("新", stored(1, "invoiceaddr"));
        assertEquals("0", stored(1, "ischeck"));
        // Still one record, so edit updates the stored row instead of inserting a new one.
        assertEquals(1, count());
    }

    @Test
    public void tooLongAddressOrBankIsRefused() {
        FormView view = open("sim_invoice_setting_v1", null, params);
        // 121 characters is one over the 120 limit; the address is then reset to "a" so the second
        // failure comes only from the 151-character bank against its 150 limit.
        view.setValue("invoiceaddr", new String(new char[121]).replace('\0', 'a'), -1);
        view.click("btnok");
        view.setValue("invoiceaddr", "a", -1);
        view.setValue("openuserbank", new String(new char[151]).replace('\0', 'b'), -1);
        view.click("btnok");
        assertEquals(Arrays.asList("error: 地址电话的长度超过了:120个字符", "error: 银行账号的长度超过了:150个字符"),
            view.getNotifications());
        // Neither failed OK saved anything, so only the seeded record remains.
        assertEquals(1, count());
    }

    /** the first default of a tax number is saved as default at once */
    @Test
    public void firstDefaultIsSaved() {
        // T2 has no stored setting, so no replacement question is asked and the new record is
        // saved as default directly.
        params.put("taxno", "T2");
        params.put("ischeck", true);
        open("sim_invoice_setting_v1", null, params).click("btnok");
        assertEquals("1", stored(0, "ischeck"));
    }

    /** a new default replaces the old one after Yes */
    @Test
    public void newDefaultReplacesOldAfterYes() {
        params.put("ischeck", true);
        FormView view = open("sim_invoice_setting_v1", null, params);
        // T1 already has a default, so OK only asks for confirmation and nothing is saved yet: the
        // count is still 1.
        view.click("btnok");
        assertEquals("已存在默认设置，是否替换?", view.getConfirm());
        assertEquals(1, count());
        // After Yes the old record loses default status, the new one gets it, and the dialog
        // returns refresh.
        view.answer(MessageBoxResult.Yes);
        assertEquals("0", stored(1, "ischeck"));
        assertEquals("1", stored(0, "ischeck"));
        assertEquals("refresh", view.getReturnData());
    }
}
