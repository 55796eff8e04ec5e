/*
 * Runs before an account save transaction. It sends every saved entity to the remote tax-bureau
 * account service as an add-or-update batch and polls until the batch result is known. On success,
 * it merges the first entity's account into the entry list of the bdm_einvoice_account record for
 * that tax number and saves that record. Any failure is raised as KDBizException, which aborts the
 * operation. checkAccountDefault allows at most one default entry whose default business covers
 * issuing, and at most one whose default business covers receiving.
 */
package kd.imc.bdm.formplugin.alleinvoice.op;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.allele.AllEleAddOrUpdateAccountDTO;
import kd.imc.bdm.common.dto.allele.AllEleAddOrUpdateAccountResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleBatchAddOrUpdateAccountQueryResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.service.AllEleAccountSyncServiceImpl;
import kd.imc.bdm.common.util.DynamicObjectUtil;

import org.apache.commons.collections.CollectionUtils;

public class EInvoiceAccountSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Adds the fields that the DTO conversion and the merge below read from the data entities to
     * the set that gets loaded.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("taxno");
        e.getFieldKeys().add("cityname");
        e.getFieldKeys().add("channeltype");
        e.getFieldKeys().add("account");
        e.getFieldKeys().add("isdefault");
        e.getFieldKeys().add("defaultbusiness");
        e.getFieldKeys().add("password");
        e.getFieldKeys().add("etaxroletype");
        e.getFieldKeys().add("logintypes");
        e.getFieldKeys().add("appkey");
        e.getFieldKeys().add("appsecret");
        e.getFieldKeys().add("user");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<AllEleAddOrUpdateAccountDTO> accountList = new ArrayList<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntity = dataEntities[i];
            AllEleAddOrUpdateAccountDTO account = DynamicObjectUtil.dynamicObject2Bean(AllEleAddOrUpdateAccountDTO.class, dataEntity);
            // cityname is a reference, and its localized name is what is sent.
            account.setCityName(dataEntity.getDynamicObject("cityname").getLocaleString("name").getLocaleValue());
            // The position in the batch is recorded on each DTO alongside the request.
            account.setIndex(i);
            accountList.add(account);
        }
        // The list is empty only when the operation has no data entities.
        if (CollectionUtils.isEmpty(accountList)) {
            return;
        }

        // 调用接口新增或修改电子税务局账号
        if (addOrUpdateAccount(accountList)) {
            // 如果成功了，把当前税号的账号信息load出来，更新账号明细
            DynamicObject account = BusinessDataServiceHelper.loadSingle("bdm_einvoice_account", "",
                    new QFilter("taxno", "=", dataEntities[0].getString("taxno")).toArray());
            // If no record exists for the tax number, the remote update still counts as done but
            // nothing is saved locally.
            if (account != null) {
                // The first load selects no fields and only finds the primary key. This second
                // load fetches the full entity, including its entry rows, through the metadata.
                account = BusinessDataServiceHelper.loadSingle(account.getPkValue(),
                        EntityMetadataCache.getDataEntityType("bdm_einvoice_account"));
                if (account == null) {
                    return;
                }
                // 改之前需要判断这些字段值，没有则添加一行，设置默认业务和默认标记，设置账号，登录方式
                DynamicObjectCollection accountItems = account.getDynamicObjectCollection("entryentity");
                // Entries are matched on the account of the first data entity only. Other entities
                // in the batch reach the service but are not merged here.
                Optional<DynamicObject> first = accountItems.stream()
                        .filter(item -> dataEntities[0].getString("account").equals(item.getString("account")))
                        .findFirst();
                // For an existing entry only the default flag, default business and user change;
                // its enable flag, account type and login type stay as they are.
                if (first.isPresent()) {
                    DynamicObject accountItem = first.get();
                    accountItem.set("isdefault", dataEntities[0].get("isdefault"));
                    accountItem.set("defaultbusiness", dataEntities[0].get("defaultbusiness"));
                    accountItem.set("user", dataEntities[0].get("user"));
                    // 校验一下账号默认标记，为什么要给个标记？ 是因为提示信息不同
                    checkAccountDefault(accountItem, accountItems, false);
                } else {
                    // A new entry is enabled, with account type "3" and login type "0". It is
                    // added to the collection before the check, so the check counts it.
                    DynamicObject accountItem = accountItems.addNew();
                    accountItem.set("channeltype", dataEntities[0].get("channeltype"));
                    accountItem.set("account", dataEntities[0].get("account"));
                    accountItem.set("isdefault", dataEntities[0].get("isdefault"));
                    accountItem.set("accounttype", "3");
                    accountItem.set("isenable", "1");
                    accountItem.set("defaultbusiness", dataEntities[0].get("defaultbusiness"));
                    accountItem.set("user", dataEntities[0].get("user"));
                    accountItem.set("logintype", "0");
                    // 校验一下账号默认标记
                    checkAccountDefault(accountItem, accountItems, true);
                }
                // This save happens inside beforeExecuteOperationTransaction, ahead of the
                // operation's own save.
                ImcSaveServiceHelper.save(account);
            }
        }
    }

    /**
     * Skips the check unless the changed entry is marked default. The counts cover every default
     * entry, the changed one included. For example, an existing default entry with an issuing
     * business plus this entry set to default with an issuing business gives issueDefaultNum 2,
     * and the save fails. A business that covers both issuing and receiving is counted in both
     * totals.
     */
    private void checkAccountDefault(DynamicObject accountItem, DynamicObjectCollection accountItems, boolean isNewAccount) {
        if (!"1".equals(accountItem.get("isdefault"))) {
            return;
        }
        // 校验默认业务和默认账号的业务角色
        // 默认业务包含开票业务的默认账号数
        int issueDefaultNum = 0;
        // 默认业务包含收票业务的默认账号数
        int inputDefaultNum = 0;
        for (DynamicObject item : accountItems) {
            String defaultBusiness = item.getString("defaultbusiness");
            if ("1".equals(item.get("isdefault"))) {
                if (AllEleAuthHelper.isOutputBusiness(defaultBusiness)) {
                    issueDefaultNum++;
                }
                if (AllEleAuthHelper.isInputBusiness(defaultBusiness)) {
                    inputDefaultNum++;
                }
            }
        }

        if (issueDefaultNum > 1) {
            if (isNewAccount) {
                throw new KDBizException(ResManager.loadKDString("新增失败，默认业务包含开票管理的默认账号只能有1个!",
                        "EInvoiceAccountSaveOp_1", "imc-bdm-formplugin", new Object[0]));
            } else {
                throw new KDBizException(ResManager.loadKDString("修改失败，默认业务包含开票管理的默认账号只能有1个!",
                        "EInvoiceAccountSaveOp_2", "imc-bdm-formplugin", new Object[0]));
            }
        }
        if (inputDefaultNum > 1) {
            if (isNewAccount) {
                throw new KDBizException(ResManager.loadKDString("新增失败，默认业务包含收票管理的默认账号只能有1个!",
                        "EInvoiceAccountSaveOp_3", "imc-bdm-formplugin", new Object[0]));
            } else {
                throw new KDBizException(ResManager.loadKDString("修改失败，默认业务包含收票管理的默认账号只能有1个!",
                        "EInvoiceAccountSaveOp_4", "imc-bdm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Submits the batch, waits 5 s, then queries up to 10 times. Only the first element's status
     * is read: "0" means pending, so it sleeps 5 s and retries. "-1" raises that element's
     * description, and any other status returns true. The worst case is about 55 s of sleeping
     * before giving up.
     */
    private boolean addOrUpdateAccount(List<AllEleAddOrUpdateAccountDTO> accountList) {
        AllEleAccountSyncServiceImpl allEleAccountSyncService = new AllEleAccountSyncServiceImpl();
        AllEleResponseDTO<AllEleAddOrUpdateAccountResponseDTO> response = allEleAccountSyncService.addOrUpdateAccount2Aws(accountList);
        if (!response.getSuccess()) {
            throw new KDBizException(response.getDescription());
        }

        try {
            Thread.sleep(5000);
            for (int i = 0; i < 10; i++) {
                AllEleResponseDTO<JSONArray> queryResponse = allEleAccountSyncService.queryAddOrUpDateResponse(accountList, response);
                if (!queryResponse.getSuccess()) {
                    throw new KDBizException(queryResponse.getDescription());
                }
                List<AllEleBatchAddOrUpdateAccountQueryResponseDTO> queryDataResponse =
                        JSONArray.parseArray(queryResponse.getData().toString(), AllEleBatchAddOrUpdateAccountQueryResponseDTO.class);
                if ("0".equals(queryDataResponse.get(0).getStatus())) {
                    Thread.sleep(5000);
                    continue;
                } else if ("-1".equals(queryDataResponse.get(0).getStatus())) {
                    throw new KDBizException(queryDataResponse.get(0).getDescription());
                }
                return true;
            }

        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        // Reached only after all 10 queries report "0".
        throw new KDBizException(ResManager.loadKDString("未获取新增/修改电子税局账号结果，请稍后重试!",
                "EInvoiceAccountSaveOp_0", "imc-bdm-formplugin", new Object[0]));
    }

}
