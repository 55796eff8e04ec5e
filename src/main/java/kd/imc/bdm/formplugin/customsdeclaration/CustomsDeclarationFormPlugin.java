/*
 * Manages a customs declaration account form. It prefills the company name and tax number,
 * verifies the entered credentials against a remote service, and records the outcome in the
 * validation field. Verification builds a signed request from the app key and secret, posts it as
 * JSON, and unpacks the reply in two steps with getJsonData and getData before comparing the
 * returned nsrsbh with the form's tax number. validation becomes "2" on a match and "1" on any
 * failed check, and it is reset to "0" whenever appkey, secretkey, environment or taxnumber
 * change, so edited credentials must be verified again. Changing useorg reloads the name and tax
 * number from that org's enterprise base info.
 */
package kd.imc.bdm.formplugin.customsdeclaration;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.declarationbill.SignUtil;

/**
 * 报关信息管理界面
 */
public class CustomsDeclarationFormPlugin extends AbstractFormPlugin {
    private static Log LOGGER = LogFactory.getLog(CustomsDeclarationFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("tbmain");

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "verify":
                // An environment value of "1" selects the first address, and any other value
                // selects the second.
                String url = getModel().getValue("environment").toString().equals("1") ? "http://api.xunoi.com" : "http://test.xunoi.com:8082";
                // toString is called on each of these field values, so every one of them must be
                // filled in before verifying.
                String result = verifyInfo(getModel().getValue("appkey").toString(), getModel().getValue("secretkey").toString(), getModel().getValue("isvpublickey").toString(), getModel().getValue("taxnumber").toString(), url);
                // verifyInfo returns "error" only when its url argument is "error", and that case
                // stops the action with an exception rather than a notification.
                if (result.equals("error")){
                    String errorMsg = ResManager.loadKDString("税号为空或数据未保存", "CustomsDeclarationFormPlugin_0",
                            "imc-bdm-formplugin", new Object[]{});
                    throw new KDBizException(errorMsg);
                } else if (StringUtils.isNotBlank(result)) {
                    // The reply is read as {"data":{"code":..., "data":[{"nsrsbh":...}]}}.
                    // getJsonData takes the outer data object, and its code must equal "1000"
                    // before the inner array is read.
                    JSONObject jsonObject = getJsonData(result);
                    if ("1000".equals(jsonObject.get("code").toString())) {
                        JSONObject msg = getData(jsonObject);
                        if (msg.get("nsrsbh").equals(getModel().getValue("taxnumber").toString())) {
                            String successMsg = ResManager.loadKDString("验证成功,请及时保存", "CustomsDeclarationFormPlugin_1",
                                    "imc-bdm-formplugin", new Object[]{});
                            // A match only marks the form as verified; the record still has to be
                            // saved by the user.
                            this.getView().showSuccessNotification(successMsg);
                            this.getModel().setValue("validation", "2");

                        } else {
                            getModel().setValue("validation", "1");
                            String errorMsg = ResManager.loadKDString("验证失败，税号不匹配", "CustomsDeclarationFormPlugin_2",
                                    "imc-bdm-formplugin", new Object[]{});
                            this.getView().showErrorNotification(errorMsg);
                        }
                    } else {
                        // A code other than "1000" and a blank reply both mark the form as failed
                        // with the same message.
                        getModel().setValue("validation", "1");
                        String errorMsg = ResManager.loadKDString("验证失败", "CustomsDeclarationFormPlugin_3",
                                "imc-bdm-formplugin", new Object[]{});
                        this.getView().showErrorNotification(errorMsg);
                    }
                } else {
                    getModel().setValue("validation", "1");
                    String errorMsg = ResManager.loadKDString("验证失败", "CustomsDeclarationFormPlugin_3",
                            "imc-bdm-formplugin", new Object[]{});
                    this.getView().showErrorNotification(errorMsg);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("createorg");
        // New records start from the creating org's firm name and unified social credit code.
        this.getModel().setValue("name", dynamicObject.getString("ffirmname"));
        this.getModel().setValue("taxnumber", dynamicObject.getString("uniformsocialcreditcode"));



    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        switch (e.getProperty().getName()) {
            case "appkey":
            case "secretkey":
            case "environment":
            case "taxnumber":
                // The reset and tip happen only when the status is not already "0", so repeated
                // edits do not repeat the notification.
                if (!this.getModel().getValue("validation").toString().equals("0")) {
                    this.getModel().setValue("validation", "0");
                    String tipMsg = ResManager.loadKDString("验证状态已更新为未验证，请重新验证", "CustomsDeclarationFormPlugin_4",
                            "imc-bdm-formplugin", new Object[]{});
                    this.getView().showTipNotification(tipMsg);
                }
                break;
            case "useorg":

                // Both fields are cleared first so that, if the new org has no base info record,
                // they stay empty instead of keeping the previous org's values.
                this.getModel().setValue("name", null);
                this.getModel().setValue("taxnumber", null);
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("useorg");
                QFilter filter = new QFilter("org", "=", dynamicObject.get("id"));
                // Only name and number are loaded for the org, and number is used as the tax
                // number.
                DynamicObject baseInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", String.join(",", "name", "number"), filter.toArray());
                if (baseInfo == null) {
                    return;
                }
                this.getModel().setValue("name", baseInfo.getString("name"));
                this.getModel().setValue("taxnumber", baseInfo.getString("number"));


                break;

        }

    }

    public static String verifyInfo(String appKey, String secret, String publicKey, String taxNumber, String url) {
        String interfaceName = "queryDeveloperInfo";
        String result;
        // The "error" marker skips the request and is returned unchanged.
        if (url.equals("error")) {
            result = url;
        } else {
            HashMap<String, String> formData = getFormData(appKey, interfaceName, secret);
            try {
                // The same configured value is passed as both timeout arguments of the post.
                int readTimeout = getDeclarationReadTime();
                result = HttpUtil.doPostJson(url, null, null,
                        JSONObject.toJSONString(formData), readTimeout, readTimeout);

            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
                String errorMsg = ResManager.loadKDString("验证信息异常", "CustomsDeclarationFormPlugin_5",
                        "imc-bdm-formplugin", new Object[]{});
                // Network failures are logged and rethrown as a business exception whose message
                // has the cause's message appended.
                throw new KDBizException(errorMsg + e.getMessage());

            }

        }
        return result;
    }

    /**
     * 报关验证时的超时时间从配置读取 单位：毫秒 默认600秒
     */
    private static int getDeclarationReadTime() {
        try {
            String readTimeout = ImcConfigUtil.getValue("declaration", "read_time");
            // A blank or missing config gives 600000 ms. For example, "30000" gives 30000, while a
            // non-numeric value such as "30s" fails parsing and also gives 600000.
            if (!StringUtils.isNotBlank(readTimeout)) {
                return 600000;
            }
            return Integer.parseInt(readTimeout);
        } catch (Exception e) {
            return 600000;
        }
    }

    /**
     * @param result 第一步释放数据
     * @return 返回 data
     */
    public static JSONObject getJsonData(String result) {
        JSONObject jsonObject = JSONObject.parseObject(result);
        jsonObject = jsonObject.getJSONObject("data");
        return jsonObject;
    }

    /**
     * @param jsonObject 第一步释放的数据
     * @return json Object
     */
    public static JSONObject getData(JSONObject jsonObject) {
        JSONArray data = jsonObject.getJSONArray("data");
        // The array is turned back into text and its outer brackets are cut off, so
        // [{"nsrsbh":"X"}] becomes {"nsrsbh":"X"}, which gives the single object when the array
        // holds one element.
        String s = data.toJSONString();
        s = s.substring(1, s.length() - 1);
        JSONObject msg = JSONObject.parseObject(s);
        return msg;
    }


    private static HashMap<String, String> getFormData(String appKey, String interfaceName, String secret) {
        HashMap<String, String> formData = new HashMap<>();
        formData.put("access_token", "");
        JSONObject innerData = new JSONObject();
        innerData.put("app_key", appKey);
        innerData.put("data", "");
        // The inner payload carries app_key and an empty data field, and is sent as URL-encoded
        // UTF-8 JSON text.
        String encodeFormData = getEncodeParam(innerData.toJSONString());
        formData.put("data", encodeFormData);
        formData.put("app_key", appKey);
        formData.put("format", "json");
        formData.put("name", interfaceName);
        formData.put("version", "1.0");
        // The timestamp uses the pattern yyyy-MM-dd HH:mm:ss, for example 2000-01-02 03:04:05.
        String timeStamp = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        formData.put("timestamp", timeStamp);
        // The signature covers every field set so far and is added last, so it does not cover
        // itself; the secret only feeds the signature and is never placed in the form data.
        String sign = SignUtil.createSign(formData, secret);
        formData.put("sign", sign);

        return formData;
    }

    /**
     * 对参数进行URL编码
     *
     * @return 编码后的参数，编码失败时返回原参数
     */
    private static String getEncodeParam(String params) {
        String ret = params;
        try {
            // If encoding throws, the error is logged and the unencoded text is returned, so the
            // request is still sent.
            ret = URLEncoder.encode(ret, "utf-8");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return ret;
    }

}
