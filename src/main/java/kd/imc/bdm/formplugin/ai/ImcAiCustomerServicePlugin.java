/*
 * Builds the start-up data for an AI customer-service HTML control and binds it after the form's
 * data is bound. afterBindData hands the map from getAiCustomerServiceData to
 * ViewUtil.bindDataToHtml under the control key aicustomcontrolap. The map combines the form's app
 * name and caption, one authorized invoice permission's company, the current user's profile and
 * language, and several configuration values.
 */
package kd.imc.bdm.formplugin.ai;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.imc.bdm.common.constant.PermissionEnum;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.lang3.StringUtils;

public class ImcAiCustomerServicePlugin extends AbstractFormPlugin {

    private static final String CUSTOM_CONTROL_KEY = "aicustomcontrolap";

    @Override
    public void afterBindData(EventObject e) {
        ViewUtil.bindDataToHtml(this, getAiCustomerServiceData(), CUSTOM_CONTROL_KEY);

    }

    /**
     * 获取ai客服相关信息，传递给h5控件
     * <p>
     * 包含应用名、标题、税号、公司名、当前用户信息、语言、版本、环境及侧边栏打开方式
     *
     * @return 传递给h5控件的参数
     */
    private Map<String,Object> getAiCustomerServiceData(){
        Map<String,Object> param = new HashMap<>(8);
        // Any exception while reading app info or caption is swallowed, so appName or caption may
        // be missing while the remaining keys are still filled.
        try {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            AppInfo appInfo = AppMetadataCache.getAppInfo(formShowParameter.getAppId());
            param.put("appName",appInfo.getName().getLocaleValue());
            String caption = formShowParameter.getCaption();
            // A blank caption on the show parameter falls back to the form configuration's
            // localized caption.
            if (StringUtils.isBlank(caption)) {
                caption =formShowParameter.getFormConfig().getCaption().getLocaleValue();
            }
            param.put("caption",caption);
        }catch (Exception ignore){}

           //代开或者受票 ，保留一个即可
        QFilter qFilter = new QFilter("authstate", "=", "1")
                .and("servergroup", "in", new String[]{
                        PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo(),
                        PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo()});
        // queryOne yields a single record with authstate 1 and either the issue or the collect
        // permission number; with no match, taxNo and companyName are left out of the map.
        DynamicObject permission = QueryServiceHelper.queryOne("bdm_invoice_permission", String.join(",", "epinfo.number", "epinfo.name"), qFilter.toArray());
        if (permission != null) {
            param.put("taxNo",permission.getString("epinfo.number"));
            param.put("companyName",permission.getString("epinfo.name"));
        }
        // The user id is parsed as a long outside the try, so a non-numeric id throws
        // NumberFormatException here.
        Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId()));
        param.put("name",userInfo.get("name"));
        param.put("phone",userInfo.get("phone"));
        param.put("email",userInfo.get("email"));
        param.put("language",RequestContext.get().getLang().getLangTag());
        param.put("errCode","0000");
        param.put("eventKey","init");
        // 根据授权配置来判断使用星环还是开放环境
        Map<String, String> fpyCallbackConfig = ImcConfigUtil.getValue("fpyiv_conifg");
        // Any non-empty fpyiv_conifg map selects KDGALAXY; a null or empty map selects
        // CONSTELLATION.
        if (fpyCallbackConfig == null || fpyCallbackConfig.size() == 0) {
            param.put("version", "CONSTELLATION");
        }else {
            param.put("version", "KDGALAXY");
        }
        param.put("env", ImcConfigUtil.getValue("aiCustomService", "env"));

        // 客服侧边栏打开方式
        String sidebar = ImcConfigUtil.getValue("sidebar", "sidebar_open_mode");
        param.put("sidebar", StringUtils.isEmpty(sidebar) ? "0" : sidebar);
        return param;
    }
}
