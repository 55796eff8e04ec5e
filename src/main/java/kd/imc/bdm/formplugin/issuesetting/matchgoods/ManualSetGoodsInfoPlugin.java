/*
 * Sets defaults on a form and clears its items entry when the isallepinfo flag is switched on.
 * afterCreateNewData and afterBindData apply the same three defaults: a generated number when the
 * number is blank, and the request's org id for createorg and for org when either is null. A
 * record that is opened without these values therefore gets them when it is displayed, not only
 * when it is created.
 */
package kd.imc.bdm.formplugin.issuesetting.matchgoods;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.RandomString;

public class ManualSetGoodsInfoPlugin extends AbstractFormPlugin {

    /**
     * The value must equal the property name that propertyChanged switches on.
     */
    static final String isallepinfo = "isallepinfo";


    @Override
    public void afterCreateNewData(EventObject e) {
        if (StringUtils.isBlank(this.getModel().getValue("number"))) {
            // The number is "mg", then a 14-digit yyyyMMddHHmmss timestamp, then six characters
            // from RandomString.nextString(6, true, false), giving 22 characters in all.
            this.getModel().setValue("number", "mg" + DateUtils.format(new Date(), "yyyyMMddHHmmss")
                    + RandomString.nextString(6, true, false));
        }
        if (null == this.getModel().getValue("createorg")) {
            this.getModel().setValue("createorg", RequestContext.get().getOrgId());
        }
        if (null == this.getModel().getValue("org")) {
            this.getModel().setValue("org", RequestContext.get().getOrgId());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the advcontoolbarap toolbar so its item clicks reach this plugin.
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Repeats the creation defaults for bound records, so a loaded record with a blank number
        // or a null org still gets a value.
        if (StringUtils.isBlank(this.getModel().getValue("number"))) {
            this.getModel().setValue("number", "mg" + DateUtils.format(new Date(), "yyyyMMddHHmmss") + RandomString.nextString(6, true, false));
        }
        if (null == this.getModel().getValue("createorg")) {
            this.getModel().setValue("createorg", RequestContext.get().getOrgId());
        }
        if (null == this.getModel().getValue("org")) {
            this.getModel().setValue("org", RequestContext.get().getOrgId());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String keyName = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (keyName) {
            case isallepinfo:
                // Turning the flag on deletes every row of the items entry; turning it off leaves
                // the rows as they are.
                if ((boolean) newValue) {
                    this.getView().getModel().deleteEntryData("items");
                    // Refreshes only the items grid so the deletion shows at once.
                    this.getView().updateView("items");
                }
                break;
            default:
                break;
        }
    }
}
