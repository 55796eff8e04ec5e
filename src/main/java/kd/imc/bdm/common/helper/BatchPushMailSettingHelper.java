/*
 * Finds other mail batch push strategies that share an organization's priority.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 批量邮箱推送策略(bdm_mail_batchpush)
 */
public class BatchPushMailSettingHelper {

    private static final String ENTITY = "bdm_mail_batchpush";

    /**
     * 同一个组织下优先级相同的其他策略(不含编码为number的本策略)
     */
    public static DynamicObject[] checkOrgsRepeatPriority(String number, long orgId, String priority) {
        // The strategy being edited is left out by its number, so an empty array means the
        // priority is free within that organization.
        QFilter filter = new QFilter("createorg", "=", orgId).and("priority", "=", priority)
            .and("number", "!=", number);
        return BusinessDataServiceHelper.load(ENTITY, "number,createorg,priority", filter.toArray());
    }
}
