/*
 * Backs the edit form for an electronic tax bureau account, switching between create and edit on
 * whether the caller passed an "item" JSON parameter. On open, the form is filled from custom
 * parameters, and in edit mode also from the item and a remote account query. On save, a new
 * account is rejected if its tax number and account already exist. After a successful save, the
 * form returns "success" to the parent and closes.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.AwsFpyConstant;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.AES128;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 电子税局账号详情
 */
public class EInvoiceAccountEditPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(EInvoiceAccountEditPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        IDataModel model = this.getModel();
        model.setValue("name", customParams.get("name"));
        model.setValue("taxno", customParams.get("taxno"));
        String cityName = (String) customParams.get("cityname");
        if (StringUtils.isNotBlank(cityName)) {
            // The city name is resolved to the id of a bdm_tax_city_info row with that name; if
            // none matches, cityname stays unset.
            DynamicObject city = QueryServiceHelper.queryOne("bdm_tax_city_info", "id",
                    new QFilter("name","=",cityName).toArray());
            if (city != null) {
                model.setValue("cityname",city.get("id"));
            }
        }
        String itemStr = (String) customParams.get("item");
        // A non-null item means edit mode; beforeDoOperation uses the same test to decide whether
        // to skip the duplicate check.
        if (itemStr != null) {
            //编辑电子税局凭证信息
            Map<String, Object> item = (Map<String, Object>) SerializationUtils.fromJsonString(itemStr, Map.class);
            model.setValue("channeltype", item.get("channeltype"));
            model.setValue("account", item.get("account"));
            model.setValue("isdefault", item.get("isdefault"));
            model.setValue("defaultbusiness", item.get("defaultbusiness"));
            List<Map<String,Object>> userList = (List<Map<String, Object>>) item.get("user");
            if (CollectionUtils.isNotEmpty(userList)) {
                List<Object> ids = new ArrayList<>(userList.size());
                for (Map<String, Object> userMap : userList) {
                    Map<String, Object> basedataIdMap = (Map<String, Object>) userMap.get("fbasedataid");
                    // Entries without fbasedataid.id are skipped, so three user entries with one
                    // id missing set two users.
                    if (basedataIdMap != null && basedataIdMap.containsKey("id")) {
                        ids.add(basedataIdMap.get("id"));
                    }
                }
                model.setValue("user",ids.toArray());
            }
            //查询账号密码信息，从发票平台查询
            queryAccountFromRpa((String) customParams.get("taxno"), item);
            // The account was the lookup key for the remote query and is made read-only while
            // editing.
            getView().setEnable(Boolean.FALSE, new String[]{"account"});
        }

    }


    /**
     * Maps the etaxRoleType code from the query response to the code stored in etaxroletype; for
     * example, a response of "3" sets "02". A code outside 1 to 10 gives null.
     */
    private static final ImmutableMap<String, String> QUERYROLE_2_APPLAYROLE = new ImmutableMap.Builder<String, String>()
            .put("1", "09")
            .put("2", "03")
            .put("3", "02")
            .put("4", "01")
            .put("5", "05")
            .put("6", "07")
            .put("7", "08")
            .put("8", "10")
            .put("9", "11")
            .put("10", "12")
            .build();

    private void queryAccountFromRpa(String taxNo, Map<String, Object> item) {
        try {
            AwsFpyService awsFpyService = AwsFpyService.newInstance();
            // The account, tax number, request trace id and an access token for the tax number are
            // appended as query parameters.
            String url = awsFpyService.getBaseUrl() + AwsFpyConstant.getUrl("query_e_invoice_account")
                    + "?loginAccountUid=" + item.get("account")
                    + "&taxNo=" + taxNo + "&reqid=" + RequestContext.get().getTraceId()
                    + "&access_token=" + AllEleServiceHelper.getAwsAccessToken(taxNo);
            JSONObject jsonObject = awsFpyService.getAppJson(url, new HashMap<>(1));
            LOGGER.info("查询电子税局账号信息：" + jsonObject.getString("errcode"));
            // The model changes only on a success errcode with non-empty data; any other response
            // leaves the fields as set from the item.
            if (ErrorType.SUCCESS.getCode().equals(jsonObject.getString("errcode"))) {
                JSONObject data = jsonObject.getJSONObject("data");
                if (data != null && !data.isEmpty()) {
                    IDataModel model = this.getModel();
                    if (StringUtils.isNotBlank(data.getString("etaxRoleType"))) {
                        model.setValue("etaxroletype", QUERYROLE_2_APPLAYROLE.get(data.getString("etaxRoleType")));
                    }
                    model.setValue("logintypes", data.getString("loginType"));
                    model.setValue("appkey", data.getString("appKey"));
                    model.setValue("appsecret", data.getString("appSecret"));
                    // etaxAccount is decrypted with the tax number's configured encrypt key and
                    // parsed as JSON, and its accountPasswd fills the password field. If this step
                    // fails, role, login type and app keys are already set.
                    String etaxAccount = AES128.ECBDecrypt(data.getString("etaxAccount"),
                            AllEleServiceHelper.getAwsConfig(taxNo).getEncryptKey());
                    JSONObject etaxAccountJson = JSON.parseObject(etaxAccount);
                    model.setValue("password", etaxAccountJson.getString("accountPasswd"));
                }
            }
        } catch (Exception e) {
            // Network, decryption and parse errors all end here and are only logged.
            LOGGER.error("查询电子税局账号信息失败：" + e.getMessage(), e);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        if ("save".equals(operate.getOperateKey())) {
            // 编辑有登录凭证时 不校验是否存在保存
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            String itemStr = (String) customParams.get("item");
            if (itemStr == null) {
                IDataModel model = this.getModel();
                String account = (String) model.getValue("account");
                String taxNo = (String) model.getValue("taxno");
                if (StringUtils.isNotBlank(account)) {
                    // Matches a bdm_einvoice_account record whose taxno equals this tax number and
                    // any of whose entry rows has this account; a blank account skips the check.
                    QFilter qFilter = new QFilter("taxno", "=", taxNo).and("entryentity.account", "=", account);
                    if (QueryServiceHelper.exists("bdm_einvoice_account", qFilter.toArray())) {
                        getView().showTipNotification(String.format(
                                ResManager.loadKDString("税号[%1$s]，电子税局账号:[%2$s]已存在。", "EInvoiceAccountEditPlugin_0", "imc-bdm-formplugin", new Object[0]),
                                taxNo, account));
                        // Cancelling stops the save, so the success branch in afterDoOperation
                        // does not run and the form stays open.
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        // Both a successful result and the save key are required; a failed save leaves the form
        // open for correction.
        if (afterDoOperationEventArgs.getOperationResult().isSuccess()
                && "save".equals(afterDoOperationEventArgs.getOperateKey())) {
            getView().returnDataToParent("success");
            getView().close();
        }
    }
}
