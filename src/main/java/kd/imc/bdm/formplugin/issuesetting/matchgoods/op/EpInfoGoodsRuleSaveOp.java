/*
 * Save-operation plug-in for bdm_issue_rule records: before the operation runs it asks for the
 * field keys PropertieUtil builds for that entity, and it registers EpinfoGoodsSaveValidator so
 * each record in the batch is checked before saving.
 */
package kd.imc.bdm.formplugin.issuesetting.matchgoods.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.formplugin.issuesetting.matchgoods.validator.EpinfoGoodsSaveValidator;

public class EpInfoGoodsRuleSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(PropertieUtil.getAllPropertiesSplitByComma("bdm_issue_rule",true));
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new EpinfoGoodsSaveValidator());
    }
}
