/*
 * Exercises the field picker bdm_customs_field_config, the customs configuration form and the
 * remark dialog that the picker opens when it is launched from that configuration. The choose
 * helper imitates a user: it copies each requested id's caption from the picker's nodes, sets the
 * transfer selection and presses btnok. Depending on how the picker was opened, it then returns
 * ids to its parent or opens the remark dialog as its own child. Saved remark settings are stored
 * as bdm_customs_select_remark rows keyed by remarkid, and a reopened configuration reads them
 * back.
 */
package kd.imc.bdm.formplugin.customsconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TransferContainer;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.imc.bdm.FormTest;

public class CustomsConfigFormPluginTest extends FormTest {

    @Before
    public void setUp() {
        // Only an org record is seeded, so every other row is created by the tests themselves.
        data("{'bos_org':[{'id':100}]}");
    }

    private static TransferContainer transfer(FormView view) {
        return view.getControl("transfercontainerap");
    }

    /** the user moves these fields to the right and confirms */
    private static void choose(FormView picker, String... ids) {
        List<Object> chosen = new ArrayList<>();
        for (String id : ids) {
            Map<String, Object> node = new HashMap<>();
            node.put("id", id);
            // Each node takes the picker's own caption for the id, and an id missing from the
            // nodes makes findFirst().get() throw NoSuchElementException.
            node.put("text", transfer(picker).getNodes().stream().filter(n -> n.getId().equals(id)).findFirst().get().getText());
            chosen.add(node);
        }
        transfer(picker).setSelectedData(chosen);
        picker.click("btnok");
    }

    /**
     * A null formKey is passed on as a null parameter, which gives the largest candidate list in
     * picksFieldsFromAList.
     */
    private static FormView picker(String formKey, String selectFields) {
        Map<String, Object> params = new HashMap<>();
        params.put("formkey", formKey);
        params.put("selectFields", selectFields);
        return open("bdm_customs_field_config", null, params);
    }

    /** the candidates follow formkey; a keyed picker returns the chosen ids, an empty choice the preset ones, or "" for the item fields */
    @Test
    public void picksFieldsFromAList() {
        // The candidate count follows formkey alone: 14 for redconfirmitem, 12 for redconfirm, 37
        // without formkey and 23 for sim_vatinvoice.
        assertEquals(14, transfer(picker("redconfirmitem", null)).getNodes().size());
        assertEquals(12, transfer(picker("redconfirm", null)).getNodes().size());
        assertEquals(37, transfer(picker(null, null)).getNodes().size());
        FormView view = picker("sim_vatinvoice", "buyername");
        assertEquals(23, transfer(view).getNodes().size());
        // Ids passed in selectFields come back preselected.
        assertEquals(Arrays.asList("buyername"), transfer(view).getSelectedIds());
        choose(view, "invoicecode", "invoiceno");
        assertEquals("invoicecode,invoiceno", view.getReturnData());
        // Pressing btnok without changing the selection returns the preset ids in their given
        // order, issuetime before buyername.
        view = picker("sim_vatinvoice", "issuetime,buyername");
        view.click("btnok");
        assertEquals("issuetime,buyername", view.getReturnData());
        // For redconfirmitem, the same untouched confirm still closes the picker but returns an
        // empty string instead of num.
        view = picker("redconfirmitem", "num");
        view.click("btnok");
        assertTrue(view.isClosed());
        assertEquals("", view.getReturnData());
    }

