/*
 * Restricts the epinfo base-data picker on this form to the enterprises the current user has
 * permission for. It also fills createorg with the request's org id when a new record has no value
 * for it.
 */
package kd.imc.bdm.formplugin.issuesetting.matchgoods;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.imc.bdm.common.helper.OrgHelper;

/**
 * 企业维度的信息类
 *
 */
public class EpinfoGoodsRuleSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        ((BasedataEdit) getView().getControl("epinfo")).addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        OrgHelper.getUserHasPermEpInfo();
        Object createOrg = this.getModel().getValue("createorg");
        if (null == createOrg) {
            // An existing createorg is kept; only a null value is replaced with the current
            // request's org id.
            this.getModel().setValue("createorg", RequestContext.get().getOrgId());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        List<QFilter> list = Lists.newArrayList();
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("epinfo".equals(key)) {
            HasPermOrgResultImpl userHasPermEpInfo = OrgHelper.getUserHasPermEpInfo();
            // 用户拥有的企业权限
            //判断是否拥有全部权限，有全部权限的话，则不需要拼接filter
            if (!userHasPermEpInfo.hasAllOrgPerm()) {
                List<Long> epPks = userHasPermEpInfo.getHasPermOrgs();
                // For example, a user permitted on enterprise ids 10 and 20 is offered only those
                // two records in the picker.
                list.add(new QFilter("id", "in", epPks));
            }
        }
        // The list is set even when empty, as it is for users with permission on all orgs.
        evt.setCustomQFilters(list);
    }

}
