/*
 * Backs a settings form for matching original bills with invoices. A filter grid over the
 * sim_original_bill entity offers preset, extension and configured fields, and the user's
 * condition is kept as JSON in filter_tag: it is written on save and loaded back into the grid
 * after binding. Two buttons open the shared bdm_merge_field_config dialog, one for item match
 * fields and one for invoice match fields. closedCallBack copies the chosen keys and names back
 * into the model. New records get default match fields, and changes to the deviation and time
 * fields are checked or reset in propertyChanged.
 */
package kd.imc.bdm.formplugin.matchoriinvsetting;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.MetadataUtil;
import kd.imc.bdm.common.util.ViewUtil;

public class MatchOriInvSettingFormPlugin extends AbstractFormPlugin {

    /**
     * These ten field keys are always offered in the filter grid, whatever extension or config
     * fields exist. getFieldList copies them as its starting set.
     */
    public static final ImmutableSet<String> SYS_PRESET = new ImmutableSet.Builder<String>()
        .add("buyertaxno", "buyername", "systemsource", "billsource", "invoicetype")
        .add("textfield1", "textfield2", "textfield3", "textfield4", "textfield5")
        .build();

    @Override
    public void beforeBindData(EventObject e) {
        // The grid's entity and allowed field keys are set before data binding, so the condition
        // restored later in afterBindData applies to a grid that already has its fields.
        FilterGrid filterGrid = getView().getControl("filtergridap");
        filterGrid.setEntityNumber("sim_original_bill");
        filterGrid.setFilterFieldKeys(new ArrayList<>(getFieldList()));
    }

