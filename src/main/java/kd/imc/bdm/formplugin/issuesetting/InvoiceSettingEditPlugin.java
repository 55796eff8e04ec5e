/*
 * Handles the dialog for adding or editing one sim_invoice_setting record, which carries address,
 * bank, shop and filter-scheme fields for a tax number passed in by the caller. On open, the form
 * takes its starting values from the caller's custom params. For an edit, the record's stored
 * filter_tag goes through SchemeHelper's local slot, and afterBindData reads that slot back into
 * the filter grid. On OK, the four text fields are trimmed, the lengths are checked and the record
 * is saved. If the record is marked as the default while another record with the same tax number
 * already is, the save waits for the user to confirm in confirmCallBack.
 */
package kd.imc.bdm.formplugin.issuesetting;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ModelUtil;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票设置增加/编辑
 *
 */
public class InvoiceSettingEditPlugin extends AbstractFormPlugin {
    /* 过滤Grid */
    public static final String FILTER_GRIDAP = "filtergridap";
    /**
     * Page-cache key that holds the pending record as JSON between the replace-default prompt and
     * confirmCallBack.
     */
    public static final String CACHE_KEY_SAVE_DEFAULT = "cache_key_save_default";
    private static final String SHOP_NO = "shop_no";
    private static final String SHOP_REFERRED = "shop_referred";
    private static final String INVOICE_ADDR = "invoiceaddr";
    private static final String OPEN_USERBANK = "openuserbank";
    /**
     * Fields that are trimmed on OK and then copied from the model onto the saved record.
     */
    private static final String[] DATAS = {SHOP_NO, SHOP_REFERRED, INVOICE_ADDR, OPEN_USERBANK};

    @Override
    public void afterCreateNewData(EventObject e) {
        // Custom params are applied wholesale first. The explicit setValue calls that follow then
        // give shop_no and shop_referred an empty-string default and ischeck a false default when
        // the caller leaves them out.
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object pkValue = getView().getFormShowParameter().getCustomParam("id");
        ModelUtil.setModelValueFromMap(map, this);
        getModel().setValue(SHOP_NO, map.getOrDefault(SHOP_NO, ""));
        getModel().setValue(SHOP_REFERRED, map.getOrDefault(SHOP_REFERRED, ""));
        getModel().setValue("ischeck", map.getOrDefault("ischeck", Boolean.FALSE));
        getView().setVisible(Boolean.FALSE, "priority");
        // Runs before beforeBindData and afterBindData, so the stored scheme is already in
        // SchemeHelper's local slot when bindFilterGridData reads it.
        setFilterGrid(pkValue);
    }

