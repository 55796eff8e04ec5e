/*
 * Validates custom SMS settings on save. A null or empty batch aborts with an exception. For each
 * entity, the template content is passed to GBKUtils.checkChinese and the apply reason to
 * GBKUtils.checkLength with a limit of 140. Each check gets a localized field label for its
 * messages.
 */
package kd.imc.bdm.formplugin.customsms.op.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.util.GBKUtils;

public class SmsSettingSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // Throwing here instead of recording a per-entity error ends validation at once, so no
        // entity checks run.
        if (null==dataEntities || 0==dataEntities.length){
            throw new KDBizException(ResManager.loadKDString("提交的数据不能为空", "SmsSettingSaveValidator_0", "imc-bdm-formplugin", new Object[0]));
        }
        // The entities are checked one after another. What GBKUtils does on a bad value decides
        // whether the later entities are still reached.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject smsSetting = dataEntity.getDataEntity();
            GBKUtils.checkChinese(
                    smsSetting.getString("formworkcontent"),
                    ResManager.loadKDString("模板内容", "SmsSettingSaveValidator_2", "imc-bdm-formplugin", new Object[0]));
            GBKUtils.checkLength(
                    smsSetting.getString("applyreason"),
                    ResManager.loadKDString("申请原因", "SmsSettingSaveValidator_3", "imc-bdm-formplugin", new Object[0]),
                    140);
        }
    }
}
