/*
 * Drives an edit form that stores a saved filter over "sim_original_bill" fields and adapts
 * address captions and required fields to an estate type. beforeBindData builds the filter grid's
 * field list from eight fixed keys plus any configured extras. On save, beforeDoOperation writes
 * the grid's condition into "filter_tag", and afterBindData reads it back into the grid.
 * estateTypeChange runs after new data is created, after binding and whenever "estatetype"
 * changes, so captions and must-input flags follow the current type.
 */
package kd.imc.bdm.formplugin.estatelease;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class EstateLeaseFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject eventObject) {
        // Listens for clicks on the "tbmain" toolbar; itemClick only passes them on to the base
        // class.
        addClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent itemClickEvent) {
        super.itemClick(itemClickEvent);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FilterGrid filterGrid = this.getView().getControl("filtercontrol");
        List<String> fieldKeys = new ArrayList<>();
        Collections.addAll(fieldKeys, new String[]{"creator.name", "systemsource", "textfield1", "textfield5",
                "textfield2", "textfield3", "textfield4", "buyername"});
        // Extra filter keys come from configuration as a comma-separated list: "a,b" appends keys
        // "a" and "b" after the eight fixed ones, and a blank value leaves only the fixed keys.
        String fields = ImcConfigUtil.getValue("matchBuildingExtraField", "originalBillFields");
        if (StringUtils.isNotBlank(fields)) {
            try {
                String[] originalExtraFields = fields.split(",");
                Collections.addAll(fieldKeys, originalExtraFields);
            } catch (Exception e1) {
                // 解析字段配置异常，不影响功能
            }
        }
        SchemeHelper.initializeFilterGrid(filterGrid, fieldKeys, "sim_original_bill");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        final String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Only the save operation, matched without regard to case, captures the filter; other
        // operations leave "filter_tag" untouched.
        if (StringUtils.equalsIgnoreCase("save", operateKey)) {
            FilterGrid filterGrid = this.getView().getControl("filtercontrol");
            // The grid's condition is stored as a string here and parsed back into a
            // FilterCondition in afterBindData.
            String filterStr = SchemeHelper.getFilterStr(filterGrid);
            this.getModel().setValue("filter_tag", filterStr);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        estateTypeChange();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A saved record gets its own type's captions and must-input flags as well.
        estateTypeChange();
        String filter = (String)this.getModel().getValue("filter_tag");
        FilterCondition filterCondition = null;
        // A blank "filter_tag" skips parsing and leaves the grid with its initial condition.
        if (StringUtils.isNotBlank(filter)) {
            filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
        }
        if (filterCondition != null) {
            FilterGrid filterGrid = this.getView().getControl("filtercontrol");
            filterGrid.SetValue(filterCondition);
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // Only "estatetype" is handled; changes to other fields are ignored here.
        switch(e.getProperty().getName()) {
            case "estatetype":
                this.estateTypeChange();
                break;
        }
    }

    private static final String[] BUILD_INFO_MUST_INPUT = {"buildingname"};
    private static final String[] ESTATE_LEASE_INFO_MUST_INPUT = {"estateid", "areaunit"};
    /**
     * Union of the two must-input lists, cleared on every type change so a flag set for a previous
     * type does not linger.
     */
    private static final String[] CANCEL_MUST_INPUT = {"buildingname", "estateid", "areaunit"};

    public void estateTypeChange() {
        // Clearing first matters: switching from estateLeaseInfo to buildInfo would otherwise
        // leave estateid and areaunit required.
        for (String s : CANCEL_MUST_INPUT) {
            changeMustInput(s, false);
        }

        // Requires "estatetype" to hold a value, since toString is called on it directly.
        // estateSaleInfo shares the lease captions but requires no field; an unknown type keeps
        // the previous captions with none of the three fields required.
        switch (this.getModel().getValue("estatetype").toString()) {
            case "buildInfo":
                changeName("simpleaddress", ResManager.loadKDString("建筑服务发生地", "EstateLeaseFormPlugin_0", "imc-bdm-formplugin", new Object[0]));
                changeName("detailaddress", ResManager.loadKDString("具体地址", "EstateLeaseFormPlugin_1", "imc-bdm-formplugin", new Object[0]));
                for (String s : BUILD_INFO_MUST_INPUT) {
                    changeMustInput(s, true);
                }
                break;
            case "estateLeaseInfo":
                changeName("simpleaddress", ResManager.loadKDString("不动产地址", "EstateLeaseFormPlugin_2", "imc-bdm-formplugin", new Object[0]));
                changeName("detailaddress", ResManager.loadKDString("不动产详细地址", "EstateLeaseFormPlugin_3", "imc-bdm-formplugin", new Object[0]));
                for (String s : ESTATE_LEASE_INFO_MUST_INPUT) {
                    changeMustInput(s, true);
                }
                break;
            case "estateSaleInfo":
                changeName("simpleaddress", ResManager.loadKDString("不动产地址", "EstateLeaseFormPlugin_2", "imc-bdm-formplugin", new Object[0]));
                changeName("detailaddress", ResManager.loadKDString("不动产详细地址", "EstateLeaseFormPlugin_3", "imc-bdm-formplugin", new Object[0]));
                break;
            default:
                break;
        }
    }

    public void changeName(String id, String name) {
        // The id must name a field control on this form, as the result is used without a null
        // check.
        FieldEdit control = this.getControl(id);
        control.setCaption(new LocaleString(name));
    }

    public void changeMustInput(String id, Boolean flag) {
        FieldEdit control = this.getControl(id);
        control.setMustInput(flag);
    }
}