    /**
     * Builds the grid's field keys from the presets, then the extension fields, then the
     * configured fields. Because it is a HashSet, a key found in more than one source appears
     * once, and the order is not kept. It is public and static, so other settings forms reuse the
     * same list.
     */
    public static Set<String> getFieldList() {
        Set<String> fieldList = new HashSet<>(SYS_PRESET);
        List<String> isvEntityItems = MetadataUtil.getIsvEntityItems("sim_original_bill");
        DynamicObjectType billItemObjectType = ((EntryProp) EntityMetadataCache.getDataEntityType("sim_original_bill").getProperty("sim_original_bill_item")).getDynamicCollectionItemPropertyType();
        for (String isvEntityItem : isvEntityItems) {
            // Only extension fields that are not properties of the sim_original_bill_item entry
            // are added. This leaves out item-level fields and keeps the bill-level ones.
            if (billItemObjectType.getProperty(isvEntityItem) == null) {
                fieldList.add(isvEntityItem);
            }
        }
        addConfigField(fieldList);
        return fieldList;
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("itemmatchconfig","invoicematchconfig");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "itemmatchconfig": // 匹配明细字段选择
                openFieldConfigPage(control.getKey());
                break;
            case "invoicematchconfig": // 匹配发票字段选择
                openFieldConfigPage(control.getKey());
                break;
            default:
                break;
        }
    }

    private void openFieldConfigPage(String key) {
        Map<String, Object> customParam = new HashMap<>();
        // isBill is false for item fields and true for invoice fields. The current keys are passed
        // as selectFields. eventName carries the button key, and closedCallBack uses it to decide
        // which pair of model fields to fill.
        if ("itemmatchconfig".equals(key)) {
            customParam.put("isBill", false);
            customParam.put("selectFields", this.getModel().getValue("itemmatchkey"));
            customParam.put("eventName", key);
            String tipMsg = ResManager.loadKDString("匹配明细字段选择", "MatchOrInvSettingFormPlugin_0", "imc-bdm-formplugin", new Object[0]);
            ViewUtil.openDialog(this, tipMsg, customParam, "bdm_merge_field_config", "bdm_merge_field_config");
        } else if ("invoicematchconfig".equals(key)) {
            customParam.put("isBill", true);
            customParam.put("selectFields", this.getModel().getValue("invoicematchkey"));
            customParam.put("eventName", key);
            String tipMsg = ResManager.loadKDString("匹配发票字段选择", "MatchOrInvSettingFormPlugin_1", "imc-bdm-formplugin", new Object[0]);
            ViewUtil.openDialog(this, tipMsg, customParam, "bdm_merge_field_config", "bdm_merge_field_config");
        }
    }

    public void afterCreateNewData(EventObject e) {
        // The default keys are comma-joined, for example "goodsname,goodscode". The matching
        // display labels are joined with "_".
        getModel().setValue("itemmatchkey", String.join(",", "goodsname", "goodscode"));
        String goodsNameLabel = ResManager.loadKDString("商品名称", "MatchOrInvSettingFormPlugin_2", "imc-bdm-formplugin", new Object[0]);
        String taxCategoryLabel = ResManager.loadKDString("税收分类合并编码", "MatchOrInvSettingFormPlugin_3", "imc-bdm-formplugin", new Object[0]);
        getModel().setValue("itemmatchfield", String.join("_", goodsNameLabel, taxCategoryLabel));
        // 预置发票字段
        getModel().setValue("invoicematchkey", String.join(",", "invoicetype", "buyername"));
        String invoiceFieldLabel = ResManager.loadKDString("发票种类_购方名称", "MatchOrInvSettingFormPlugin_4", "imc-bdm-formplugin", new Object[0]);
        getModel().setValue("invoicematchfield", String.join("_", invoiceFieldLabel));
    }

    public void propertyChanged(PropertyChangedArgs e) {
        switch (e.getProperty().getName()) {
            case "deviation":
                // If no deviation type is chosen, the deviation value is left exactly as entered.
                if (StringUtils.isBlank(getModel().getValue("deviationtype"))) {
                    return;
                }
                if ("percent".equals(getModel().getValue("deviationtype")) && StringUtils.isNotBlank(getModel().getValue("deviation"))) {
                    // A percent value is rounded half-up to two decimals before the range check.
                    // For example, 12.345 becomes 12.35 and is written back as "12.35", while
                    // 100.005 becomes 100.01. That exceeds 100, so an error shows and the entered
                    // value stays unrounded.
                    BigDecimal number = new BigDecimal(getModel().getValue("deviation").toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
                    if (number.compareTo(new BigDecimal("100")) > 0) {
                        getView().showErrorNotification(ResManager.loadKDString("百分百不能大于100%", "MatchOriInvSettingFormPlugin_0", "imc-bdm-formplugin", new Object[0]));
                        return;
                    }
                    getModel().setValue("deviation", number.toPlainString());
                }
                break;
            case "deviationtype":
                // Changing the deviation type clears the deviation, so a value entered under the
                // old type is not kept under the new one.
                getModel().setValue("deviation", null);
                break;
            case "timerange":
                // Changing the time range clears both bounds, and the user must enter them again.
                getModel().setValue("starttime", null);
                getModel().setValue("endtime", null);
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        // Each dialog result fills both the key field, which holds comma-separated keys, and the
        // matching name field. A result whose eventName matches neither button is ignored.
        if ("itemmatchconfig".equals(returnData.get("eventName"))) {
            getModel().setValue("itemmatchkey", returnData.get("selectKeys"));
            getModel().setValue("itemmatchfield", returnData.get("selectNames"));
        }
        if ("invoicematchconfig".equals(returnData.get("eventName"))) {
            getModel().setValue("invoicematchkey", returnData.get("selectKeys"));
            getModel().setValue("invoicematchfield", returnData.get("selectNames"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        setFilterGrid();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the save operation captures the grid. Its condition is serialized into filter_tag
        // before saving, so the stored record carries the filter that setFilterGrid later
        // restores.
        if (StringUtils.equalsIgnoreCase("save", ((FormOperate)args.getSource()).getOperateKey())) {
            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            this.getModel().setValue("filter_tag", SchemeHelper.getFilterStr(filterGrid));
        }
    }

    private void setFilterGrid() {
        String filter = (String)this.getModel().getValue("filter_tag");
        FilterCondition filterCondition = null;
        // If filter_tag is blank, no condition is parsed and the grid keeps its default state.
        if (StringUtils.isNotBlank(filter)) {
            filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
        }

        if (filterCondition != null) {
            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            filterGrid.SetValue(filterCondition);
        }
    }

    private static void addConfigField(Set<String> fieldList) {
        // extField is read as a comma-separated list. For example, "a,b" adds "a" and "b".
        // Splitter does not trim, so "a, b" adds " b", and "a,,b" also adds an empty key.
        String addFields = ImcConfigUtil.getValue("bdm_match_issue", "extField");
        try {
            if (StringUtils.isNotBlank(addFields)) {
                // Any exception while splitting or adding is swallowed, and the set is returned
                // with only the preset and extension fields.
                fieldList.addAll(Splitter.on(",").splitToList(addFields));
            }
        } catch (Exception ignore) {
        }

    }
}
