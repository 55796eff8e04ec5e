/*
 * Runs the small bdm_msg_pushtype dialog that collects a checkphone value and, in "new" mode, a
 * set of organisations for the calling list. The multi-organisation field is hidden unless the
 * caller passed operate "new". On OK, the input is validated and the operate value, checkphone and
 * a list of organisation ids are returned to the parent before the dialog closes.
 */
package kd.imc.bdm.formplugin.issuesetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MsgPushTypePlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (!"new".equals(customParams.get("operate"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"mulbasedatafield"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            String checkphone = (String) this.getModel().getValue("checkphone");
            Map<String, Object> returnData = new HashMap<>(4);
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            returnData.put("operate", customParams.get("operate"));
            returnData.put("checkphone", checkphone);
            MulBasedataDynamicObjectCollection selectedOrgs = (MulBasedataDynamicObjectCollection) this.getModel().getValue("mulbasedatafield");
            // Organisations are required only for "new", and this check comes before the
            // checkphone check, so an empty selection is reported first.
            if ("new".equals(customParams.get("operate")) && selectedOrgs.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("组织不能为空", "MsgPushTypePlugin_0", "imc-bdm-formplugin"), 5000);
                return;
            }
            if (StringUtils.isEmpty(checkphone)) {
                this.getView().showTipNotification(ResManager.loadKDString("推送设置不能为空", "MsgPushTypePlugin_1", "imc-bdm-formplugin"), 5000);
                return;
            }
            // Each entry of the multi-basedata collection wraps the referenced organisation under
            // fbasedataid, and only its id is passed back.
            List<Object> orgs = new ArrayList<>(selectedOrgs.size());
            for (DynamicObject object : selectedOrgs) {
                DynamicObject org = object.getDynamicObject("fbasedataid");
                orgs.add(org.get("id"));
            }
            returnData.put("org", orgs);
            // Returned as a map whose keys match what the list plugin's closedCallBack reads:
            // operate, checkphone and org.
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

}
