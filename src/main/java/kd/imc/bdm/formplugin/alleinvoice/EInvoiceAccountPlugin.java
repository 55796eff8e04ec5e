/*
 * Drives the e-invoice account form, which has a header holding the tax number and tenant
 * credentials and an entry grid with one row per platform account. After data binding, and after
 * the refreshstatus operation, each row's login and authorization state is fetched through
 * AllEleServiceHelper.eleLogin and written to the row, and grid operations that do not apply are
 * hidden. Toolbar clicks either enable or disable the selected accounts on the stored record, or
 * validate the default accounts, push them through AllEleAuthHelper and then save and refresh. The
 * login, auth, newaccount and modifyaccount operations open dialogs whose results come back
 * through closedCallBack, keyed by the action id passed when each dialog was opened.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.constant.allele.AllEleLonType;
import kd.imc.bdm.common.dto.allele.AllEleLoginRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleLoginResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.dto.allele.TenantAuthDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * description: 电子发票账号表单插件
 *
 */
public class EInvoiceAccountPlugin extends AbstractFormPlugin {

    /**
     * Form id of the account edit dialog, also used as its callback action id so closedCallBack
     * can recognise what it returns.
     */
    private static final String ACCOUNT_EDIT_FORM = "bdm_einvoice_account_edit";

    @Override
    public void afterBindData(EventObject e) {
        // 更新登录和认证状态
        refreshLoginAndAuthStatus();
    }

