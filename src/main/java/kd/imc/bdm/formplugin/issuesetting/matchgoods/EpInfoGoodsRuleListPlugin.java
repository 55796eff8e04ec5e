/*
 * Handles the enable and disable toolbar buttons on a list of bdm_issue_rule records. Each branch
 * reads the selected primary keys and loads those records with their string enable flag. It keeps
 * only the records whose flag is the opposite of the target state, flips that flag, saves just
 * those records and refreshes the list. An empty selection, or a selection already wholly in the
 * target state, ends with a tip notification and nothing is saved.
 */
package kd.imc.bdm.formplugin.issuesetting.matchgoods;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 单据的配置规则列表，启用、禁用一条或者多条数据
 *
 */
public class EpInfoGoodsRuleListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Both item keys must be registered here for itemClick to receive them, and the switch
        // below matches these exact strings.
        this.addItemClickListeners("enable", "disable");
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The keys are read once before the switch, so both branches act on the same selection; an
        // empty array means no row was picked.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Object[] keys = selectedRows.getPrimaryKeyValues();
        switch (itemKey) {
            case "enable":
                if (keys.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "EpInfoGoodsRuleListPlugin_0", "imc-bdm-formplugin", new Object[0]));
                    return;
                }
                // 只启用所选数据中已禁用的，全部已启用则提示
                DynamicObject[] configs = BusinessDataServiceHelper.load("bdm_issue_rule", "enable,epinfo", new QFilter("id", "in", keys).toArray());
                // A flag of "0" marks a disabled record. For example, three selected rows with
                // flags "1", "0", "0" yield two records to enable.
                List<DynamicObject> disableConfigs = Arrays.stream(configs).filter(o -> "0".equals(o.getString("enable"))).collect(Collectors.toList());
                for (DynamicObject disableConfig : disableConfigs) {
                    disableConfig.set("enable", "1");
                }
                // An empty list means every selected record already has the flag "1", so nothing
                // is saved.
                if (disableConfigs.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("所选数据都已启用", "EpInfoGoodsRuleListPlugin_1", "imc-bdm-formplugin", new Object[0]));
                    return;
                }
                // Only the flipped records are passed to the save, so already enabled rows are not
                // written again.
                ImcSaveServiceHelper.save(disableConfigs);
                // 提示成功
                getView().showSuccessNotification(ResManager.loadKDString("启用成功", "EpInfoGoodsRuleListPlugin_2", "imc-bdm-formplugin", new Object[0]));
                // Refreshes the list so the new flag values show.
                getView().updateView();
                break;
            case "disable":
                if (keys.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "EpInfoGoodsRuleListPlugin_0", "imc-bdm-formplugin", new Object[0]));
                    return;
                }
                // 只禁用所选数据中已启用的，全部已禁用则提示
                DynamicObject[] selectedConfigs = BusinessDataServiceHelper.load("bdm_issue_rule", "enable", new QFilter("id", "in", keys).toArray());
                // Only a flag of exactly "1" counts as enabled; records with any other value are
                // left unchanged.
                List<DynamicObject> enableConfig = Arrays.stream(selectedConfigs).filter(o -> "1".equals(o.getString("enable"))).collect(Collectors.toList());
                if (enableConfig.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("所选数据都已禁用", "EpInfoGoodsRuleListPlugin_3", "imc-bdm-formplugin", new Object[0]));
                    return;
                }
                for (DynamicObject enabledItem : enableConfig) {
                    enabledItem.set("enable", "0");
                }
                if (enableConfig.size() > 0) {
                    ImcSaveServiceHelper.save(enableConfig);
                }
                // 提示成功
                getView().showSuccessNotification(ResManager.loadKDString("禁用成功", "EpInfoGoodsRuleListPlugin_4", "imc-bdm-formplugin", new Object[0]));
                getView().updateView();
                break;
            // Any other item key does nothing here beyond what super.itemClick already did.
            default:
        }
    }
}