    /** choose the remark fields, set alias and inclusion, save; a reopened record shows the stored settings */
    @Test
    public void choosesAndSavesTheRemarkSettings() {
        FormView config = open("bdm_customs_config");
        config.click("fieldsettingbtn");
        FormView picker = config.getChild();
        // A new, unsaved configuration passes an empty configId to the picker.
        assertEquals("", picker.getFormShowParameter().getCustomParam("configId"));
        choose(picker, "billno", "markno");
        // Choosing on this picker opens the remark dialog with one row per chosen field in the
        // chosen order, each alias starting as the field caption.
        FormView remark = picker.getChild();
        assertEquals("markno", remark.getModel().getValue("selectkey", 1));
        assertEquals("标记唛码", remark.getModel().getValue("selectalias", 1));
        remark.setValue("selectalias", "唛头", 1);
        remark.setValue("selected", true, 1);
        remark.click("btnok");
        assertTrue(picker.isClosed());
        // Closing the remark dialog also closes the picker and writes the keys joined by commas
        // and the captions joined by underscores to the configuration, not the edited aliases.
        assertEquals("billno,markno", value(config, "remarkselectkeys"));
        assertEquals("单据编号_标记唛码", value(config, "remarkselectnames"));

        config.itemClick("tbmain", "bar_save");
        Object pk = config.getModel().getDataEntity().getPkValue();
        // Each row whose remarkid matches the saved key is reduced to key=alias/selected and
        // sorted, so the check does not depend on store order.
        List<String> stored = Store.get().query("bdm_customs_select_remark", null).stream()
            .filter(r -> pk.equals(((Number)r.get("remarkid")).longValue()))
            .map(r -> r.getString("selectkey") + "=" + r.getString("selectalias") + "/" + r.get("selected"))
            .sorted().collect(Collectors.toList());
        // billno keeps its caption as its alias and stays unselected, while markno keeps the
        // edited alias and the true flag.
        assertEquals(Arrays.asList("billno=单据编号/false", "markno=唛头/true"), stored);

        config = open("bdm_customs_config", pk, null);
        config.click("fieldsettingbtn");
        picker = config.getChild();
        // After reopening, the stored keys are preselected, markno's saved alias and flag come
        // back at row 0, and the newly chosen packno starts from its caption.
        assertEquals(Arrays.asList("billno", "markno"), transfer(picker).getSelectedIds());
        choose(picker, "markno", "packno");
        remark = picker.getChild();
        assertEquals("唛头", remark.getModel().getValue("selectalias", 0));
        assertEquals(true, remark.getModel().getValue("selected", 0));
        assertEquals("件数", remark.getModel().getValue("selectalias", 1));
    }
    /** cached settings replace the stored ones; a key missing from the cache keeps only its key */
    @Test
    public void setsAliasAndInclusionFromTheCachedSettings() {
        // The stored row for remark 5 deliberately differs from the cache, so the assertions show
        // which source wins.
        data("{'bdm_customs_select_remark':[{'id':1,'remarkid':5,'selectkey':'billno','selectalias':'存','selected':false}]}");
        Map<String, Object> params = new HashMap<>();
        params.put("selectKeys", Arrays.asList("billno", "markno"));
        params.put("selectNames", Arrays.asList("单据编号", "标记唛码"));
        params.put("remarkId", "5");
        // setSelectedMap is JSON keyed by field id, and its selected value is the string true,
        // which is read back as boolean true.
        params.put("setSelectedMap", "{\"billno\":{\"selectname\":\"单据编号\",\"selectalias\":\"缓存\",\"selected\":\"true\"}}");
        FormView remark = open("bdm_customs_remark_model", null, params);
        assertEquals("缓存", remark.getModel().getValue("selectalias", 0));
        assertEquals(true, remark.getModel().getValue("selected", 0));
        // markno is missing from the cache, so it gets an empty selectname rather than its caption
        // from selectNames.
        assertEquals("", remark.getModel().getValue("selectname", 1));
        remark.click("btnok");
        // The returned map nests the settings per key, and markno carries at least its own
        // selectkey.
        Map<?, ?> settings = (Map<?, ?>)((Map<?, ?>)remark.getReturnData()).get("setSelectedMap");
        assertEquals("缓存", ((Map<?, ?>)settings.get("billno")).get("selectalias"));
        assertEquals("markno", ((Map<?, ?>)settings.get("markno")).get("selectkey"));
        assertTrue(remark.isClosed());
    }
}