    /**
     * 查询过滤条件并设置
     *
     * @param pkValue
     */
    private void setFilterGrid(Object pkValue) {
        // A new record has no id, so nothing is loaded and the local slot is not set. A blank
        // filter_tag is also skipped.
        if (pkValue != null) {
            DynamicObject invoiceSetting = BusinessDataServiceHelper.loadSingle(pkValue, "sim_invoice_setting");
            if (Objects.nonNull(invoiceSetting)) {
                String filterTag = invoiceSetting.getString("filter_tag");
                if (StringUtils.isNotBlank(filterTag)) {
                    SchemeHelper.setLocal(filterTag);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if ("btnok".equals(source.getKey())) {
            // 去空
            for (String data : DATAS) {
                // Calls toString on each value, so every field in DATAS must hold a non-null value
                // at this point.
                getModel().setValue(data, getModel().getValue(data).toString().trim());
            }
            saveInvoiceSetting();
        }
    }

    private void saveInvoiceSetting() {

        Object pkValue = getView().getFormShowParameter().getCustomParam("id");

        boolean hasDefault = false;

        // Matches other settings with the same tax number. For an edit, the record itself is
        // excluded next, so it never counts as an existing default.
        QFilter qFilter = new QFilter("taxno", "=", getView().getFormShowParameter().getCustomParam("taxno"));

        DynamicObject obj;
        if (pkValue != null) {
            // The id must parse as a long; for example, the string "1024" gives 1024L.
            qFilter.and("id", "!=", Long.valueOf(pkValue.toString()));
            obj = BusinessDataServiceHelper.loadSingle(pkValue, "sim_invoice_setting");
        } else {
            obj = BusinessDataServiceHelper.newDynamicObject("sim_invoice_setting");
            // A new record starts with ischeck "0". The save below writes the form's default flag,
            // the hasDefault branch "1".
            obj.set("ischeck", "0");
            obj.set("taxno", getView().getFormShowParameter().getCustomParam("taxno"));
        }

        DynamicObjectCollection ids = new DynamicObjectCollection();
        // Boolean.parseBoolean is true only for the text "true" in any case, so an unset or other
        // value skips the default lookup and leaves ids empty.
        if (Boolean.parseBoolean(getModel().getValue("ischeck").toString())) {
            qFilter.and("ischeck", "=", "1");
            ids = QueryServiceHelper.query("sim_invoice_setting", "id", qFilter.toArray());
        }
        // hasDefault is true only when this record is ticked as the default and at least one other
        // record with the tax number has ischeck "1".
        if (!ids.isEmpty()) {
            hasDefault = true;
        }
        String invoiceAddr = (String) getModel().getValue(INVOICE_ADDR);
        String openUseBank = (String) getModel().getValue(OPEN_USERBANK);

        FilterGrid filterGrid = getView().getControl(FILTER_GRIDAP);
        filterGrid.addClickListener(this);
        //获取过滤条件方案
        String filterStr = SchemeHelper.getFilterStr(filterGrid);
        //监控地址电话的长度为120 银行账号150
        if (StringUtils.isNotBlank(invoiceAddr) && invoiceAddr.length() > 120) {
            String errorMsg = String.format(ResManager.loadKDString("地址电话的长度超过了:%s个字符",
                            "InvoiceSettingEditPlugin_5", "imc-bdm-formplugin"),
                    120);
            throw new KDBizException(errorMsg);
        }
        if (StringUtils.isNotBlank(openUseBank) && openUseBank.length() > 150) {
            String errorMsg = String.format(ResManager.loadKDString("银行账号的长度超过了:%s个字符",
                            "InvoiceSettingEditPlugin_6", "imc-bdm-formplugin"),
                    150);
            throw new KDBizException(errorMsg);
        }
        obj.set(INVOICE_ADDR, invoiceAddr);
        obj.set(OPEN_USERBANK, openUseBank);
        obj.set(SHOP_NO, getModel().getValue(SHOP_NO));
        obj.set(SHOP_REFERRED, getModel().getValue(SHOP_REFERRED));
        obj.set("filter_tag", filterStr);

        if (hasDefault) {
            // Set before serialising, so the record rebuilt in confirmCallBack is already the
            // default.
            obj.set("ischeck", "1");
            // The answer to the prompt arrives in a separate callback, so the pending record and
            // its tax number are kept in the page cache as strings.
            getPageCache().put(CACHE_KEY_SAVE_DEFAULT, DynamicObjectUtil.dynamicObject2Json(obj).toJSONString());
            getPageCache().put("taxno", obj.getString("taxno"));
            ViewUtil.openNormalConfirm(this,
                    ResManager.loadKDString("已存在默认设置，是否替换?", "InvoiceSettingEditPlugin_4", "imc-bdm-formplugin"),
                    "sim_save_default");
        } else {
            obj.set("ischeck", Boolean.parseBoolean(getModel().getValue("ischeck").toString()) ? "1" : "0");
            ImcSaveServiceHelper.save(obj);
            getView().returnDataToParent("refresh");
            getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only a Yes on the sim_save_default prompt acts. Any other answer leaves the form open
        // with nothing saved.
        String callBackId = event.getCallBackId();

        if (callBackId.equals("sim_save_default")) {
            if (event.getResult() == MessageBoxResult.Yes) {
                String objString = getPageCache().get(CACHE_KEY_SAVE_DEFAULT);
                JSONObject jsonObject = JSONObject.parseObject(objString);

                // Rebuilds the pending record from the cached JSON onto a fresh
                // sim_invoice_setting object.
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject("sim_invoice_setting");
                DynamicObjectUtil.json2DynamicObjectContainItems(jsonObject, object);

                QFilter addrFilter = new QFilter("taxno", "=", getPageCache().get("taxno"));
                // Loads every setting for the cached tax number and clears each one's flag. This
                // happens before the save below, so the rebuilt record's "1" is not among those
                // reset.
                DynamicObject[] settings = BusinessDataServiceHelper.load("sim_invoice_setting", "ischeck",
                        addrFilter.toArray());
                for (DynamicObject obj : settings) {
                    obj.set("ischeck", "0");
                }
                SaveServiceHelper.update(settings);

                ImcSaveServiceHelper.save(object);

                getPageCache().remove(CACHE_KEY_SAVE_DEFAULT);
                getView().returnDataToParent("refresh");
                getView().close();
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Initialises the grid's fields against sim_original_bill before binding, so the condition
        // set in afterBindData can refer to them.
        FilterGrid filterGrid = getView().getControl(FILTER_GRIDAP);
        if (Objects.nonNull(filterGrid)) {
            // 字段名称、字段key
            List<String> fieldKeys = SchemeHelper.getFieldKeys();
            // 初始化过滤器的值
            SchemeHelper.initializeFilterGrid(filterGrid, fieldKeys, "sim_original_bill");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // 绑定滤条件保存方案
        bindFilterGridData();
    }

    /**
     * 绑定过滤Grid数据
     */
    private void bindFilterGridData() {
        FilterGrid filterGrid = getView().getControl(FILTER_GRIDAP);
        FilterCondition filterCondition = null;
        // Empty when setFilterGrid found no filter_tag. In that case no condition is parsed and
        // the grid keeps its initial value.
        String s = SchemeHelper.getLocal();
        if (StringUtils.isNotBlank(s)) {
            filterCondition = SerializationUtils.fromJsonString(s, FilterCondition.class);
        }
        if (filterCondition != null) {
            filterGrid.SetValue(filterCondition);
        }
    }

}
