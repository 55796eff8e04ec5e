package kd.imc.bdm.formplugin.issuesetting.matchgoods.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * Works out which organisations may use a goods record, based on its control strategy.
 */
public class CtrlStrategyHelper {
    private static final Log LOGGER = LogFactory.getLog(CtrlStrategyHelper.class);

    /**
     * 根据商品编码信息，查询有权限的业务单元pk。
     *
     * @param goodsInfo 商品编码信息
     * @return 有权限的业务单元
     */
    public static HasPermOrgResultImpl queryAllUseOrg(DynamicObject goodsInfo) {
        long createOrgId = DynamicObjectUtil.getDynamicObjectLongValue(goodsInfo.getDynamicObject("createorg"));

        // Holds only the creating organisation. It is the result for strategy 7, for a record the
        // assignment does not know, and the fallback when an unexpected error occurs.
        List<Long> defaultPerOrgs = new ArrayList<>();
        defaultPerOrgs.add(createOrgId);
        try {
            String ctrlStrategy = goodsInfo.getString("ctrlstrategy");

            //适用所有组织
            if ("5".equals(ctrlStrategy)) {
                return new HasPermOrgResultImpl(true, null);
            }

            //适用当前组织
            if ("7".equals(ctrlStrategy)) {
                return new HasPermOrgResultImpl(false, defaultPerOrgs);
            }

            //适用创建组织及下级组织
            if ("6".equals(ctrlStrategy)) {
                List<Long> allOrgs = OrgHelper.getChildrenOrgIds(createOrgId, true);
                return new HasPermOrgResultImpl(false, allOrgs);
            }

            //指定组织
            List<Long> pks = new ArrayList<>();
            long goodsPk = goodsInfo.getLong("id");
            pks.add(goodsPk);
            //调用底层服务，修正有权限的组织id集合
            AssignQueryResponse response = BaseDataServiceHelper.assignQueryByData(pks, "bdm_manual_set_goods", createOrgId, "sim");
            if (!response.isSuccess()) {
                throw new KDBizException(response.getErrorMsg());
            }
            Map<Long, List<Long>> data = response.getData();
            // A pk with no entry in the response (a record not yet saved) has only its creating
            // organisation.
            List<Long> queriedOrgPks = data.getOrDefault(goodsPk, defaultPerOrgs);
            return new HasPermOrgResultImpl(false, queriedOrgPks);
        } catch (KDBizException ex) {
            throw ex;
        } catch (Throwable t) {
            LOGGER.error(t.getMessage(), t);
            return new HasPermOrgResultImpl(false, defaultPerOrgs);
        }

    }
}
