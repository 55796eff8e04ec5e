/*
 * Opens the stored e-invoice account record matching the tax number passed in the custom
 * parameters, shown read-only inside this form's flexpanelap container. Missing parameters, a
 * blank tax number or no matching record each show an error and open nothing.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class EInvoiceLoginPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("参数不能为空", "EInvoiceLoginPlugin_0", "imc-bdm-formplugin"));
            return;
        }
        String taxno = (String) customParams.get("taxno");
        // isEmpty treats both null and "" as missing; a whitespace-only tax number passes on to
        // the query.
        if (StringUtils.isEmpty(taxno)) {
            this.getView().showErrorNotification(ResManager.loadKDString("参数不能为空", "EInvoiceLoginPlugin_0", "imc-bdm-formplugin"));
            return;
        }
        DynamicObject object = QueryServiceHelper.queryOne("bdm_einvoice_account", "id",
                new QFilter("taxno", "=", taxno).toArray());
        if (object == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("税号错误", "EInvoiceLoginPlugin_1", "imc-bdm-formplugin"));
            return;
        }
        BillShowParameter param = new BillShowParameter();
        param.setPkId(object.get("id"));
        param.setFormId("bdm_einvoice_account");
        param.getOpenStyle().setShowType(ShowType.InContainer);
        // View status keeps the embedded account form read-only.
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setTargetKey("flexpanelap");
        this.getView().showForm(param);
    }
}
