/*
 * Dialog for entering invoice issue and collection product numbers. If the opener passes
 * permissionType, only the matching field is shown. Otherwise both fields are pre-filled from the
 * license helper. The tip text is filled in every case. On btnok, both numbers go back to the
 * parent as a JSON object with the keys issueNumber and collectNumber, and the dialog closes.
 */
package kd.imc.bdm.formplugin.invoicepermission;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.PermissionEnum;
import kd.imc.bdm.common.helper.ImcLicenseServiceHelper;

/**
 * 产品序列号授权表单
 */
public class ProductNumberFormPlugin extends AbstractFormPlugin {
    /**
     * These keys name both the model fields and the view controls, so one constant drives
     * visibility as well as value access.
     */
    private static final String KEY_ISSUE_PRODUCT_NUMBER = "issueproductnumber";
    private static final String KEY_COLLECT_PRODUCT_NUMBER = "collectproductnumber";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object serviceType = parameter.getCustomParam("permissionType");
        if (null != serviceType) {
            // Any value that does not equal the issue service number, including an unrecognised
            // one, is treated as collection and shows only the collect field.
            boolean isOutput = PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo().equals(serviceType);
            this.getView().setVisible(isOutput, KEY_ISSUE_PRODUCT_NUMBER);
            this.getView().setVisible(!isOutput, KEY_COLLECT_PRODUCT_NUMBER);

        } else {
            // 未指定服务类型时，回填已有的产品序列号
            String issueProductNumber = ImcLicenseServiceHelper.getProductNum(true);
            // A blank result leaves the field untouched instead of overwriting it with an empty
            // value.
            if (StringUtils.isNotBlank(issueProductNumber)) {
                this.getModel().setValue(KEY_ISSUE_PRODUCT_NUMBER, issueProductNumber);
            }
            String collectProductNumber = ImcLicenseServiceHelper.getProductNum(false);
            if (StringUtils.isNotBlank(collectProductNumber)) {
                this.getModel().setValue(KEY_COLLECT_PRODUCT_NUMBER, collectProductNumber);
            }
        }
        
        // Each of the three %n$s placeholders receives System.lineSeparator(), so the tip shows as
        // four lines, one per sentence.
        String tip = String.format(ResManager.loadKDString("产品序列号可从金蝶发票云产品确认邮件获取。%1$s"
                + "若系统内许可文件为临时许可，且不维护产品序列号，将不执行同步，之后可在系统内进行测试，但可能无法正常连通电子税局开展业务。%2$s"
                + "若维护产品序列号，许可授权同步时，将占用该产品序列号下的产品订单的许可数量。%3$s"
                + "取消授权同步时，将释放该产品序列号下的产品订单的许可数量。",
            "ProductNumberFormPlugin_0","imc-bdm-formplugin", new Object[0]), System.lineSeparator()
            , System.lineSeparator(), System.lineSeparator());
        this.getModel().setValue("tip", tip);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Without this registration, click below never fires for btnok.
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();

        switch (ctrl.getKey()) {
            case "btnok" :
                FormShowParameter parameter = this.getView().getFormShowParameter();
                parameter.getCustomParam("permissionType");

                JSONObject returnData = new JSONObject();
                // Both fields are read whether or not they are visible, so a hidden field's value
                // is passed back as the model holds it.
                String issueNumber = (String) this.getModel().getValue(KEY_ISSUE_PRODUCT_NUMBER);
                String collectNumber = (String) this.getModel().getValue(KEY_COLLECT_PRODUCT_NUMBER);
                returnData.put("issueNumber", issueNumber);
                returnData.put("collectNumber", collectNumber);
                // The data is handed to the parent before the view closes.
                this.getView().returnDataToParent(returnData);
                this.getView().close();

                break;
            default :
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }
}
