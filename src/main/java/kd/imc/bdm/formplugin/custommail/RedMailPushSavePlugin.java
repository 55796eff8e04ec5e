/*
 * Checks saves of a mail push setting with a validator that examines each data entity on its own.
 * The rows of entryentity are checked first: more than three rows, no rows, or a repeated mailtype
 * value each reject the entity. If pushtimes contains ",3,", pushtimecustom must also be filled
 * in. Each failing check adds one error and moves to the next entity, and a MsgException thrown
 * during the checks is turned into an error on that entity.
 */
package kd.imc.bdm.formplugin.custommail;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.bdm.common.message.exception.MsgException;

public class RedMailPushSavePlugin extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    try {
                        DynamicObject pushSetting = dataEntity.getDataEntity();
                        DynamicObjectCollection dynamicObjectCollection = pushSetting.getDynamicObjectCollection(
                                "entryentity");
                        // Any count above three gets the same duplicate message as a repeated
                        // type, so four rows fail here even if all their mailtype values differ.
                        if (dynamicObjectCollection.size() > 3) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("邮件类型不能重复",
                                    "RedMailPushSavePlugin_0", "imc-bdm-formplugin"));
                            continue;

                        }
                        // 判断邮件明细不能为空
                        if (dynamicObjectCollection.size() == 0) {
                            // Each continue stops at the first failing check, so an entity gets at
                            // most one error from these checks.
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("邮件类型不能为空",
                                    "RedMailPushSavePlugin_2", "imc-bdm-formplugin"));
                            continue;
                        }
                        // 获取邮件类型的集合
                        Set<String> mailType = Sets.newHashSetWithExpectedSize(0);
                        for (DynamicObject dynamicObject : dynamicObjectCollection) {
                            mailType.add(dynamicObject.getString("mailtype"));
                        }
                        // 如果去重后的数量与明细数量不一致，提示为重复值
                        if (mailType.size() != dynamicObjectCollection.size()) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("邮件类型不能重复",
                                    "RedMailPushSavePlugin_0", "imc-bdm-formplugin"));
                            continue;
                        }
                        // 判断自定义时间不能为空
                        if (pushSetting.getString("pushtimes").contains(",3,")) {
                            if (StringUtils.isEmpty(pushSetting.getString("pushtimecustom"))) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("自定义时间节点选择不能为空",
                                        "RedMailPushSavePlugin_1", "imc-bdm-formplugin"));
                                continue;
                            }

                        }
                    } catch (MsgException r) {
                        // Only MsgException is caught; its message becomes the entity's error, and
                        // other exceptions leave the validator.
                        this.addErrorMessage(dataEntity, r.getErrorMsg());
                    }

                }

            }
        });
    }
}
