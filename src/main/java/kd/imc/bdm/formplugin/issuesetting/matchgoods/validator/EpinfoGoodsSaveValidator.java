/*
 * Checks a batch of bdm_issue_rule records before saving, attaching error messages to the
 * offending record instead of throwing. A first pass checks each record alone and against the
 * batch: enterprise and company property are required, enterprises must not repeat, and each
 * item's policy type decides its required fields. A database pass, run only when every enterprise
 * is present and distinct, rejects an enterprise another stored rule already uses.
 */
package kd.imc.bdm.formplugin.issuesetting.matchgoods.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.util.DynamicObjectUtil;

public class EpinfoGoodsSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Enterprise ids seen so far in the batch; also the filter for the database query.
        Set<Long> epPks = new HashSet<>(dataEntities.length);
        // Ids of the records being saved, so the database pass can tell their own stored rows from
        // other rules.
        Set<Long> pks = new HashSet<>(dataEntities.length);
        // 企业主体含义上的唯一性验证
        HashMap<Long, ExtendedDataEntity> epPkMap = new HashMap<>(dataEntities.length);
        // Set when any record lacks an enterprise; it turns off the database pass, whose lookup
        // map needs every record's enterprise.
        boolean isEpNameEmpty =false;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject rule = dataEntity.getDataEntity();
            DynamicObject epInfo = rule.getDynamicObject("epinfo");
            String companyProperty = rule.getString("companyproperty");
            pks.add(rule.getLong("id"));
            if (null == epInfo) {
                isEpNameEmpty = true;
                addErrorMessage(dataEntity, ResManager.loadKDString("企业名称必填", "EpinfoGoodsSaveValidator_0", "imc-bdm-formplugin", new Object[0]));
            } else {
                // The first record with a given enterprise passes and each later one is flagged,
                // e.g. enterprises A, B, A flag only the third record.
                if (epPks.contains(epInfo.getLong("id"))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("该批次企业名称重复", "EpinfoGoodsSaveValidator_9", "imc-bdm-formplugin", new Object[0]));
                } else {
                    epPks.add(epInfo.getLong("id"));
                }
                // Overwrites on a repeat, but the database pass runs only when no repeat exists,
                // so there each enterprise maps to exactly one record.
                epPkMap.put(epInfo.getLong("id"), dataEntity);
            }
            if (StringUtils.isBlank(companyProperty)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("企业性质必填", "EpinfoGoodsSaveValidator_1", "imc-bdm-formplugin", new Object[0]));
            }

            DynamicObjectCollection ruleItems = rule.getDynamicObjectCollection("items");
            for (DynamicObject ruleItem : ruleItems) {
                // A missing policy content becomes an empty string so the substring and equality
                // checks below need no null check.
                String policyContants = ruleItem.getString("policycontants") == null ? "" : ruleItem.getString("policycontants");
                String taxRate = ruleItem.getString("taxrate");
                String policyRule = ruleItem.getString("policyrule");
                String policyType = ruleItem.getString("policytype");
                //已选优惠政策类型为：增值税特殊特殊管理，则优惠政策、可用税率必填
                if ("0".equals(policyType)) {
                    // Checks run per item, so a record with several faulty items gets one message
                    // per item.
                    if (StringUtils.isBlank(policyContants) || StringUtils.isBlank(taxRate)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("优惠政策类型为增值税特殊特殊管理优惠时，优惠政策内容和可用税率必填", "EpinfoGoodsSaveValidator_11", "imc-bdm-formplugin", new Object[0]));
                    }
                } else if ("1".equals(policyType)) {
                    if (StringUtils.isBlank(policyRule) || StringUtils.isBlank(taxRate)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("优惠政策类型为国家政策类优惠时，国家政策类优惠和可用税率必填", "EpinfoGoodsSaveValidator_12", "imc-bdm-formplugin", new Object[0]));
                    }
                } else {
                    addErrorMessage(dataEntity, ResManager.loadKDString("优惠政策类型未选择", "EpinfoGoodsSaveValidator_13", "imc-bdm-formplugin", new Object[0]));
                }
                if ("2".equals(companyProperty) && (policyContants.contains("简易征收") || policyContants.contains(ResManager.loadKDString("即征即退", "EpinfoGoodsSaveValidator_2", "imc-bdm-formplugin", new Object[0])) || policyContants.contains(ResManager.loadKDString("先征后退", "EpinfoGoodsSaveValidator_3", "imc-bdm-formplugin", new Object[0])))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("小规模纳税人不支持享受简易征收、即征即退、先征后退的优惠政策", "EpinfoGoodsSaveValidator_4", "imc-bdm-formplugin", new Object[0]));
                }
                // A null tax rate also fails this check, since it never equals the zero-percent
                // value.
                if (("免税".equals(policyContants) || "不征税".equals(policyContants))
                        && !TaxRate.ZERO_PERCENT.getRateValue().equals(taxRate)
                ) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("优惠政策内容为免税或不征税时，税率必须为0%", "EpinfoGoodsSaveValidator_5", "imc-bdm-formplugin", new Object[0]));
                }
            }
        }
        // 如果企业主体均不为空，且主体唯一，则校验是否在数据库中重复保存
        if(!isEpNameEmpty && epPks.size()==dataEntities.length) {
            // Reached only when every record has a distinct enterprise, e.g. 3 records with 3
            // enterprises; 3 records sharing 2 enterprises already got an error and skip the
            // query.
            DynamicObject[] rules =BusinessDataServiceHelper.load("bdm_issue_rule","id,epinfo"
                    ,new QFilter("epinfo","in",epPks).toArray());
            // 判断主键N个相同 且不包含在当前选中的项，则是重复提示
            for (DynamicObject rule : rules) {
                long dbRulePk = rule.getLong("id");
                long dbRuleEpPk = DynamicObjectUtil.getDynamicObjectLongValue(rule.get("epinfo"));
                // A stored rule whose id is one of the batch's own is the record being re-saved;
                // any other id means a different rule already configures this enterprise.
                if(!pks.contains(dbRulePk)){
                    // Always found, because the query filtered on the batch's enterprises and each
                    // of them was put in the map.
                    ExtendedDataEntity repeatEntity = epPkMap.get(dbRuleEpPk);
                    addErrorMessage(repeatEntity,ResManager.loadKDString("该企业已存在相关配置，请勿重复配置", "EpinfoGoodsSaveValidator_10", "imc-bdm-formplugin", new Object[0]));
                }
            }
        }
    }
}
