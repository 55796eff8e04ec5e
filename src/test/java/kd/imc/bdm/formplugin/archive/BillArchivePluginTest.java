/*
 * Tests the archive tool, which moves bills with their entry rows from a source entity to the
 * archive entity that configuration names for it, and moves them back on revoke.
 */
package kd.imc.bdm.formplugin.archive;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.imc.bdm.FormTest;

public class BillArchivePluginTest extends FormTest {

    private FormView view;

    @Before
    public void setUp() {
        // The configuration row maps sim_original_bill to sim_original_bill_his; only bill 11 has
        // an entry row.
        data("{'invsm_param_configuration':[{'id':1,'config_type':'bdm_bill_archive','config_key':'sim_original_bill',"
            + "'config_value':'sim_original_bill_his'}],'sim_original_bill':[{'id':11,'buyername':'甲',"
            + "'sim_original_bill_item':[{'id':111,'goodsname':'笔'}]},{'id':12,'buyername':'乙'},{'id':13,'buyername':'丙'}]}");
        view = open("bdm_bill_archive");
    }

    private String archived(String entity, long pk) {
        DynamicObject row = Store.get().find(entity, pk);
        // Null means the bill is not in that entity.
        return row == null ? null : row.getString("buyername");
    }

    /** the archive entity comes from config; archive moves the rows with their entries, revoke moves them back */
    @Test
    public void archiveAndRevokeMoveTheRows() {
        view.setValue("sentity_key", "sim_original_bill", -1);
        assertEquals("sim_original_bill_his", value(view, "tentity_key"));
        // Ids are comma-separated here and newline-separated before revoke; both forms are
        // accepted.
        view.setValue("billid", "11,12", -1);
        view.itemClick("toolbarap", "archive");
        assertEquals(Arrays.asList("甲", "乙", null, null), Arrays.asList(archived("sim_original_bill_his", 11),
            archived("sim_original_bill_his", 12), archived("sim_original_bill", 11), archived("sim_original_bill", 12)));
        assertEquals("笔", Store.get().find("sim_original_bill_his", 11).getDynamicObjectCollection(
            "sim_original_bill_item").get(0).getString("goodsname"));
        // Bill 13 was not listed, so it stays in the source.
        assertEquals("丙", archived("sim_original_bill", 13));

        view.setValue("billid", "11\n12", -1);
        view.itemClick("toolbarap", "revoke");
        assertEquals(Arrays.asList("甲", "乙", null), Arrays.asList(archived("sim_original_bill", 11),
            archived("sim_original_bill", 12), archived("sim_original_bill_his", 11)));
        assertEquals(Collections.emptyList(), view.getNotifications());
    }

    /** the checks in order: source, target, ids; a source without archive entity only tips */
    @Test
    public void refusesUnknownEntitiesAndEmptyIds() {
        // Nothing is filled yet, so archive stops at the source check.
        view.itemClick("toolbarap", "archive");
        // The archive entity has no configuration of its own, so the target stays blank and the
        // missing-config tip appears.
        view.setValue("sentity_key", "sim_original_bill_his", -1);
        assertEquals("", value(view, "tentity_key"));
        view.setValue("tentity_key", "no_such_bill", -1);
        view.itemClick("toolbarap", "archive");
        view.setValue("tentity_key", "sim_original_bill", -1);
        view.itemClick("toolbarap", "revoke");
        // The tips come in call order: empty source, source without config, unknown target, then
        // revoke with no ids.
        assertEquals(Arrays.asList("tip: 原单据错误", "tip: 未配置归档单据", "tip: 归档单据错误", "tip: 归档数据为空"),
            view.getNotifications());
    }
}
