/*
 * Checks the goods group edit form. A new group gets the only org in the data, 100, as createorg.
 * The system-preset group 1 opens with its fields and save disabled and no data change. The
 * non-preset group 2 gets no enabled state set on number.
 */
package kd.imc.bdm.formplugin.goodsinfogroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.imc.bdm.FormTest;

public class GoodsInfoGroupEditPluginTest extends FormTest {

    /** a new group takes the request org; a preset group is locked and opens unchanged */
    @Test
    public void editGoodsGroup() {
        data("{'bos_org':[{'id':100}],'bdm_goods_info_group':[{'id':1,'number':'01','systempreset':true},"
            + "{'id':2,'number':'02','systempreset':false}]}");
        assertEquals(100L, ((DynamicObject)value(open("bdm_goods_info_group"), "createorg")).getPkValue());
        FormView preset = open("bdm_goods_info_group", 1L, null);
        for (String key : new String[] {"number", "name", "description", "parent", "btn_save"}) {
            assertEquals(false, preset.getEnabled().get(key));
        }
        assertFalse(preset.getModel().getDataChanged());
        assertNull(open("bdm_goods_info_group", 2L, null).getEnabled().get("number"));
    }
}
