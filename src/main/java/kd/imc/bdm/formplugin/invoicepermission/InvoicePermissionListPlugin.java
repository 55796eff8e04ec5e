/*
 * Drives a tree list of bdm_invoice_permission records, grouped by service, where users authorize,
 * cancel, and sync licences for enterprise tax numbers. loadTree rebuilds the tree from
 * PermissionEnum, and each node shows a used/total count. treeNodeClick stores the chosen node id
 * in the page cache under CURRENT_NODE, and setFilter, every check and every operation read it
 * back. A toolbar click runs a validation, may open the product-number dialog, and then may open a
 * confirm box. closedCallBack and confirmCallBack resume that flow: they save records, call
 * ImcLicenseServiceHelper.syncPermssion2Aws and refresh the list.
 */
package kd.imc.bdm.formplugin.invoicepermission;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.PermissionEnum;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.ImcLicenseServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.ThreadPoolsHelper;
import kd.imc.bdm.common.service.CAService;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InputPermissionUtils;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 授权管理列表插件
 */
public class InvoicePermissionListPlugin extends AbstractTreeListPlugin {

    /**
     * Logs the elapsed milliseconds of the save and remote-sync steps in authorizationOpr, and the
     * licence date range in initInvoiceWarningPerm.
     */
    private Log LOGGER = LogFactory.getLog(InvoicePermissionListPlugin.class);
    /**
     * Page-cache key holding the id of the selected tree node. treeNodeClick writes it, and every
     * check, operation and filter reads it to decide which service the selection belongs to.
     */
    private final static String CURRENT_NODE = "current_node";

    /**
     * Narrows the list to rows whose servergroup equals the cached node id. A blank id or the root
     * id "-1" adds no filter, so the whole list shows.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        String currentNode = (String)this.getPageCache().get(CURRENT_NODE);
        if (StringUtils.isNotBlank(currentNode) && !"-1".equals(currentNode)) {
        	// For node id "2" the main-org filter is replaced with orginfo = 0 before the
        	// servergroup filter is added.
        	if("2".equals(currentNode)) {
        		e.setMainOrgQFilter(new QFilter("orginfo","=",0));
        	}
        	
            QFilter qFilter = new QFilter("servergroup", "=", currentNode);
            e.getCustomQFilters().add(qFilter);
            // Only direct children of the root are searched. Focusing the matching child keeps the
            // tree highlight in step with the filtered list after a refresh.
            this.getTreeListView().getTreeModel().getRoot().getChildren().stream().filter((x) -> {
                return x.getId().equals(currentNode);
            }).findFirst().ifPresent((x) -> {
                this.getTreeListView().getTreeView().focusNode(x);
            });
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Dispatches toolbar buttons by item key. Every operation except refresh and enterprise
        // selection first calls PermissionHelper.checkPermission with its own permission item.
        // Unknown keys do nothing.
        String key = evt.getItemKey();
        switch (key){
            case "authorize":
                // 判断登陆用户是否有授权权限
                PermissionHelper.checkPermission(this, ImcPermItemEnum.IMC_PERMISSION_AUTH);
                // Unlike the other actions, executeAutorize catches validation errors itself and
                // shows them as an error notification. The cancel and sync checks let their
                // KDBizException leave this method.
                executeAutorize();
                break;
            case "btn_refresh":
                refreshList();
                break;
            case "btn_select":
                // 打开企业列表选择企业
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bdm_enterprise_baseinfo",true);
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "selectEp"));
                this.getView().showForm(listShowParameter);
                break;
            case "synccancelpermission":
                // 判断登陆用户是否有权限(按钮权限点: synccancelpermission)
                PermissionHelper.checkPermission(this, ImcPermItemEnum.BDM_SYNC_CANCEL_AUTH);
                // 执行同步取消授权
                executeSyncCancelPermission();
                break;
            case "cancelpermission":
                // 判断登陆用户是否有取消授权权限
                PermissionHelper.checkPermission(this, ImcPermItemEnum.BDM_CANCEL_AUTH);
                // 校验取消授权的数据并执行取消
                executeCancelPermission(evt);
                break;
            case "fillproductnumber":
                PermissionHelper.checkPermission(this, ImcPermItemEnum.BDM_MAINTAIN_PRODUCT_NUMBER);
                // 打开产品编码配置界面
                ViewUtil.openDialog(this, null, null, "bdm_fill_product_number", "fill_product_number_fillproductnumber");
                break;
            case "syncpermission":
                PermissionHelper.checkPermission(this, ImcPermItemEnum.BDM_SYNC_AUTH);
                // 执行同步授权的数据
                executeSyncPermission();
                break;
            default:
                break;

        }
    }

    /**
     * 执行同步取消授权
     */
    private void executeSyncCancelPermission() {
        // The order matters. Validation throws before anything happens. If the product-number
        // dialog opens, this method stops and closedCallBack runs the sync under the matching key.
        // Otherwise the cancel sync (business type "1") runs at once.
        checkSyncCancelPermission();
        if (isNeedConfigProductNumber("fill_product_number_SyncCancelPermission")) return;
        executeSync("1");
        // 刷新列表
        refreshList();
    }

