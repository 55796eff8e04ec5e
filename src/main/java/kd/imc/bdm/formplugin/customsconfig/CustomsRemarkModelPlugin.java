/*
 * Fills an entry grid with one row per select key passed by the opener, showing each key's name,
 * alias and selected flag, and returns the edited rows to the parent on OK. Row values come from
 * one of two sources. When a setSelectedMap JSON string is given, it alone decides the rows.
 * Otherwise, saved bdm_customs_select_remark records found by remarkId supply the alias and flag,
 * falling back to the passed name and an empty flag. confirmRemarkInfo returns the rows as a map
 * keyed by select key, in the same shape that setSelectedMap is read in.
 */
package kd.imc.bdm.formplugin.customsconfig;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 报关单备注字段的别名及选中设置弹窗
 *
 */
public class CustomsRemarkModelPlugin extends AbstractFormPlugin {

    private static final String ENTRYENTITY = "entryentity";


    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String remarkId = (String) customParams.get("remarkId");
        // selectKeys and selectNames are parallel lists: row i uses element i of both, so
        // selectNames needs at least as many entries as selectKeys.
        List<String> selectKeys = (List<String>) customParams.get("selectKeys");
        List<String> selectNames = (List<String>) customParams.get("selectNames");
        String setSelectedMap = (String) customParams.get("setSelectedMap");

        Map<String, DynamicObject> remarkMap = new HashMap<>(selectKeys.size());
        // With no remarkId the map stays empty, so every row without a setSelectedMap falls back
        // to its passed name and an empty flag.
        if (StringUtils.isNotEmpty(remarkId)) {
            // 查询对应的报关单备注数据
            QFilter filter = new QFilter("remarkid", "=", Long.valueOf(remarkId));
            DynamicObject[] remarkArray = BusinessDataServiceHelper.load("bdm_customs_select_remark", PropertieUtil.getAllPropertiesSplitByComma("bdm_customs_select_remark", false), filter.toArray());
            if (remarkArray.length > 0) {
                for (DynamicObject remarkObj : remarkArray) {
                    // Records are keyed by selectkey; if two records share a key, the later one in
                    // the array wins.
                    remarkMap.put(remarkObj.getString("selectkey"), remarkObj);
                }
            }
        }

        // All rows are created up front so that setValue can address each one by its index i.
        getView().getModel().batchCreateNewEntryRow(ENTRYENTITY, selectKeys.size());
        for (int i = 0; i < selectKeys.size(); i++) {
            String selectKey = selectKeys.get(i);
            getModel().setValue("selectkey", selectKey, i);

            if(StringUtils.isBlank(setSelectedMap)){
                getModel().setValue("selectname", selectNames.get(i), i);

                DynamicObject remarkObj = remarkMap.get(selectKey);
                String selectalias = remarkObj == null ? selectNames.get(i) : remarkObj.getString("selectalias");
                getModel().setValue("selectalias", selectalias, i);

                String selected = remarkObj == null ? "" : remarkObj.getString("selected");
                getModel().setValue("selected", selected, i);
            } else {
                // The JSON maps each select key to an object holding selectname, selectalias and
                // selected. A key missing from it leaves that row with only its selectkey set, and
                // the saved records are not consulted.
                JSONObject json = JSONObject.parseObject(setSelectedMap);
                JSONObject configJson = json.getJSONObject(selectKey);
                if(null != configJson){
                    getModel().setValue("selectname", configJson.get("selectname"), i);
                    getModel().setValue("selectalias", configJson.get("selectalias"), i);
                    getModel().setValue("selected", configJson.get("selected"), i);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String clickKey = control.getKey();

        switch (clickKey) {
            case "btnok":
                confirmRemarkInfo();
                break;
            default:
                break;
        }
    }

    private void confirmRemarkInfo() {
        // Each row becomes an inner map of its four fields stored under its select key, so a
        // repeated key keeps only the last row.
        Map<String, Object> map = new HashMap<>(4);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject object = entryEntity.get(i);
            Map<String, String> singleMap = new HashMap<>(4);
            String selected = object.getString("selected");
            singleMap.put("selectkey", object.getString("selectkey"));
            singleMap.put("selectname", object.getString("selectname"));
            singleMap.put("selectalias", object.getString("selectalias"));
            singleMap.put("selected", selected);
            map.put(object.getString("selectkey"), singleMap);

        }
        Map<String, Object> currentCustomParams = getView().getFormShowParameter().getCustomParams();
        // The opener's own custom params are returned with the map added, so the parent gets back
        // what it sent plus the edited settings; here the map is a Map object, not JSON text.
        currentCustomParams.put("setSelectedMap", map);
        this.getView().returnDataToParent(currentCustomParams);
        this.getView().close();
    }

}
