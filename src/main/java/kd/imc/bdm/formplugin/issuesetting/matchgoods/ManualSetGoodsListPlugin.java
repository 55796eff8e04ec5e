/*
 * Lets the user assign enterprises to one bdm_manual_set_goods record from its list. Clicking
 * btn_epinfos loads the single selected record, collects the epinfo ids from its items entry and
 * opens the bdm_allocated_enterprise list. For users without permission on all orgs, that list is
 * limited to the permitted enterprises, and any assigned ids outside the permission are held in
 * the page cache under otherEpPks. When the picker closes, closedCallBack merges the picked ids
 * with the held ones, rebuilds the record's items entry from them and saves it. Assignments the
 * user cannot see are therefore kept.
 */
package kd.imc.bdm.formplugin.issuesetting.matchgoods;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;

public class ManualSetGoodsListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_epinfos":
                ListSelectedRowCollection selectedRows = getSelectedRows();
                // Exactly one row is required; zero rows or several rows abort with a
                // KDBizException before anything is loaded.
                if (selectedRows.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("请先选择一条数据",
                            "ManualSetGoodsListPlugin_1", "imc-bdm-formplugin"));
                }
                if (selectedRows.size() > 1) {
                    throw new KDBizException(ResManager.loadKDString("分配企业一次只能选择1条信息",
                            "ManualSetGoodsListPlugin_0", "imc-bdm-formplugin"));
                }
                // Loads the full record, including its items entry, by the selected row's primary
                // key.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedRows.getPrimaryKeyValues()[0], "bdm_manual_set_goods");
                QFilter qFilter = null;
                DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
                // The array stays empty when the record has no items.
                Long[] epPks = new Long[0];
                if (items.size() > 0) {
                    // Each entry's epinfo is turned into a Long id through DynamicObjectUtil.
                    epPks = items.stream().map(o -> DynamicObjectUtil.getDynamicObjectLongValue(o.get("epinfo"))).toArray(Long[]::new);
                }

                HasPermOrgResultImpl userHasPermEpInfo = OrgHelper.getUserHasPermEpInfo();
                if (!userHasPermEpInfo.hasAllOrgPerm()) {
                    // 用户拥有的企业权限
                    //判断是否拥有全部权限，有全部权限的话，则不需要拼接filter
                    List<Long> epInfos = userHasPermEpInfo.getHasPermOrgs();
                    // The filter limits the picker to permitted enterprise ids; for users with
                    // permission on all orgs it stays null.
                    qFilter = new QFilter("id", "in", epInfos);
                    //保留用户无权限的已分配企业，回调时一并保存
                    Long[] otherEpPks = Arrays.stream(epPks).filter(o -> !epInfos.contains(o)).toArray(Long[]::new);
                    epPks = Arrays.stream(epPks).filter(epInfos::contains).toArray(Long[]::new);
                    // Cleared first so a value left by an earlier click on another record cannot
                    // reach this record's callback.
                    getPageCache().remove("otherEpPks");
                    if (otherEpPks.length > 0) {
                        getPageCache().put("otherEpPks", JSONObject.toJSONString(otherEpPks));
                    }
                }
                // The action id "showallocatedenterprise" is what closedCallBack matches, and the
                // permitted assigned ids go with it.
                ViewUtil.openListPage(this, qFilter, "bdm_allocated_enterprise",
                        "showallocatedenterprise", true, true, epPks, null, null);
                break;
            default:
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("showallocatedenterprise".equals(actionId)) {
            //将所选企业回写到分录
            ListSelectedRowCollection pickedRows = (ListSelectedRowCollection) e.getReturnData();
            // A cancelled or empty pick returns here, leaving the record unsaved and the cached
            // otherEpPks in place until the next click clears it.
            if (pickedRows == null || pickedRows.isEmpty()) {
                return;
            }
            String otherEpPks = getPageCache().get("otherEpPks");
            JSONArray otherEpPkArray = new JSONArray();
            if (StringUtils.isNotBlank(otherEpPks)) {
                otherEpPkArray = JSONObject.parseArray(otherEpPks);
            }
            // Removed after reading so the held ids are used by only one callback.
            getPageCache().remove("otherEpPks");

            // A set drops duplicate ids before the entry rows are built.
            Set<Object> selectEpPks = pickedRows.stream().map(o -> o.getPrimaryKeyValue()).collect(Collectors.toSet());
            selectEpPks.addAll(otherEpPkArray);
            // Assumes the list selection is still the single row opened in itemClick; only the
            // first selected key is used.
            ListSelectedRowCollection selectedRows = getSelectedRows();

            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedRows.getPrimaryKeyValues()[0], "bdm_manual_set_goods");
            DynamicObjectCollection epItems = dynamicObject.getDynamicObjectCollection("items");
            // The entry is cleared and rebuilt, so permitted enterprises that were not picked are
            // dropped. Continuing the example, picking [3, 4] leaves items for 3, 4 and the held
            // 1.
            epItems.clear();
            for (Object selectEpPk : selectEpPks) {
                DynamicObject newItem = epItems.addNew();
                newItem.set("epinfo", selectEpPk);
            }
            // Saves the whole record with its rebuilt items entry.
            ImcSaveServiceHelper.save(dynamicObject);
        }
    }
}
