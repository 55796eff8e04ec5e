/*
 * Backs a settings form for matching red confirmation records, with a filter grid over
 * sim_original_bill that uses the field list built by MatchOriInvSettingFormPlugin.getFieldList.
 * One button opens the bdm_merge_field_config dialog to pick item match fields. The result is
 * merged into matchfields, always with taxrate first. The grid condition is saved as JSON in
 * filter_tag on save and restored after binding. A record with a blank number gets one built from
 * "MRC-", a timestamp and six random characters.
 */
package kd.imc.bdm.formplugin.matchredconfirmsetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.formplugin.matchoriinvsetting.MatchOriInvSettingFormPlugin;

public class MatchRedConfirmFormPlugin extends AbstractFormPlugin {


    @Override
    public void beforeBindData(EventObject e) {
        FilterGrid filterGrid = getView().getControl("filtergridap");
        filterGrid.setEntityNumber("sim_original_bill");
        // The entity and field list are shared with the original-invoice match settings, so both
        // forms offer the same filter fields.
        filterGrid.setFilterFieldKeys(new ArrayList<>(MatchOriInvSettingFormPlugin.getFieldList()));
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("itemmatchconfig");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "itemmatchconfig": // 匹配明细字段选择
                openFieldConfigPage(control.getKey());
                break;
            default:
                break;
        }
    }

    private void openFieldConfigPage(String key) {
        Map<String, Object> customParam = new HashMap<>();
        if ("itemmatchconfig".equals(key)) {
            customParam.put("isBill", false);
            customParam.put("selectFields", this.getModel().getValue("matchfields"));
            // The eventName differs from the button key. closedCallBack matches on
            // "matchRedConfirmConfig", not on "itemmatchconfig".
            customParam.put("eventName", "matchRedConfirmConfig");
            String tipMsg = ResManager.loadKDString("匹配明细字段选择", "MatchRedConfirmForm_0", "imc-bdm-formplugin", new Object[0]);
            ViewUtil.openDialog(this, tipMsg, customParam, "bdm_merge_field_config", "bdm_merge_field_config");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Joining a single element gives just "taxrate", the same value closedCallBack falls back
        // to when the selection is blank.
        getModel().setValue("matchfields", String.join(",", "taxrate"));
        if (StringUtils.isBlank(getModel().getValue("number"))) {
            // The number is "MRC-", then the current time as 14 digits in yyyyMMddHHmmss, then six
            // characters from RandomString. An existing number is never replaced.
            getModel().setValue("number", "MRC-" + DateUtils.format(new Date(), "yyyyMMddHHmmss") + RandomString.nextString(6, true, false));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The same blank check runs again at binding, so a bound record still lacking a number
        // gets one before the filter grid is restored.
        if (StringUtils.isBlank(getModel().getValue("number"))) {
            getModel().setValue("number", "MRC-" + DateUtils.format(new Date(), "yyyyMMddHHmmss") + RandomString.nextString(6, true, false));
        }
        setFilterGrid();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        if ("matchRedConfirmConfig".equals(returnData.get("eventName"))) {
            String selectKeys = (String) returnData.get("selectKeys");
            // taxrate is always kept once in front of the chosen keys. For example, "goodsname" or
            // "taxrate,goodsname" gives "taxrate,goodsname", and a blank selection gives "taxrate" alone.
            String matchFields = "taxrate";
            if (StringUtils.isNotBlank(selectKeys)) {
                matchFields = String.join(",", new LinkedHashSet<>(Arrays.asList((matchFields + "," + selectKeys).split(","))));
            }
            getModel().setValue("matchfields", matchFields);
            getModel().setValue("itemmatchfield", returnData.get("selectNames"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the save operation writes the grid's condition into filter_tag, so that
        // setFilterGrid can reload it the next time the record is bound.
        if (StringUtils.equalsIgnoreCase("save", ((FormOperate)args.getSource()).getOperateKey())) {
            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            this.getModel().setValue("filter_tag", SchemeHelper.getFilterStr(filterGrid));
        }
    }

    private void setFilterGrid() {
        String filter = (String)this.getModel().getValue("filter_tag");
        FilterCondition filterCondition = null;
        // If filter_tag is blank, nothing is parsed and the grid keeps its default state.
        if (StringUtils.isNotBlank(filter)) {
            filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
        }

        if (filterCondition != null) {
            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            filterGrid.SetValue(filterCondition);
        }
    }
}
