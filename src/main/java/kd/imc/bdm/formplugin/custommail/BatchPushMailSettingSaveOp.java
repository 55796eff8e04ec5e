/*
 * Adds one save validator for batch mail push settings. For each entity it checks, in order, that
 * filter_tag is non-empty, that priority and mailsendtype are set, and that mailsendgrouprule is
 * set when mailsendtype is "1". It then asks BatchPushMailSettingHelper whether another setting in
 * the same creating org already uses that priority. The first check that fails adds one error
 * message for that entity.
 */
package kd.imc.bdm.formplugin.custommail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.bdm.common.helper.BatchPushMailSettingHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 批量邮箱推送策略
 *
 */
public class BatchPushMailSettingSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The anonymous validator is run by the framework over every entity in the save batch.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Each failure moves on to the next entity, so every entity is checked in this
                // pass and reports its first failure.
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    // filter_tag is filled from the filter grid by the form plugin on save, so an
                    // empty value means no condition was set.
                    if (StringUtils.isEmpty(dynamicObject.getString("filter_tag"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("请按要求填写\"启动条件\"。至少设置一条过滤条件。",
                                "BatchPushMailSettingSaveOp_0", "imc-bdm-formplugin", new Object[0]));
                        continue;
                    }
                    if (StringUtils.isEmpty(dynamicObject.getString("priority"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("优先级不能为空",
                                "BatchPushMailSettingSaveOp_1", "imc-bdm-formplugin", new Object[0]));
                        continue;
                    }
                    if (StringUtils.isEmpty(dynamicObject.getString("mailsendtype"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("推送方式不能为空",
                                "BatchPushMailSettingSaveOp_2", "imc-bdm-formplugin", new Object[0]));
                        continue;
                    }
                    // A grouping rule is required only when mailsendtype is "1"; any other send
                    // type saves without one.
                    if ("1".equals(dynamicObject.getString("mailsendtype")) && StringUtils.isEmpty(dynamicObject.getString("mailsendgrouprule"))) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("推送规则不能为空",
                                "BatchPushMailSettingSaveOp_3", "imc-bdm-formplugin", new Object[0]));
                        continue;
                    }

                    // 判断同一个组织下的优先级唯一性
                    DynamicObject[] array = BatchPushMailSettingHelper.checkOrgsRepeatPriority(dynamicObject.getString("number"),
                            DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("createorg")),
                            dynamicObject.getString("priority"));
                    // The helper is given the record's number, its creating org id and its
                    // priority, and any non-empty result is treated as a priority clash.
                    if (null != array && array.length > 0) {
                        // The message fills the creating org's name and the duplicated priority
                        // into its two placeholders.
                        addErrorMessage(dataEntity, ResManager.loadKDString("组织%1$s已经存在优先级为%2$s的批量邮箱推送策略",
                                "BatchPushMailSettingSaveOp_4", "imc-bdm-formplugin", new Object[]{dynamicObject.getDynamicObject("createorg").getString("name"), dynamicObject.getString("priority")}));
                        continue;
                    }
                }
            }
        });
    }

}
