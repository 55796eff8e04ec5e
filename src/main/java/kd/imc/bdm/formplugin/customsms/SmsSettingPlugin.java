/*
 * Drives the edit form of a custom SMS setting. It binds a filter grid to the sim_vatinvoice
 * entity, round-trips the grid's condition through the filtertag field as JSON, and switches the
 * save, edit and submit buttons and the view or edit status. beforeBindData sets the grid entity
 * and the button layout, and afterBindData then restores any saved condition into the grid. Before
 * each operation the grid's current condition is written back into filtertag, so a save stores it.
 * After a successful save the form switches to view mode, much as a stored record opens.
 */
package kd.imc.bdm.formplugin.customsms;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.SmsSettingConstant;

/**
 * @description: 自定义短信设置-编辑plugin
 */
public class SmsSettingPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(SmsSettingPlugin.class);

    private static final String TBMAIN = "tbmain";

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(TBMAIN);
    }

    @Override
    public void beforeBindData(EventObject e) {

        FilterGrid filterGrid = getView().getControl("filtercontrol");
        // The entity is set here, ahead of afterBindData, so the condition restored there goes
        // into a grid already tied to sim_vatinvoice.
        filterGrid.setEntityNumber("sim_vatinvoice");
        setVisible();
    }

    @Override
    public void afterBindData(EventObject e) {
        FilterGrid filterGrid = this.getView().getControl("filtercontrol");
        FilterCondition filterCondition = null;

        String filtertag = this.getModel().getDataEntity().getString("filtertag");
        // A blank filtertag leaves the grid untouched. Otherwise the stored JSON is parsed back
        // into a FilterCondition and loaded into the grid.
        if (StringUtils.isNotBlank(filtertag)) {
            filterCondition = SerializationUtils.fromJsonString(filtertag, FilterCondition.class);
        }
        if (filterCondition != null) {
            filterGrid.SetValue(filterCondition);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        // This runs before every operation the form dispatches, not only save, so filtertag holds
        // the grid's current condition whenever an operation reads the model.
        FilterGrid filterGrid = this.getView().getControl("filtercontrol");
        FilterCondition filterCondition = (FilterCondition)filterGrid.getFilterGridState().
                getFilterCondition();
        this.getModel().setValue("filtertag",SerializationUtils.toJsonString(filterCondition));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        // Only a successful save changes the layout: save is hidden, edit and submit_audit are
        // shown, and the form is locked to VIEW. Unlike setVisible, this does not check
        // billstatus.
        if ("save".equals(afterDoOperationEventArgs.getOperateKey()) &&
                afterDoOperationEventArgs.getOperationResult().isSuccess()) {

            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_edit"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"submit_audit"});
            this.getView().setStatus(OperationStatus.VIEW);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The notice is only shown here, and the click event is not cancelled.
        if ("submit_audit".equals(evt.getItemKey())) {
            getView().showMessage(String.format(ResManager.loadKDString("由于运营商政策原因，星河票据平台不再提供自定义短信签名功能，且已提交审批但未审批通过的数据不再审批。%s为您造成困扰，敬请谅解，感谢您的使用。",
    		    "SmsSettingListPlugin_6", "imc-bdm-formplugin", new Object[0]), System.lineSeparator()));
        }
    }

    private void setVisible(){

        // An id of 0 is treated as a new record, which opens in EDIT with edit and submit hidden.
        // A stored record opens in VIEW with save hidden. Edit and submit are also hidden when
        // billstatus is not in BILL_STATUS_CAN_SUBMIT.
        long id = this.getModel().getDataEntity().getLong("id");
        if (0 != id) {
            getView().setVisible(Boolean.FALSE, new String[]{"bar_save"});
            getView().setStatus(OperationStatus.VIEW);
            String billStatus = this.getModel().getDataEntity().getString("billstatus");
            if (!SmsSettingConstant.BILL_STATUS_CAN_SUBMIT.contains(billStatus)) { //不可提交的状态隐藏编辑和提交审核
                this.getView().setVisible(Boolean.FALSE, new String[]{"bar_edit"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"submit_audit"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_edit"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"submit_audit"});
            getView().setStatus(OperationStatus.EDIT);
        }

    }

}
