/*
 * Drives batch new and batch edit of bdm_msg_auth_setting records from a list. Each toolbar item
 * opens the bdm_msg_pushtype dialog, tagging it with an operate value of "new" or "edit".
 * closedCallBack then applies the chosen checkphone to records. In "new" mode these are existing
 * records for the returned organisations plus newly created records for organisations that have
 * none. In "edit" mode they are the rows selected in the list. After a non-empty result, the
 * list's selection is cleared and the list is refreshed.
 */
package kd.imc.bdm.formplugin.issuesetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.lang3.StringUtils;

public class MsgAuthSettingListPlugin extends AbstractListPlugin {
    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("batchedit".equals(evt.getItemKey())) {
            ListSelectedRowCollection selectCollection = ((IListView) this.getView()).getSelectedRows();
            // Edit needs at least one selected row before the dialog opens. Batch new has no such
            // check.
            if (selectCollection.size() < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需要修改的记录", "MsgAuthSettingListPlugin_0", "imc-bdm-formplugin"), 5000);
                return;
            }
            Map<String, Object> customParams = new HashMap<>(1);
            customParams.put("operate","edit");
            ViewUtil.openDialog(this, null, customParams, "bdm_msg_pushtype", "bdm_msg_pushtype");
        }
        if("batchnew".equals(evt.getItemKey())) {
            Map<String, Object> customParams = new HashMap<>(1);
            customParams.put("operate","new");
            ViewUtil.openDialog(this, null, customParams, "bdm_msg_pushtype", "bdm_msg_pushtype");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if ("bdm_msg_pushtype".equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // A dialog closed without OK returns no data, so nothing changes.
            if (returnData == null) {
                return;
            }
            String checkphone = (String) returnData.get("checkphone");

            // An empty checkphone ends the callback without saving or refreshing the list.
            if (!StringUtils.isEmpty(checkphone)) {
                List<Object> orgs = (List<Object>) returnData.get("org");
                String operate = (String) returnData.get("operate");
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bdm_msg_auth_setting");
                DynamicObject[] settings = null;
                //查看是否是新增
                Long userId = BigDecimalUtil.transDecimal(RequestContext.get().getUserId()).longValue();
                if ("new".equals(operate)) {
                    QFilter filter = new QFilter("orgid", "in", orgs);
                    // Finds settings that already exist for the chosen organisations. The ids are
                    // reloaded as full objects so they can be updated along with the edit path.
                    DynamicObjectCollection pklist = QueryServiceHelper.query("bdm_msg_auth_setting", "id,orgid.id as org", filter.toArray());
                    Set<Long> orgSet = new HashSet<>(8);
                    List<Long> exists = new ArrayList<>(pklist.size());
                    for (DynamicObject obj : pklist) {
                        orgSet.add(obj.getLong("org"));
                        exists.add(obj.getLong("id"));
                    }
                    settings = BusinessDataServiceHelper.load(exists.toArray(), mainEntityType);
                    // 原来不存在的组织生成新记录
                    List<DynamicObject> newList = new ArrayList<>(orgs.size());
                    for (Object org : orgs) {
                        // The set's add returns false both for organisations that already have a
                        // setting and for repeats in the returned list, so each organisation gets
                        // at most one new record. For example, orgs [1, 2, 2] with an existing
                        // setting for 1 creates a single record for 2.
                        if (orgSet.add(Long.valueOf(org.toString()))) {
                            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bdm_msg_auth_setting");
                            obj.set("orgid", org);
                            obj.set("checkphone", checkphone);
                            obj.set("modifier", userId);
                            obj.set("modifydate", new Date());
                            newList.add(obj);
                        }
                    }
                    if (!newList.isEmpty()) {
                        SaveServiceHelper.save(newList.toArray(new DynamicObject[0]));
                    }
                } else {
                    // Edit mode reads the list's current selection at callback time, not the
                    // selection at the moment the dialog opened.
                    ListSelectedRowCollection selectCollection = ((IListView) this.getView()).getSelectedRows();
                    settings = BusinessDataServiceHelper.load(selectCollection.getPrimaryKeyValues(), mainEntityType);
                }
                if (settings != null) {
                    for (DynamicObject obj : settings) {
                        obj.set("checkphone", checkphone);
                        obj.set("modifier", userId);
                        obj.set("modifydate", new Date());
                    }
                    // Existing records are saved separately from the new ones, which are already
                    // saved and are not in settings.
                    SaveServiceHelper.save(settings);
                }
                BillList billlist = this.getControl("billlistap");
                billlist.clearSelection();
                billlist.refresh();
            }
        }
    }
}
