/*
 * Save-operation plug-in for bdm_manual_set_goods records: it requests the field keys
 * PropertieUtil builds for that entity so they are loaded for the operation, and registers
 * GoodsInfoSaveValidator to check the batch before saving.
 */
package kd.imc.bdm.formplugin.issuesetting.matchgoods.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.formplugin.issuesetting.matchgoods.validator.GoodsInfoSaveValidator;

public class ManualSetGoodsSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(PropertieUtil.getAllPropertiesSplitByComma("bdm_manual_set_goods",true));
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new GoodsInfoSaveValidator());
    }
}
