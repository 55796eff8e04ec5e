/*
 * Works out organization scope: the enterprises the current user may reach, and all descendants of
 * an organization. getUserHasPermEpInfo maps the user's permitted bdm_org organizations to their
 * bound enterprise keys. getChildrenOrgIds walks bos_org_structure breadth-first with one query
 * per tree level.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * @Description 组织、企业权限
 */
public class OrgHelper {

    /**
     * 当前用户有权限的企业：拥有全部组织权限时为全部企业，否则为有权限组织(bdm_org)绑定的企业主键
     */
    public static HasPermOrgResultImpl getUserHasPermEpInfo() {
        // Permission is taken for the bdm app, the bdm_org form and the save permission item.
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(
            Long.parseLong(RequestContext.get().getUserId()), "bdm", "bdm_org", ImcPermItemEnum.ITEM_SAVE.getPermId());
        if (permOrgs.hasAllOrgPerm()) {
            // With access to every organization the flag is true and the list is null, so callers
            // must test the flag before reading the list.
            return new HasPermOrgResultImpl(true, null);
        }
        List<Long> epPks = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bdm_org", "epinfo",
            new QFilter("id", "in", permOrgs.getHasPermOrgs()).toArray())) {
            // A zero key means the organization has no enterprise and is skipped; duplicates are
            // dropped because several organizations can share one enterprise.
            long epPk = DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo"));
            if (epPk != 0L && !epPks.contains(epPk)) {
                epPks.add(epPk);
            }
        }
        return new HasPermOrgResultImpl(false, epPks);
    }

    /**
     * 组织结构(bos_org_structure)中的全部下级组织
     *
     * @param includeSelf 是否包含组织本身
     */
    public static List<Long> getChildrenOrgIds(long orgId, boolean includeSelf) {
        List<Long> orgIds = new ArrayList<>();
        if (includeSelf) {
            orgIds.add(orgId);
        }
        List<Long> parents = new ArrayList<>();
        parents.add(orgId);
        // Each pass queries the children of the ids found in the previous pass; for A with
        // children B and C, and B with child D, the passes return B,C then D then nothing, giving
        // [A,B,C,D] when includeSelf is true.
        while (!parents.isEmpty()) {
            List<Long> children = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org",
                new QFilter("parent", "in", parents).toArray())) {
                long child = DynamicObjectUtil.getDynamicObjectLongValue(row.get("org"));
                // Skipping the root and ids already collected stops a cycle or an organization
                // under two parents from looping or appearing twice; the root check is needed
                // because the root is in orgIds only when includeSelf is true.
                if (child != orgId && !orgIds.contains(child)) {
                    orgIds.add(child);
                    children.add(child);
                }
            }
            parents = children;
        }
        return orgIds;
    }
}