    /**
     * 执行同步
     * @param businessType businessType
     */
    private void executeSync(String businessType) {
        // Reloads the selected rows by primary key and passes them to syncPermssion2Aws. A blank
        // return means success. Business type "0" gets the authorize-sync message and "1" the
        // cancel-sync message.
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        DynamicObject[] objs = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType("bdm_invoice_permission"));
        String errorMsg = ImcLicenseServiceHelper.syncPermssion2Aws(objs, businessType);
        if (StringUtils.isNotBlank(errorMsg)) {
            this.getView().showErrorNotification(errorMsg);
        } else {
            String tip = ResManager.loadKDString("同步许可授权成功。", "InvoicePermissionListPlugin_30", "imc-bdm-formplugin");
            if ("1".equals(businessType)) {
                tip = ResManager.loadKDString("同步取消授权成功。", "InvoicePermissionListPlugin_31", "imc-bdm-formplugin");
            }
            this.getView().showSuccessNotification(tip);
        }
    }

    /**
     * 校验选中的数据是否可以同步取消授权
     */
    private void checkSyncCancelPermission() {
        // Requires the issue or collect service node, at least one selected row, and, for every
        // record, all three of: not authorized, a cancellation time set, and the same servergroup.
        String currentNode = (String) this.getPageCache().get(CURRENT_NODE);
        if (StringUtils.isBlank(currentNode)) {
            throw new KDBizException(ResManager.loadKDString("请选择需要同步取消授权的服务", "InvoicePermissionListPlugin_12", "imc-bdm-formplugin"));
        }
        if (!PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo().equals(currentNode)
                && !PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo().equals(currentNode)) {
            throw new KDBizException(ResManager.loadKDString("该服务暂不支持同步取消授权", "InvoicePermissionListPlugin_13", "imc-bdm-formplugin"));
        }
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择需要同步取消授权的记录!", "InvoicePermissionListPlugin_14", "imc-bdm-formplugin"));
        }

        DynamicObject[] objs = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType("bdm_invoice_permission"));
        // The first loaded record's servergroup is the reference. Any selected record from another
        // service rejects the whole batch.
        String serverGroup = objs[0].getString("servergroup");
        for (DynamicObject obj : objs) {
            // 授权状态已授权不可进行同步取消操作
            if ("1".equals(obj.getString("authstate"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("税号%s已授权，不可进行同步取消授权操作!", "InvoicePermissionListPlugin_15", "imc-bdm-formplugin"),
                                obj.getDynamicObject("epinfo").getString("number")));
            }
            // A null cancelpermissiontime means the record was never cancelled locally, so there
            // is no cancellation to push to the remote side.
            if (null == obj.getDate("cancelpermissiontime")) {
                throw new KDBizException(String.format(ResManager.loadKDString("税号%s未取消授权，不可进行同步取消授权操作!", "InvoicePermissionListPlugin_16", "imc-bdm-formplugin"),
                        obj.getDynamicObject("epinfo").getString("number")));
            }
            if (!serverGroup.equals(obj.getString("servergroup"))) {
                throw new KDBizException(ResManager.loadKDString("所选服务类型不一致，不可进行同步取消授权操作!", "InvoicePermissionListPlugin_17", "imc-bdm-formplugin"));
            }
        }
    }

    /**
     * 执行同步授权
     */
    private void executeSyncPermission() {
        // Same flow as the cancel sync, with business type "0". A pending product-number dialog
        // resumes under "fill_product_number_syncpermission".
        checkSyncPermission();
        if (isNeedConfigProductNumber("fill_product_number_syncpermission")) return;
        executeSync("0");
        // 刷新列表
        refreshList();
    }

    /**
     * 校验选中的数据是否可以同步授权
     */
    private void checkSyncPermission() {
        // Requires the issue or collect service node, at least one row, and every record
        // authorized ("1") within a single servergroup.
        String currentNode = (String) this.getPageCache().get(CURRENT_NODE);
        if (StringUtils.isBlank(currentNode)) {
            throw new KDBizException(ResManager.loadKDString("请选择需要同步授权的服务", "InvoicePermissionListPlugin_21", "imc-bdm-formplugin"));
        }
        if (!PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo().equals(currentNode)
                && !PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo().equals(currentNode)) {
            throw new KDBizException(ResManager.loadKDString("该服务暂不支持同步授权", "InvoicePermissionListPlugin_22", "imc-bdm-formplugin"));
        }
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择需要同步授权的记录!", "InvoicePermissionListPlugin_23", "imc-bdm-formplugin"));
        }
        DynamicObject[] objs = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType("bdm_invoice_permission"));
        String serverGroup = objs[0].getString("servergroup");
        for (DynamicObject obj : objs) {
            // 授权状态非已授权不可进行同步操作
            if (!"1".equals(obj.getString("authstate"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("税号%s非已授权，不可进行同步授权操作!", "InvoicePermissionListPlugin_24", "imc-bdm-formplugin"),
                        obj.getDynamicObject("epinfo").getString("number")));
            }
            if (!serverGroup.equals(obj.getString("servergroup"))) {
                throw new KDBizException(ResManager.loadKDString("所选服务类型不一致，不可进行同步授权操作!", "InvoicePermissionListPlugin_25", "imc-bdm-formplugin"));
            }
        }
    }

    /**
     * 执行取消授权校验
     *
     * @param evt evt
     */
    private void executeCancelPermission(ItemClickEvent evt) {

        // Validation throws first. If the product-number dialog opens, closedCallBack reopens this
        // same confirm after saving. The "cancelpermission" answer is handled in confirmCallBack.
        checkCancelData();
        if (isNeedConfigProductNumber("fill_product_number_cancelpermission")) return;
        ViewUtil.openNormalConfirm(this, ResManager.loadKDString("取消授权后60天内不允许重新授权，在此期间该税号将无法进行开票/收票业务，确认是否取消？", "InvoicePermissionListPlugin_27", "imc-bdm-formplugin"),
                "cancelpermission");
    }

    private void executeAutorize() {
        // Validation errors are turned into a notification and stop the flow. If checkAuthData
        // passes, the licence count has already been checked once.
        try {
            checkAuthData();
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
            return;
        }
        if (isNeedConfigProductNumber("fill_product_number_authorize")) return;
        // Answering yes leads to confirmCallBack with id "authorize", which reloads the selection
        // and saves it through authorizationOpr.
        ViewUtil.openNormalConfirm(this, ResManager.loadKDString("请确保税号信息的准确性, 确定要授权吗？", "InvoicePermissionListPlugin_28", "imc-bdm-formplugin"),
                "authorize");
    }

    /**
     * 判断是否需要展示产品编码配置
     *
     */
    private boolean isNeedConfigProductNumber(String callBackKey){
        // Returns true only when it has opened the product-number dialog; callers must then stop
        // and let closedCallBack continue under callBackKey. The dialog is considered only for the
        // issue and collect nodes. isShowPop receives true for issue and false for collect.
        String currentNode = (String) this.getPageCache().get(CURRENT_NODE);
        boolean issueService = PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo().equals(currentNode);
        boolean collectService = PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo().equals(currentNode);
        // 判断是否是开票或者是收票处理
        if (issueService || collectService) {
            // 判断是否进行操作前是否需要填写产品编码
            boolean isShowPop = ImcLicenseServiceHelper.isShowPop(issueService);
            if (isShowPop) {
                HashMap<String, Object> param = new HashMap<>();
                param.put("permissionType", currentNode);
                ViewUtil.openDialog(this, null, param, "bdm_fill_product_number", callBackKey);
                return true;
            }
        }
        return false;
    }

    /**
     * 校验要取消授权的数据
     */
    private void checkCancelData() {
        // Requires the issue or collect node and at least one row. Each record is then checked in
        // turn: not unauthorized ("0"), same servergroup as the first record, and no earlier
        // cancellation time. The first record that fails aborts the batch.
        String currentNode = (String) this.getPageCache().get(CURRENT_NODE);
        if (StringUtils.isBlank(currentNode)) {
            throw new KDBizException(ResManager.loadKDString("请选择需要取消授权的服务", "InvoicePermissionListPlugin_9", "imc-bdm-formplugin"));
        }
        if (!PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo().equals(currentNode)
                && !PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo().equals(currentNode)) {
            throw new KDBizException(ResManager.loadKDString("该服务暂不支持取消授权", "InvoicePermissionListPlugin_10", "imc-bdm-formplugin"));
        }
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择需要取消授权的记录!", "InvoicePermissionListPlugin_11", "imc-bdm-formplugin"));
        }

        DynamicObject[] objs = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType("bdm_invoice_permission"));
        String serverGroup = objs[0].getString("servergroup");
        for (DynamicObject obj : objs) {

            // 授权状态为未授权不可进行取消授权操作
            if ("0".equals(obj.getString("authstate"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("税号%s当前未授权，不可进行取消授权操作!", "InvoicePermissionListPlugin_29", "imc-bdm-formplugin"),
                        obj.getDynamicObject("epinfo").getString("number")));
            }
            if (!serverGroup.equals(obj.getString("servergroup"))) {
                throw new KDBizException(ResManager.loadKDString("所选服务类型不一致，不可进行取消授权操作!", "InvoicePermissionListPlugin_19", "imc-bdm-formplugin"));
            }
            if (null != obj.getDate("cancelpermissiontime")) {
                throw new KDBizException(String.format(ResManager.loadKDString("税号%s已取消过授权，不可进行取消授权操作!", "InvoicePermissionListPlugin_20", "imc-bdm-formplugin"),
                        obj.getDynamicObject("epinfo").getString("number")));
            }
        }

    }

    /**
     * Rebuilds the tree, which also recreates the warning-service record and recomputes node
     * counts. It then clears the selection, so later actions cannot reuse rows that were just
     * processed, and reloads the list.
     */
    private void refreshList() {
        this.loadTree();
        IListView view = (IListView) this.getView();
        view.clearSelection();
        view.refresh();
    }

    private void checkAuthData() {

        // Requires the issue or collect node and at least one selected row. Each record must be
        // not yet authorized, share the first record's equipmenttype, and be outside the 60-day
        // window after any earlier cancellation.
        String currentNode = (String) this.getPageCache().get(CURRENT_NODE);
        if (StringUtils.isBlank(currentNode)) {
            throw new KDBizException(ResManager.loadKDString("请选择需要授权的服务", "InvoicePermissionListPlugin_1", "imc-bdm-formplugin"));
        }
        if (!PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo().equals(currentNode)
                && !PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo().equals(currentNode)) {
            throw new KDBizException(ResManager.loadKDString("该服务暂不支持授权", "InvoicePermissionListPlugin_2", "imc-bdm-formplugin"));
        }

        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        if (rows.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择需要授权的记录!", "InvoicePermissionListPlugin_3", "imc-bdm-formplugin"));
        }

        DynamicObject[] objs = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType("bdm_invoice_permission"));
        // Equipment type of the first loaded record. A mixed selection is rejected, so one batch
        // covers a single device type.
        String batchType = objs[0].getString("equipmenttype");
        // threeMonthAgo is set to the current time minus 60 days, the cutoff for the
        // re-authorization rule.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, -60);
        Date threeMonthAgo = calendar.getTime();
        for (DynamicObject obj : objs) {
            // 授权状态判断
            if ("1".equals(obj.get("authstate"))) {
                throw new KDBizException(
                        ResManager.loadKDString("所选中的数据授权状态包含已授权的数据，不能再次进行授权！", "InvoicePermissionListPlugin_4", "imc-bdm-formplugin"));
            }

            // 设备类型判断
            if (!batchType.equals(obj.getString("equipmenttype"))) {
                throw new KDBizException(
                        ResManager.loadKDString("所选中的数据设备类型不一致，不能批量进行授权！", "InvoicePermissionListPlugin_5", "imc-bdm-formplugin"));
            }

            // 判断是否在 60 天内取消过授权
            Date cancelPermissionTime = obj.getDate("cancelpermissiontime");
            DynamicObject epInfo = obj.getDynamicObject("epinfo");
            String taxNo = epInfo.getString("number");
            if (null != cancelPermissionTime) {
                // The cancellation time is compared with the 60-days-ago cutoff. A negative result
                // from DateUtils.timeDifference rejects the record, reporting the tax number and
                // the cancellation date as yyyy-MM-dd.
                long distDay = DateUtils.timeDifference(cancelPermissionTime, threeMonthAgo);
                if (distDay < 0) {
                    String message = String.format(ResManager.loadKDString("税号%1$s在%2$s进行过取消授权，取消授权后60天内不允许重新授权。", "InvoicePermissionListPlugin_8", "imc-bdm-formplugin"), taxNo,
                            DateUtils.format(cancelPermissionTime, "yyyy-MM-dd"));
                    throw new KDBizException(message);
                }
            }
        }
        // The licence count is checked only after every record has passed the per-record rules.
        checkRemainLicenseCount(currentNode, objs);
    }

    /**
     * 判断是否有足够的剩余许可数量
     * @param currentNode currentNode
     * @param objs objs
     */
    private void checkRemainLicenseCount(String currentNode, DynamicObject[] objs) {
        // Counts distinct enterprise ids in the selection that do not yet hold a licence for this
        // service, and adds them to those already used. For example, with 10 total, 8 used, and 3
        // selected rows where one enterprise is already licensed: remain = 10 - 8 - 2 = 0, which
        // passes. One more new enterprise gives -1 and throws. Ids of 0 are ignored.
        Set<Long> selectEpInfo = new HashSet<>(objs.length);
        Set<Long> usedEpInfos = getLicenseUseEpInfo(currentNode);
        for (DynamicObject obj : objs) {
            long epinfoId = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("epinfo"));
            if (epinfoId != 0 && !usedEpInfos.contains(epinfoId)) {
                selectEpInfo.add(epinfoId);
            }
        }
        // 判断许可 是否足够
        int total = ImcLicenseServiceHelper.getLicenseTotalNumber(currentNode);
        int remain = total - usedEpInfos.size() - selectEpInfo.size();
        if (remain < 0) {
            throw new KDBizException(ResManager.loadKDString("剩余许可数量不够，请购买后再进行授权！", "InvoicePermissionListPlugin_6", "imc-bdm-formplugin"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The permission is checked again before acting on the answer. Only a Yes result saves
        // anything, and the list is refreshed only after the operation returns.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("authorize".equals(callBackId)) {
            PermissionHelper.checkPermission(this, ImcPermItemEnum.IMC_PERMISSION_AUTH);
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                authorizationOpr();
                refreshList();
            }
        }
        if ("cancelpermission".equals(callBackId)) {
            PermissionHelper.checkPermission(this, ImcPermItemEnum.BDM_CANCEL_AUTH);
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                cancelPermissionOpr();
                refreshList();
            }
        }
    }

    /**
     * 取消授权操作
     */
    private void cancelPermissionOpr() {
        // Reloads the selection at confirm time. Clears authorization, sync status, user, date and
        // validity fields, and stamps cancelpermissiontime, the value the 60-day rule and the
        // cancel checks read. The rows are saved before the remote sync runs.
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        DynamicObject[] objs = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType("bdm_invoice_permission"));
        String currentNode = (String) this.getPageCache().get(CURRENT_NODE);
        if (PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo().equals(currentNode)
                || PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo().equals(currentNode)) {
            // Initial capacity only; the list grows to hold every selected record.
            List<DynamicObject> updateList = new ArrayList<>(8);
            for (DynamicObject obj : objs) {
                // 取消授权
                obj.set("authstate", "0");
                obj.set("syncstatus", "0");
                obj.set("userfield", null);
                obj.set("authdate", null);

                obj.set("validstarttime", null);
                obj.set("validendtime", null);

                obj.set("cancelpermissiontime", new Date());
                updateList.add(obj);
            }
            ImcSaveServiceHelper.save(updateList);
        }


        // 同步 AWS 系统取消授权的数据
        boolean isSyncSuccess = false;
        boolean isSync = false;
        boolean isIssue = PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo().equals(currentNode);
        String errorMsg = "";
        if (StringUtils.isNotBlank(ImcLicenseServiceHelper.getProductNum(isIssue))) {
            errorMsg = ImcLicenseServiceHelper.syncPermssion2Aws(objs, "1");
            isSync = true;
            isSyncSuccess = StringUtils.isBlank(errorMsg);
        }
        String successMsg = ResManager.loadKDString("取消授权成功。", "InvoicePermissionListPlugin_32", "imc-bdm-formplugin");
        if (isSync && isSyncSuccess) {
            // 同步成功
            successMsg = ResManager.loadKDString("取消授权成功。同步成功。", "InvoicePermissionListPlugin_33", "imc-bdm-formplugin");
        }
        this.getView().showSuccessNotification(successMsg);
        // The local save has already happened, so a sync error appears as a 10-second tip next to
        // the success message rather than replacing it.
        if (StringUtils.isNotBlank(errorMsg)) {
            this.getView().showTipNotification(errorMsg, 10000);
        }
    }

    // 授权的数据进行保存
    private void authorizationOpr() {

        // Start time for the logged duration of the local save.
        Date date1 = new Date();
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        DynamicObject[] objs = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType("bdm_invoice_permission"));
        // 税号列表
        List<String> taxnoList = new ArrayList<>(objs.length);
        for (DynamicObject obj : objs) {
            String epinfoNumber = obj.getString("epinfo.number");
            if (!taxnoList.contains(epinfoNumber)) {
                taxnoList.add(epinfoNumber);
            }
        }

        if (CollectionUtils.isEmpty(taxnoList)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("所选中的数据未包含税号信息,无法授权!", "InvoicePermissionListPlugin_7", "imc-bdm-formplugin"));
            return;
        }
        boolean isSync = false;
        boolean isSyncSuccess = false;
        String errorMsg = "";
        String currentNode = (String) this.getPageCache().get(CURRENT_NODE);
        if (PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo().equals(currentNode)
                || PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo().equals(currentNode)) {

            // 授权前再次校验
            checkRemainLicenseCount(currentNode, objs);

            List<DynamicObject> updateList = new ArrayList<>(8);
            RequestContext request = RequestContext.get();
            for (DynamicObject obj : objs) {
                // 授权状态判断
                if (!"1".equals(obj.getString("authstate"))) {
                    obj.set("authstate", "1");
                    obj.set("userfield", request.getUserId());
                    obj.set("authdate", new Date());
                    obj.set("syncstatus", "0");
                    obj.set("cancelpermissiontime", null);
                    updateList.add(obj);
                }
            }
            if (!updateList.isEmpty()) {
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            }
            Date date2 = new Date();
            // Milliseconds spent loading, validating and saving. The next log covers only the
            // remote sync.
            LOGGER.info("授权操作耗时:" + (date2.getTime() - date1.getTime()));

            // 同步 AWS 系统授权的数据
            boolean isIssue = PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo().equals(currentNode);
            // 判断是否配置了产品编码
            if (StringUtils.isNotBlank(ImcLicenseServiceHelper.getProductNum(isIssue))) {
                errorMsg = ImcLicenseServiceHelper.syncPermssion2Aws(objs, "0");
                isSync = true;
                isSyncSuccess = StringUtils.isBlank(errorMsg);
            }
            Date date3 = new Date();
            LOGGER.info("授权操作调用aws接口耗时:" + (date3.getTime() - date2.getTime()));
            // 开启新的线程执行CA申请
            ThreadPoolsHelper.batchApplyCaThreadPool.execute(() -> {
                RequestContext.copyAndSet(request);
                CAService.batchApplyCA(new ArrayList<>(Arrays.asList(objs)));
            });

        }

        String successMsg = ResManager.loadKDString("许可授权成功。", "InvoicePermissionListPlugin_34", "imc-bdm-formplugin");
        if (isSync && isSyncSuccess) {
            // 同步成功
            successMsg = ResManager.loadKDString("许可授权成功。同步成功。", "InvoicePermissionListPlugin_35", "imc-bdm-formplugin");
        }
        this.getView().showSuccessNotification(successMsg);
        if (StringUtils.isNotBlank(errorMsg)) {
            this.getView().showTipNotification(errorMsg, 10000);
        }
    }

    private void loadTree() {
        // Hidden by default; treeNodeClick shows it again only for the collect service.
        this.getView().setVisible(Boolean.FALSE, "btn_select");
        // Runs on every load and refresh, so the warning-service record always reflects the
        // current licence total.
        initInvoiceWarningPerm();
        this.getTreeListView().getTreeView().deleteAllNodes();
        // 添加根节点
        TreeNode root = createRootNode();
        this.getTreeListView().getTreeModel().setRoot(root);
        this.getTreeListView().getTreeView().addNode(root);
        String currentNode = (String) getPageCache().get(CURRENT_NODE);
        // With no cached node, the issue service is selected. The click below then applies the
        // same service-specific button visibility a user click would.
        currentNode = currentNode == null ? PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo() : currentNode;
        // 点击当前节点，未选择时默认开票服务
        String permission = currentNode;
        this.getTreeListView().getTreeView().treeNodeClick("-1", permission);
        // 让子节点 自动聚焦
        root.getChildren().stream().filter((x) -> {
            return x.getId().equals(permission);
        }).findFirst().ifPresent((x) -> {
            this.getTreeListView().getTreeView().focusNode(x);
        });
    }

    /**
     * 授权管理初始化
     * 重建发票预警服务的许可数据，许可数大于0时生成1条已授权数据
     */
    private void initInvoiceWarningPerm() {
        // Deletes every warning-service record, then, only when the licence total is above zero,
        // saves one authorized record. Its validity dates come from the licence date range under
        // the keys beginDate and expireDate. A total of 0 or less leaves no record.
        int totalNumber = ImcLicenseServiceHelper.getLicenseTotalNumber(PermissionEnum.INVOICE_WARNING_SERVICE.getPermissionNo());
        QFilter filter = new QFilter("servergroup", "=", PermissionEnum.INVOICE_WARNING_SERVICE.getPermissionNo());
        DeleteServiceHelper.delete("bdm_invoice_permission", filter.toArray());
        if (totalNumber <= 0) {
            return;
        }
        DynamicObject invoiceWarningPerm = BusinessDataServiceHelper.newDynamicObject("bdm_invoice_permission");
        invoiceWarningPerm.set("servergroup", PermissionEnum.INVOICE_WARNING_SERVICE.getPermissionNo());
        invoiceWarningPerm.set("authstate", "1");
        // The group id is the default value of the CacheKeyEnum entry, parsed as a long.
        Map<String, Date> dateRange = ImcLicenseServiceHelper.getDateRange(Long.parseLong(CacheKeyEnum.IREW_INVOICE_PERMISSION_AUTH_GROUP_ID.getDefaultValue()));
        if (!CollectionUtils.isEmpty(dateRange)) {
            Date beginDate = dateRange.get("beginDate");
            Date endDate = dateRange.get("expireDate");
            invoiceWarningPerm.set("validstarttime", beginDate);
            invoiceWarningPerm.set("validendtime", endDate);
            LOGGER.info("许可控制初始化日期{}",dateRange);
        }
        SaveServiceHelper.save(new DynamicObject[]{invoiceWarningPerm});
    }

    @Override
    public void initTreeToolbar(EventObject e) {

        // Hides the standard tree create, edit, delete and search controls, because nodes are
        // built from PermissionEnum rather than stored data.
        this.getView().setVisible(false, new String[] { "btnnew", "btnedit", "btndel", "searchap" });
        this.getView().setVisible(false, new String[] { "iscontainlower" });
    }

    @Override
    public void initializeTree(EventObject e) {
        loadTree();
    }

    private TreeNode createRootNode() {

        // Root id "-1" is the value setFilter treats as "no filter". Its long number equals its
        // id.
        TreeNode root = new TreeNode();
        root.setId("-1");
        root.addChildren(this.createTreeNodeChildren());
        root.setIsOpened(true);
        String tipMsg = ResManager.loadKDString("全部","InvoiceTypeManageFormPlugin_1", "imc-bdm-formplugin");
        root.setText(tipMsg);
        Map<String, String> data = new HashMap<>(8);
        data.put("level", "0");
        root.setData(data);
        root.setLongNumber(root.getId());
        return root;
    }

    /**
     * 根据权限枚举创建树节点
     *
     */
    private List<TreeNode> createTreeNodeChildren() {

        // One child per PermissionEnum value, in declaration order. Each child's id is the
        // permission number that servergroup is matched against, and its text is the name followed
        // by the usage count, which is queried again on every build.
        List<TreeNode> nodes = new ArrayList<>(4);
        for (PermissionEnum permission : PermissionEnum.values()) {
            TreeNode node = new TreeNode();
            node.setId(permission.getPermissionNo());
            Map<String, String> data = (Map<String, String>)node.getData();
            if(data==null){
                data = new HashMap<>();
            }
            data.put("level", "1");
            String name = permission.getName();
            String description = this.getPermissionUseDescription(permission);
            node.setText(name + description);
            node.setParentid("-1");
            node.setData(data);
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * 树节点的点击响应
     *
     * @param treenodeevent treenodeevent
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treenodeevent) {
        // Stores any clicked id, including the root "-1". Actions then reject that id as an
        // unsupported service, and setFilter shows every row.
        String nodeId = treenodeevent.getNodeId().toString();
        // 收票服务显示"选择"按钮
        if (PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo().equals(nodeId)) {
            this.getView().setVisible(Boolean.TRUE, "btn_select");
        } else {
            this.getView().setVisible(Boolean.FALSE, "btn_select");
        }

        // 发票预警服务无需授权操作
        if (PermissionEnum.INVOICE_WARNING_SERVICE.getPermissionNo().equals(nodeId)) {
            // The warning service has its single record created automatically, so the authorize
            // button is hidden for it.
            this.getView().setVisible(Boolean.FALSE, "authorize");
        } else {
            this.getView().setVisible(Boolean.TRUE, "authorize");
        }

        this.getPageCache().put(CURRENT_NODE, nodeId);
    }

    @Override
    public void afterBindData(EventObject e) {
        this.getView().setVisible(false, new String[] { "iscontainlower" });
        // Hidden again after binding, since the framework can show these controls during data
        // binding.
        this.getView().setVisible(Boolean.FALSE, "flexpanel_treebtn");
    }

    /**
     * @return 根据权限对象来获取对应的使用情况描述
     */
    private String getPermissionUseDescription(PermissionEnum permission) {
        // 发票预警服务：有许可时为 1/1
        if (PermissionEnum.INVOICE_WARNING_SERVICE == permission) {
            // The warning service always has at most one record, so the text is "（1/1）" when
            // licensed and "（0/0）" otherwise.
            int totalNumber = ImcLicenseServiceHelper.getLicenseTotalNumber(permission.getPermissionNo());
            if (totalNumber > 0) {
                return "（1/1）";
            } else {
                return "（0/0）";
            }
        } else if (permission == PermissionEnum.ISSUE_INVOICE_SERVICE
                || permission == PermissionEnum.COLLECT_INVOICE_SERVICE) {
            // Used count is distinct licensed enterprises and total comes from the licence helper.
            // For example, 3 enterprises on 10 licences gives "（3/10）". Services outside these
            // three show "（0/0）".
            return String.format("（%d/%d）", getLicenseUseEpInfo(permission.getPermissionNo()).size(),
                    ImcLicenseServiceHelper.getLicenseTotalNumber(permission.getPermissionNo()));
        } else {
            return "（0/0）";
        }
    }

    /**
     * 获取已使用许可的纳税人信息ID
     */
    private Set<Long> getLicenseUseEpInfo(String permissionType) {
        // Loads only the epinfo field of authorized records of the service. Several records for
        // the same enterprise count once, and an id of 0 is not counted.
        QFilter filter = new QFilter("authstate", "=", "1")
                .and("servergroup", "=", permissionType);
        DynamicObject[] objs = BusinessDataServiceHelper.load("bdm_invoice_permission",
                "epinfo", filter.toArray());
        // 已授权过的
        Set<Long> distinctCount = new HashSet<>(objs.length);
        for (DynamicObject obj : objs) {
            long epInfoPk = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("epinfo"));
            if (epInfoPk != 0) {
                distinctCount.add(epInfoPk);
            }
        }
        return distinctCount;

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Routes dialog results by action id. Every product-number branch needs non-null return
        // data, so closing the dialog without data ends the flow and nothing happens.
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("selectEp".equals(actionId)) {
            // Input permissions are saved for the selected enterprise keys and the tree is
            // reloaded to show the new rows. An empty selection does nothing.
            ListSelectedRowCollection selectRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (null != selectRows && !selectRows.isEmpty()) {
                InputPermissionUtils.saveInputPermissionByEp(selectRows.getPrimaryKeyValues());
                this.refreshList();
            }
        }
        // The cancel validation already ran before the dialog opened, so only the confirm box is
        // reopened here.
        if ("fill_product_number_cancelpermission".equals(actionId) && null != returnData) {
            //保存产品编码配置
            saveProductNumber((JSONObject) returnData, actionId);
            ViewUtil.openNormalConfirm(this, ResManager.loadKDString("取消授权后60天内不允许重新授权，在此期间该税号将无法进行开票/收票业务，确认是否取消？", "InvoicePermissionListPlugin_27", "imc-bdm-formplugin"),
                    "cancelpermission");
        }
        if ("fill_product_number_authorize".equals(actionId) && null != returnData) {
            //保存产品编码配置
            saveProductNumber((JSONObject) returnData, actionId);
            ViewUtil.openNormalConfirm(this, ResManager.loadKDString("请确保税号信息的准确性, 确定要授权吗？", "InvoicePermissionListPlugin_28", "imc-bdm-formplugin"),
                    "authorize");
        }
        if ("fill_product_number_fillproductnumber".equals(actionId) && null != returnData) {
            saveProductNumber((JSONObject) returnData, actionId);
        }
        // Sync checks ran before the dialog, so after saving the numbers the sync runs directly,
        // with no confirm box.
        if ("fill_product_number_syncpermission".equals(actionId) && null != returnData) {
            //保存产品编码配置
            saveProductNumber((JSONObject) returnData, actionId);
            //执行同步授权的数据
            executeSync("0");
            // 刷新列表
            refreshList();
        }
        if ("fill_product_number_SyncCancelPermission".equals(actionId) && null != returnData) {
            //保存产品编码配置
            saveProductNumber((JSONObject) returnData, actionId);
            //执行同步取消授权的数据
            executeSync("1");
            // 刷新列表
            refreshList();
        }
    }

    /**
     * 保存产品编码配置
     * @param returnDataJson returnDataJson
     */
    private void saveProductNumber(JSONObject returnDataJson, String callBackKey){
        // Returns without action unless the JSON has an issueNumber or collectNumber key. Each
        // non-blank number becomes a new configuration row that replaces the stored row of the
        // same type and key.
        if (returnDataJson.containsKey("issueNumber") || returnDataJson.containsKey("collectNumber")) {
            DynamicObject issueProductNumberConfig = null;
            DynamicObject collectProductNumberConfig = null;
            if (StringUtils.isNotBlank(returnDataJson.get("issueNumber"))) {
                issueProductNumberConfig = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
                issueProductNumberConfig.set("config_type", CacheKeyEnum.BDM_ISSUE_PRODUCT_NUM.getConfigType());
                issueProductNumberConfig.set("config_key", CacheKeyEnum.BDM_ISSUE_PRODUCT_NUM.getConfigKey());
                issueProductNumberConfig.set("config_value", returnDataJson.get("issueNumber"));
            }
            if (StringUtils.isNotBlank(returnDataJson.get("collectNumber"))) {
                collectProductNumberConfig = BusinessDataServiceHelper.newDynamicObject("invsm_param_configuration");
                collectProductNumberConfig.set("config_type", CacheKeyEnum.BDM_RECEIVE_PRODUCT_NUM.getConfigType());
                collectProductNumberConfig.set("config_key", CacheKeyEnum.BDM_RECEIVE_PRODUCT_NUM.getConfigKey());
                collectProductNumberConfig.set("config_value", returnDataJson.get("collectNumber"));
            }
            // If another node holds this lock, tryLock fails and nothing is saved, with no
            // message. The try-with-resources closes the lock on exit.
            DLock lock = DLock.create("saveProductPermission");
            try (DLock ignored = lock){
                if (lock.tryLock()) {
                    // Delete and save share one transaction. If either throws, markRollback undoes
                    // the deletes too, so a failure never leaves the configuration removed without
                    // its replacement.
                    try(TXHandle tx = TX.required()){
                        try {
                            if (null !=issueProductNumberConfig) {
                                QFilter filter = new QFilter("config_type", "=", CacheKeyEnum.BDM_ISSUE_PRODUCT_NUM.getConfigType())
                                        .and("config_key" ,"=" ,CacheKeyEnum.BDM_ISSUE_PRODUCT_NUM.getConfigKey());
                                DeleteServiceHelper.delete("invsm_param_configuration", filter.toArray());
                                ImcSaveServiceHelper.save(issueProductNumberConfig);
                            }
                            if (null !=collectProductNumberConfig) {
                                QFilter filter = new QFilter("config_type", "=", CacheKeyEnum.BDM_RECEIVE_PRODUCT_NUM.getConfigType())
                                        .and("config_key" ,"=" ,CacheKeyEnum.BDM_RECEIVE_PRODUCT_NUM.getConfigKey());
                                DeleteServiceHelper.delete("invsm_param_configuration", filter.toArray());
                                ImcSaveServiceHelper.save(collectProductNumberConfig);
                            }
                            // Only the standalone fill dialog can clear a setting: a blank number
                            // there deletes the stored row. A blank number from the authorize,
                            // cancel or sync flows leaves the existing configuration untouched.
                            if (null == issueProductNumberConfig && "fill_product_number_fillproductnumber".equals(callBackKey)) {
                                QFilter filter = new QFilter("config_type", "=", CacheKeyEnum.BDM_ISSUE_PRODUCT_NUM.getConfigType())
                                        .and("config_key" ,"=" ,CacheKeyEnum.BDM_ISSUE_PRODUCT_NUM.getConfigKey());
                                DeleteServiceHelper.delete("invsm_param_configuration", filter.toArray());
                            }
                            if (null == collectProductNumberConfig && "fill_product_number_fillproductnumber".equals(callBackKey)) {
                                QFilter filter = new QFilter("config_type", "=", CacheKeyEnum.BDM_RECEIVE_PRODUCT_NUM.getConfigType())
                                        .and("config_key" ,"=" ,CacheKeyEnum.BDM_RECEIVE_PRODUCT_NUM.getConfigKey());
                                DeleteServiceHelper.delete("invsm_param_configuration", filter.toArray());
                            }
                        } catch (Exception e) {
                            tx.markRollback();
                            throw e;
                        }
                    }
                }
            }
        }
    }

}