    /**
     * Makes one login-check call per entry row, so the cost grows with the row count. Status codes
     * written are "1" for logged in or authorized, "0" for not, and empty when the call itself
     * fails.
     */
    private void refreshLoginAndAuthStatus() {
        IDataModel model = this.getModel();
        DynamicObjectCollection items = model.getEntryEntity("entryentity");
        String taxNo = (String) model.getValue("taxno");
        // The dirty flag is captured before any setValue so it can be restored after the loop.
        boolean dataChanged = model.getDataChanged();
        // One request object is reused across rows; only the account and the checkAuth flag change
        // per row.
        AllEleLoginRequestDTO loginRequest = new AllEleLoginRequestDTO();
        loginRequest.setRequest_path(AllEleInterfaceTypeEnum.LOGIN_CHECK.getRequestPath());

        if (null == items) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // Rows with account type "2" are checked without authorization; all other rows request
            // an auth check.
            boolean isOnlyReceive = "2".equals(item.getString("accounttype"));
            String account = item.getString("account");
            loginRequest.setAccount(account);
            //校验授权状态
            if (isOnlyReceive) {
                loginRequest.setCheckAuth(Boolean.FALSE);
            } else {
                loginRequest.setCheckAuth(Boolean.TRUE);
            }
            AllEleResponseDTO<AllEleLoginResponseDTO> response = AllEleServiceHelper.eleLogin(taxNo, loginRequest);
            if (response.getSuccess()) {
                AllEleLoginResponseDTO data = response.getData();
                if (data.getNeedAuth()) {
                    model.setValue("authstatus", "0", i);
                } else {
                    model.setValue("authstatus", "1", i);
                }

                // A null or -1 account type from the platform counts as not logged in and
                // overrides the auth status set just above. For example, needAuth false with type
                // -1 first writes authstatus "1", then overwrites it with "0".
                if (null == data.getEtaxAccountType() || data.getEtaxAccountType() == -1) {
                    model.setValue("loginstatus", "0", i);
                    model.setValue("authstatus", "0", i);
                } else {
                    // 隐藏登录按钮
                    hideOperates(i, "login");
                    // 已登录
                    model.setValue("loginstatus", "1", i);
                }
            } else {
                model.setValue("loginstatus", "", i);
                model.setValue("authstatus", "", i);
            }

            // A blank login type defaults to "1"; this write is also covered by the dirty-flag
            // restore.
            if (StringUtils.isBlank(item.getString("logintype"))) {
                model.setValue("logintype", "1", i);
            }

            // Rows whose isenable is anything but "1", and rows with account type "4", lose both
            // the login and auth buttons, whatever status was fetched.
            if (!"1".equals(item.getString("isenable")) || "4".equals(item.getString("accounttype"))) {
                hideOperates(i, "login", "auth");
            }
        }
        // The status and default writes above are display-only. Restoring the dirty flag keeps them
        // from counting as unsaved user edits, while edits made before still count.
        getModel().setDataChanged(dataChanged);
    }

    /**
     * 根据行索引，操作编号隐藏操作栏的操作
     * @param index 行索引
     * @param operates 操作编号
     */
    private void hideOperates(int index, String... operates) {
        EntryGrid entryGrid = this.getControl("entryentity");
        List<String> opeIds = new ArrayList<>(Arrays.asList(operates));
        // Hides the operations for the given row only; other rows keep theirs.
        entryGrid.hideOperateItems("operationcolumnap", index, opeIds);
    }


    @Override
    public void registerListener(EventObject e) {
        // Items from both toolbars route to itemClick.
        this.addItemClickListeners("advcontoolbarap", "tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case "enabled":
                setEnable(true);
                break;
            case "disabled":
                setEnable(false);
                break;
            // The default-account checks run first, and setDefault itself invokes the save
            // operation once they pass.
            case "save":
                // 设置默认账号
                setDefault();
                break;
        }
    }


    /**
     * 设置默认账号
     */
    private void setDefault(){
        // 获取表格数据
        DynamicObjectCollection items =  this.getModel().getEntryEntity("entryentity");
        // Counts default rows whose default business covers output (issuing) or input (receiving)
        // business. One row can count toward both counters.
        int issueDefaultNum = 0;
        int inputDefaultNum = 0;
        for (DynamicObject item : items) {
            String defaultBusiness = item.getString("defaultbusiness");
            if ("1".equals(item.get("isdefault"))){
                String isEnable = item.getString("isenable");
                // Every default row must be enabled. The first one that is not aborts the whole
                // save, with its account named in the message.
                if (!"1".equals(isEnable)){
                    throw new KDBizException(String.format(ResManager.loadKDString("默认账号:%s必须启用",
                            "EInvoiceAccountPlugin_3", "imc-bdm-formplugin"), item.getString("account")));
                }
                if (AllEleAuthHelper.isOutputBusiness(defaultBusiness)) {
                    issueDefaultNum++;
                }
                if (AllEleAuthHelper.isInputBusiness(defaultBusiness)) {
                    inputDefaultNum++;
                }
            }
        }
        // At most one default account is allowed per business side. For example, two default rows
        // that both have output business give issueDefaultNum 2 and throw before anything is sent
        // to the platform.
        if (items.size() > 0){
            if (issueDefaultNum > 1 ){
                throw new KDBizException(ResManager.loadKDString("默认业务包含开票管理的默认账号只能有1个",
                        "EInvoiceAccountPlugin_4", "imc-bdm-formplugin"));
            }
            if (inputDefaultNum > 1){
                throw new KDBizException(ResManager.loadKDString("默认业务包含收票管理的默认账号只能有1个",
                        "EInvoiceAccountPlugin_5", "imc-bdm-formplugin"));
            }
        }
        // The second pass pushes each default row to the platform with tenant credentials taken
        // from the header. Rows with a blank default business or account type are skipped here,
        // although they passed the checks above.
        DynamicObject entity =  this.getModel().getDataEntity();
        for (DynamicObject item : items) {
            if (!"1".equals(item.get("isdefault"))) {
                continue;
            }
            if (StringUtils.isBlank(item.getString("defaultbusiness")) || StringUtils.isBlank(item.getString("accounttype"))) {
                continue;
            }
            String defaultBusiness = item.getString("defaultbusiness");
            String account = item.getString("account");
            TenantAuthDTO tenantInfo = new TenantAuthDTO();
            String companyOuNo = entity.getString("companyouno");
            tenantInfo.setClientId(entity.getString("clientid"));
            tenantInfo.setClientSecret(entity.getString("clientsecret"));
            tenantInfo.setEncKey(entity.getString("encryptkey"));
            tenantInfo.setTenantNo(entity.getString("tenantno"));
            AllEleAuthHelper.setDefault(tenantInfo, account, companyOuNo, defaultBusiness);
        }
        // Save and refresh run only after all checks have passed and every default has been
        // pushed; an exception above stops both.
        this.getView().invokeOperation("save");
        this.getView().invokeOperation("refresh");
    }

    /**
     * 批量修改账号状态
     * @param enable true-启用 false-禁用
     */
    private void setEnable(Boolean enable) {
        // Changes are applied to a freshly loaded copy of the stored record rather than to the
        // form model, then saved, and the form is refreshed afterwards.
        EntryGrid grid = this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        DynamicObject entity =  this.getModel().getDataEntity();

        DynamicObject[] array = BusinessDataServiceHelper.load("bdm_einvoice_account",
            PropertieUtil.getAllPropertiesSplitByComma("bdm_einvoice_account", true),
                new QFilter("id", "=", entity.getPkValue()).toArray());
        // If the record has never been saved, nothing loads and only the refresh runs.
        if (array.length > 0) {
            DynamicObjectCollection items = array[0].getDynamicObjectCollection("entryentity");
            DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
            // Each selected grid row is matched to its stored row by entry id. A new row that was
            // never saved has no stored row and is skipped.
            for (int selectRow : selectRows) {
                Object rowId = rows.get(selectRow).getPkValue();
                DynamicObject item = items.stream().filter(stored -> stored.getPkValue().equals(rowId)).findFirst().orElse(null);
                if (item == null) {
                    continue;
                }
                String isDefault = item.getString("isdefault");
                // Disabling a selected default row throws before SaveServiceHelper.save, so none
                // of the selected changes are stored, including rows processed earlier in the
                // loop.
                if ("1".equals(isDefault)) {
                    if (!enable) {
                        throw new KDBizException(ResManager.
                                loadKDString("默认账号不能被禁用", "EInvoiceAccountPlugin_6", "imc-bdm-formplugin"));
                    }
                }
                item.set("isenable", enable ? "1" : "0");

            }
            SaveServiceHelper.save(new DynamicObject[]{array[0]});
        }
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Failed or result-less operations do nothing further.
        if (afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        EntryGrid grid = this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        switch (operateKey) {
            case "login":
            case "auth":
                // 登录和认证
                loginOrAuth(selectRows[0], operateKey);
                break;
            case "refreshstatus":
                // 刷新登录认证状态
                refreshLoginAndAuthStatus();
                break;
            case "newaccount":
            case "modifyaccount":
                addOrModifyAccount(operateKey);
                break;
        }
    }

    /**
     * Builds the edit dialog's parameters from the enterprise info and city. Modify sends the
     * selected row as JSON, while new requires the tenant client id to be present.
     */
    private void addOrModifyAccount(String operateKey) {
        EntryGrid grid = this.getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        if ("modifyaccount".equals(operateKey)) {
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要修改的行", "EInvoiceAccountPlugin_8", "imc-bdm-formplugin"));
                return;
            }
        }

        Map<String, Object> customParams = new HashMap<>(16);
        DynamicObject invoiceAccount = this.getModel().getDataEntity(true);
        DynamicObject epInfo = invoiceAccount.getDynamicObject("epinfo");
        customParams.put("name", epInfo.getString("name"));
        customParams.put("taxno", epInfo.getString("number"));
        customParams.put("cityname", invoiceAccount.getString("cityname"));

        if ("modifyaccount".equals(operateKey)) {
            DynamicObjectCollection items = invoiceAccount.getDynamicObjectCollection("entryentity");
            // 对接平台-电票(乐企)
            if ("2".equals(items.get(selectRows[0]).getString("channeltype"))) {
                this.getView().showTipNotification(ResManager.loadKDString("暂不支持乐企平台（联用）修改账号！", "EInvoiceAccountPlugin_11", "imc-bdm-formplugin"));
                return;
            }
            customParams.put("item", SerializationUtils.toJsonString(items.get(selectRows[0])));
        } else {
            // New accounts need tenant authorization, so a blank client id stops with a tip.
            if (StringUtils.isBlank(invoiceAccount.getString("clientid"))) {
                this.getView().showTipNotification(ResManager.loadKDString("该税号的发票云租户授权信息为空。请先从升级数电票的邮件里获取激活码，再到列表导入激活码。", "EInvoiceAccountPlugin_10", "imc-bdm-formplugin"));
                return;
            }
        }
        ViewUtil.openDialog(this, customParams, ACCOUNT_EDIT_FORM, ACCOUNT_EDIT_FORM);
    }

    /**
     * Unlike the status refresh, this request also carries an operation type: "2" for account type
     * "2", otherwise "1".
     */
    private void loginOrAuth(int selectRow, String operateKey) {
        IDataModel model = this.getModel();
        String taxNo = (String) model.getValue("taxno");
        AllEleLoginRequestDTO loginRequest = new AllEleLoginRequestDTO();
        loginRequest.setRequest_path(AllEleInterfaceTypeEnum.LOGIN_CHECK.getRequestPath());
        boolean isAuth = "auth".equals(operateKey);
        if (isAuth) {
            loginRequest.setCheckAuth(true);
        } else {
            loginRequest.setCheckAuth(false);
        }
        String account = (String) model.getValue("account", selectRow);
        loginRequest.setOperationType("2".equals(model.getValue("accounttype", selectRow)) ? "2" : "1");
        loginRequest.setAccount(account);
        AllEleResponseDTO<AllEleLoginResponseDTO> loginInfo = AllEleServiceHelper.eleLogin(taxNo, loginRequest);
        if (loginInfo.getSuccess()) {
            AllEleLoginResponseDTO data = loginInfo.getData();
            // A plain login finishes without a dialog when the platform reports auto login or a
            // valid account type (neither null nor -1). Auth always opens the tax login dialog,
            // passing checkAuth "1" or "0" so the callback knows which statuses to set.
            if (!isAuth && (AllEleLonType.AUTO_LOGIN.equals(data.getLoginType())
                    || (data.getEtaxAccountType() != null && data.getEtaxAccountType() != -1))) {
                model.setValue("loginstatus", "1", selectRow);
            } else {
                Map<String, Object> map = new HashMap<>(4);
                map.put("taxNo", taxNo);
                map.put("account", account);
                map.put("longLinkName", loginInfo.getData().getLongLinkName());
                map.put("loginWebUrls", loginInfo.getData().getLoginWebUrl());
                map.put("loginType", model.getValue("logintype", selectRow));
                map.put("checkAuth", isAuth ? "1" : "0");
                ViewUtil.openDialog(this, map, "bdm_tax_login", "bdm_tax_login");
            }
        } else {
            // Shows the platform's description when present, otherwise a generic login-failure
            // message.
            String description = loginInfo.getDescription();
            this.getView().showErrorNotification(org.apache.commons.lang.StringUtils.isBlank(description) ?
                    ResManager.loadKDString("登录失败", "EInvoiceAccountPlugin_7", "imc-bdm-formplugin") : description);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A dialog closed without return data changes nothing.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            case "bdm_tax_login":
                AllEleTaxPlatformResponseDTO response = (AllEleTaxPlatformResponseDTO) closedCallBackEvent.getReturnData();
                boolean checkAuth = "1".equals(response.getCustomParams().get("checkAuth"));
                EntryGrid grid = this.getControl("entryentity");
                // Relies on the grid selection still pointing at the row that opened the dialog.
                int selectRow = grid.getSelectRows()[0];
                IDataModel model = this.getModel();
                model.setValue("loginstatus", "1", selectRow);
                // Auth status is set only when the dialog was opened for authorization.
                if (checkAuth) {
                    model.setValue("authstatus", "1", selectRow);
                }
                // 隐藏登录
                hideOperates(selectRow, "login");
                break;
            // The edit dialog returned data, so the form reloads to show the added or changed
            // account.
            case ACCOUNT_EDIT_FORM:
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "EInvoiceAccountPlugin_9", "imc-bdm-formplugin"));
                this.getView().invokeOperation("refresh");
                break;
        }

    }
}
