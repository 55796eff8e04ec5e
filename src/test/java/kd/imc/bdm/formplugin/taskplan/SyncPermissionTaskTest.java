/*
 * Runs SyncPermissionTask once over seeded data and checks the one sync record it adds to
 * LicenceStandIn.SYNCS. Of four permission rows only row 1 is sent: row 2 has authstate '0', row 3
 * has no epinfo and row 4 is in server group '1'. The record carries businessType "3", row 1's tax
 * number TAX11 and the product number PI-1 configured under the key issue.
 */
package kd.imc.bdm.formplugin.taskplan;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.imc.bdm.FormTest;
import standin.LicenceStandIn;

public class SyncPermissionTaskTest extends FormTest {

    /** only the batch with a product number goes out, with its authorised rows that have a taxpayer */
    @Test
    public void resyncsAuthorisedIssuePermissions() {
        data("{'bdm_enterprise_baseinfo':[{'id':11,'number':'TAX11'},{'id':12,'number':'TAX12'}],"
            + "'invsm_param_configuration':[{'config_type':'bdm_product_number','config_key':'issue','config_value':'PI-1'}],"
            + "'bdm_invoice_permission':[{'id':1,'epinfo':11,'servergroup':'0','authstate':'1'},"
            + "{'id':2,'epinfo':12,'servergroup':'0','authstate':'0'},{'id':3,'servergroup':'0','authstate':'1'},"
            + "{'id':4,'epinfo':12,'servergroup':'1','authstate':'1'}]}");
        // Counting the records first lets the test ignore any already in the shared list and read
        // only the new one at index before.
        int before = LicenceStandIn.SYNCS.size();
        new SyncPermissionTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(before + 1, LicenceStandIn.SYNCS.size());
        JSONObject sync = LicenceStandIn.SYNCS.get(before);
        assertEquals("3", sync.getString("businessType"));
        JSONArray permissions = sync.getJSONArray("permissions");
        assertEquals(1, permissions.size());
        assertEquals("TAX11", permissions.getJSONObject(0).getString("taxNo"));
        assertEquals("PI-1", permissions.getJSONObject(0).getString("productNumber"));
    }
}
