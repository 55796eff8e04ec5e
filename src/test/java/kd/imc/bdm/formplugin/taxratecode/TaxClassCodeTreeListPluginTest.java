/*
 * Opens the bdm_taxcode_list tree list with different TOBACCO_LABEL values and checks which tax
 * codes the list and the tree offer. The seeded mergecodes form a chain 1, 103, 10304, 1030402
 * with the leaf 1030402010000 below it, plus an unrelated 1010101. tree passes the label as the
 * only custom parameter, and rows returns the list's primary keys in order.
 */
package kd.imc.bdm.formplugin.taxratecode;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.FormTest;

public class TaxClassCodeTreeListPluginTest extends FormTest {

    @Before
    public void setUp() {
        data("{'bdm_taxcode':[{'id':1,'mergecode':'1'},{'id':103,'mergecode':'103'},{'id':10304,'mergecode':'10304'},"
            + "{'id':1030402,'mergecode':'1030402'},{'id':5,'mergecode':'1030402010000'},{'id':6,'mergecode':'1010101'}]}");
    }

    private static List<Object> rows(FormView list) {
        return list.getListRows().stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    private static FormView tree(String tobacco) {
        return open("bdm_taxcode_list", null, Collections.singletonMap("TOBACCO_LABEL", tobacco));
    }

    /** "0" hides the tobacco codes, "2" shows only them with their ancestors in the tree, "1" all */
    @Test
    public void filtersForTobacco() {
        FormView list = tree("0");
        assertEquals("0", list.getPageCacheMap().get("TOBACCO_LABEL"));
        // Label "0" leaves out 1030402 and its descendant 5, the tobacco codes here, and keeps the
        // other four.
        assertEquals(Arrays.asList(1L, 103L, 10304L, 6L), rows(list));
        FormView tobacco = tree("2");
        // Label "2" lists only those two, while the tree filter also admits their ancestors 1, 103
        // and 10304, so the tree can reach them.
        assertEquals(Arrays.asList(1030402L, 5L), rows(tobacco));
        assertEquals(Arrays.asList(1L, 103L, 10304L, 1030402L, 5L), Store.get().query("bdm_taxcode",
            tobacco.getTreeModel().getTreeFilter().toArray(new QFilter[0])).stream().map(r -> r.getPkValue())
            .collect(Collectors.toList()));
        assertEquals(6, rows(tree("1")).size());
        // A label outside 0, 1 and 2, such as "3", is not cached.
        assertEquals(null, tree("3").getPageCacheMap().get("TOBACCO_LABEL"));
    }

    @Test
    public void nodeClickClearsListConditions() {
        FormView list = tree("1");
        BillList billList = list.getControl("billlistap");
        // A filter added to the list narrows it to code 6 on refresh; clicking a tree node must
        // drop it, showing all six again, and set clear in the page cache.
        billList.getFilterParameter().getQFilters().add(new QFilter("id", "=", 6L));
        list.refresh();
        assertEquals(Arrays.asList(6L), rows(list));
        list.nodeClick("1", "103");
        assertEquals(6, rows(list).size());
        assertEquals("clear", list.getPageCacheMap().get("clear"));
    }
}
