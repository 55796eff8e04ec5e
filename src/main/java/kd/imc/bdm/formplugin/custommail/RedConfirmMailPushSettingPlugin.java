/*
 * Sets up the red confirm mail push setting form: a new record gets a number of RCMS_ plus a batch
 * number and, when empty, the current request's org as createorg. Visibility of the custom push
 * time field is refreshed on new data, before binding and whenever pushtimes changes.
 */
package kd.imc.bdm.formplugin.custommail;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.UUID;

public class RedConfirmMailPushSettingPlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        if (StringUtils.isBlank(getModel().getValue("number"))) {
            getModel().setValue("number", "RCMS_" + UUID.getBatchNumber());
        }
        if (StringUtils.isBlank(getModel().getValue("createorg"))) {
            getModel().setValue("createorg", RequestContext.get().getOrgId());
        }
        showPushTimeCustom();
    }

    @Override
    public void beforeBindData(EventObject e) {
        showPushTimeCustom();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (propertyName.equals("pushtimes")) {
            showPushTimeCustom();
        }
    }

    /**
     * Shows the custom push time field only when option 3 is selected in pushtimes.
     */
    private void showPushTimeCustom() {
        // Repeats the number fill, so records bound without a number also get one.
        if (StringUtils.isBlank(getModel().getValue("number"))) {
            getModel().setValue("number", "RCMS_" + UUID.getBatchNumber());
        }
        String pushTime = (String) getModel().getValue("pushtimes");
        if (StringUtils.isNotEmpty(pushTime)) {
            // Matches ",3," with its commas, so ",1,3," shows the field while ",13," does not.
            getView().setVisible(pushTime.contains(",3,"), "pushtimecustom");

        } else {
            getView().setVisible(false, "pushtimecustom");
        }
    }
}
