/*
 * Form-plugin helpers for showing dialogs, confirmations and list pickers, filling combo and
 * custom controls, and storing a filter grid's condition. The show methods register the plugin as
 * the close or confirm callback with the caller's action id, so results come back through that
 * plugin's callbacks. beforeSaveFilterTag and setFilterGrid work as a pair: on save, the
 * filtercontrol condition is serialized into the filter_tag field, and on load that text is turned
 * back into the grid's condition.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * @Description 页面操作工具类
 */
public class ViewUtil {

    /**
     * Control key of the filter grid. It must exist on any form that uses the filter methods.
     */
    private static final String FILTER_CONTROL = "filtercontrol";

    /**
     * Model field that holds the grid's serialized condition.
     */
    private static final String FILTER_TAG = "filter_tag";

    /**
     * 以弹窗打开页面，关闭时回调actionId
     */
    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> params, String formId,
        String actionId) {
        // Delegates with a null caption.
        openDialog(plugin, null, params, formId, actionId);
    }

    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> params,
        String formId, String actionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCaption(caption);
        // Custom params are set only when they are given.
        if (params != null) {
            showParameter.setCustomParams(params);
        }
        // The form opens as a modal, and the close callback carries actionId back to the plugin.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 是否确认框，确认结果回调callBackId
     */
    public static void openNormalConfirm(AbstractFormPlugin plugin, String message, String callBackId) {
        // Shows Yes/No buttons. The answer arrives at the plugin's confirm callback under
        // callBackId.
        plugin.getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, plugin));
    }

    /**
     * 打开列表选择页面，选中的行在关闭时回调actionId
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String listFormId, String actionId,
        boolean multiSelect, boolean lookUp, Object[] selectedPks, Map<String, Object> params, String caption) {
        // multiSelect is fixed when the list form is created, and lookUp is set after.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(listFormId, multiSelect);
        showParameter.setLookUp(lookUp);
        showParameter.setCaption(caption);
        if (params != null) {
            showParameter.setCustomParams(params);
        }
        if (filter != null) {
            // The filter is added to the list's existing filters rather than replacing them.
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
        // selectedPks marks rows as pre-selected.
        showParameter.setSelectedRows(selectedPks);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 按map顺序设置下拉项，key为显示名称，value为值
     */
    public static void setDropDownViewData(AbstractFormPlugin plugin, String comboKey,
        Map<String, String> captionToValue) {
        List<ComboItem> items = new ArrayList<>();
        // Items follow the map's iteration order, so passing a LinkedHashMap gives a fixed order.
        for (Map.Entry<String, String> entry : captionToValue.entrySet()) {
            items.add(new ComboItem(new LocaleString(entry.getKey()), entry.getValue()));
        }
        ComboEdit comboEdit = plugin.getControl(comboKey);
        comboEdit.setComboItems(items);
    }

    public static void bindDataToHtml(AbstractFormPlugin plugin, Map<String, Object> data, String controlKey) {
        CustomControl customControl = plugin.getControl(controlKey);
        // The map is handed to the custom control as its data.
        customControl.setData(data);
    }

    /**
     * 追加逗号分隔的字段中实体存在的字段
     */
    public static void putFieldKeys(List<String> keys, String commaList, String entityNumber) {
        if (StringUtils.isBlank(commaList)) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (String key : commaList.split(",")) {
            String field = key.trim();
            // For a dotted key such as items.qty, only the part before the dot, items, is checked
            // against the entity.
            String head = field.contains(".") ? field.substring(0, field.indexOf('.')) : field;
            // Blank pieces, unknown fields and keys already in the list are skipped, so repeated
            // calls add no duplicates.
            if (!field.isEmpty() && type.getProperty(head) != null && !keys.contains(field)) {
                keys.add(field);
            }
        }
    }

    /**
     * 保存时把过滤组件的条件写入filter_tag
     */
    public static void beforeSaveFilterTag(IFormView view, BeforeDoOperationEventArgs args) {
        // Only the save operation writes the tag. Other operations pass through untouched.
        if (!"save".equals(((FormOperate)args.getSource()).getOperateKey())) {
            return;
        }
        FilterGrid filterGrid = view.getControl(FILTER_CONTROL);
        // The value is written before the save runs, so the serialized condition is saved with the
        // record.
        view.getModel().setValue(FILTER_TAG,
            SerializationUtils.toJsonString(filterGrid.getFilterGridState().getFilterCondition()));
    }

    /**
     * 反显过滤组件的查询条件
     */
    public static void setFilterGrid(IFormView view) {
        Object filterTag = view.getModel().getValue(FILTER_TAG);
        // A blank tag leaves the grid as it is.
        if (StringUtils.isNotBlank(filterTag)) {
            FilterGrid filterGrid = view.getControl(FILTER_CONTROL);
            // The stored JSON is read back as a FilterCondition and set on the grid.
            filterGrid.SetValue(SerializationUtils.fromJsonString(filterTag.toString(), FilterCondition.class));
        }
    }
}
