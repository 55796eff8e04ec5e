/*
 * Shows an embedded login page for the tax platform and polls until a background login check
 * succeeds, then hands the login result back to the parent view and closes. beforeBindData
 * rewrites the URL passed in the custom params: it forces the loginType and showSuccess query
 * values, works out the login type from the tax number's enabled account entries when none is
 * passed, and applies a configured text replacement. afterBindData schedules a timeout close and
 * the first loginCheck. clientCallBack and the background task in login share one cache entry
 * keyed by the page id: blank means start a check, "wait" means a check is running, and any other
 * value is the serialized login response.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleLoginRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleLoginResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ThreadPoolsHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;

public class TaxPlatformLoginPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(TaxPlatformLoginPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String loginWebUrls = (String) formShowParameter.getCustomParam("loginWebUrls");
        try {
            // 替换url
            int index = loginWebUrls.indexOf('?') + 1;
            // index is the position just after the first '?', or 0 when there is none; in that
            // case the prefix is empty and the whole string is parsed as the query. For example,
            // for "x?a=1" index is 2, the prefix is "x?" and the remainder is "a=1".
            StringBuilder loginUrlSb = new StringBuilder(loginWebUrls.substring(0, index));

            // Guava's key-value splitter throws on a fragment without '=' or on a repeated key,
            // which lands in the catch below and leaves the URL unchanged. The result is copied
            // into a HashMap so entries can be overwritten, and the rejoined parameter order then
            // follows HashMap iteration, not the input order.
            Map<String, String> splitMap =
                    new HashMap<>(Splitter.on('&').withKeyValueSeparator('=').split(loginWebUrls.substring(index)));
            // 未传入loginType时，根据账号配置获取登录途径
            String loginType = (String) formShowParameter.getCustomParam("loginType");
            if (StringUtils.isBlank(loginType)) {
                loginType = getLoginType(formShowParameter);
            }
            // Only "0" maps to an empty value; any other value, including the "" that getLoginType
            // returns when nothing matches, becomes "1".
            splitMap.put("loginType", "0".equals(loginType) ? "" : "1");
            splitMap.put("showSuccess", "false");

            loginUrlSb.append(Joiner.on('&').useForNull("").withKeyValueSeparator('=').join(splitMap));
            loginWebUrls = loginUrlSb.toString();

            // The config value is read as "from,to". String.replace swaps every occurrence, and
            // nothing is replaced unless both parts are non-empty.
            String urlReplace = ImcConfigUtil.getValue("bdm_loginweburl", "replace");
            if (StringUtils.isNotEmpty(urlReplace)) {
                String[] urls = urlReplace.split(",");
                if (urls.length > 1 && StringUtils.isNotEmpty(urls[0]) && StringUtils.isNotEmpty(urls[1])) {
                    loginWebUrls = loginWebUrls.replace(urls[0], urls[1]);
                }
            }
            if (logger.isInfoEnabled()) {
                logger.info(String.format("替换后的数电登录url为[%s]", loginWebUrls));
            }
        } catch (Exception ex) {
            logger.error("解析数电登录url失败", ex);
        }
        IFrame iFrame = getControl("iframeap");
        iFrame.setSrc(loginWebUrls);
    }

    /**
     * Returns "" when no bdm_einvoice_account record has this tax number, when it has no entries,
     * or when no enabled entry matches. Otherwise it returns the logintype of the first matching
     * enabled entry.
     */
    private String getLoginType(FormShowParameter formShowParameter) {

        String taxNo = (String) formShowParameter.getCustomParam("taxNo");
        if (logger.isInfoEnabled()) {
            logger.info(String.format("开始获取logintype，税号为[%s]", taxNo));
        }

        QFilter qFilter = new QFilter("taxno", "=", taxNo);
        DynamicObject accountObj = BusinessDataServiceHelper.loadSingle("bdm_einvoice_account",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_einvoice_account", true), qFilter.toArray());
        if (accountObj == null) {
            return "";
        }

        DynamicObjectCollection items = accountObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(items)) {
            return "";
        }
        // Only entries with isenable "1" are considered. The stream is consumed once, by whichever
        // branch below runs.
        Stream<DynamicObject> itemStream = items.stream().filter(item -> "1".equals(item.getString("isenable")));

        String account = (String) formShowParameter.getCustomParam("account");
        // A mutable holder is needed because the lambdas can only capture effectively final
        // variables.
        AtomicReference<String> loginType = new AtomicReference<>("");

        if (StringUtils.isNotBlank(account)) {
            if (logger.isInfoEnabled()) {
                logger.info(String.format("传入账号，获取账号的登录途径，税号为[%s]，账号为[%s]", taxNo, account));
            }
            itemStream.filter(item -> account.equals(item.getString("account"))).findFirst()
                    .ifPresent(item -> loginType.set(item.getString("logintype")));
        } else {
            String operationType = (String) formShowParameter.getCustomParam("operationType");
            // Any operationType except "2", including a missing one, selects an output (issuing)
            // account; "2" selects an input account.
            boolean isOutput = !"2".equals(operationType);
            itemStream.filter(item -> "1".equals(item.getString("isdefault")))
                    .filter(item -> isOutput
                            ? AllEleAuthHelper.isOutputAccount(item.getString("defaultbusiness"),
                                    item.getString("accounttype"))
                            : AllEleAuthHelper.isInputAccount(item.getString("defaultbusiness"),
                                    item.getString("accounttype")))
                    .findFirst().ifPresent(item -> loginType.set(item.getString("logintype")));

            if (logger.isInfoEnabled()) {
                logger.info(String.format("未传入账号，获取默认登录途径，税号为[%s]，操作为[%s]", taxNo, operationType));
            }
        }
        return loginType.get();
    }

    @Override
    public void afterBindData(EventObject e) {
        // The close fires after 300000 ms (five minutes) whether or not login has finished. The
        // first status check fires after 10000 ms.
        this.getView().addClientCallBack("closeView", 300000);
        this.getView().addClientCallBack("loginCheck", 10000);
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        String taxNo = (String) this.getView().getFormShowParameter().getCustomParam("taxNo");
        switch (e.getName()) {
        case "closeView":
            // 5分钟后仍未登录，超时关闭
            this.getView().close();
            break;
        case "loginCheck":
            // The page id is the cache key that the background task in login writes to.
            String loginResponse = CacheHelper.get(this.getView().getPageId());
            // 缓存中没值，说明之前没登录
            if (StringUtils.isBlank(loginResponse)) {
                // 登录
                login(taxNo);
                // No reschedule is needed here, because login schedules the next check itself.
                return;
            }
            // 已经被加入缓存，但是没值，说明在登录中
            if ("wait".equals(loginResponse)) {
                // While the background check is running, the page polls every 1000 ms until the
                // key holds a result or is removed.
                this.getView().addClientCallBack("loginCheck", 1000);
                break;
            }

            // 已经登录成功
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("登录成功", "TaxPlatformLoginPlugin_0", "imc-bdm-formplugin", new Object[0]));
            // Any non-blank value other than "wait" is taken as the JSON of a successful response.
            AllEleLoginResponseDTO response =
                    SerializationUtils.fromJsonString(loginResponse, AllEleLoginResponseDTO.class);
            this.getView().returnDataToParent(
                    new AllEleTaxPlatformResponseDTO(response, this.getView().getFormShowParameter().getCustomParams()));
            this.getView().close();
            break;
        default:
            break;
        }
    }

    /**
     * Custom params and the RequestContext are read on the calling thread and captured by the
     * task, which then sets the context on the pool thread before any service call.
     */
    private void login(String taxNo) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String longLinkName = (String) formShowParameter.getCustomParam("longLinkName");
        // checkAuth is true unless the param is exactly "0", so a missing param also means true.
        Boolean checkAuth = !"0".equals(formShowParameter.getCustomParam("checkAuth"));
        String operationType = (String) formShowParameter.getCustomParam("operationType");
        String account = (String) formShowParameter.getCustomParam("account");
        RequestContext requestContext = RequestContext.get();
        String cacheKey = this.getView().getPageId();

        ThreadPoolsHelper.taxPlatformLoginCaThreadPool.execute(() -> {
            RequestContext.set(requestContext);
            // The lock is keyed by the page id. If another task holds it, this one returns at
            // once, so overlapping checks for one page do not call the service twice.
            try (DLock pageLock = DLock.create(cacheKey)) {
                if (!pageLock.tryLock()) {
                    return;
                }
                String cacheStr = CacheHelper.get(cacheKey);
                // Marks the check as running for 600 seconds. A key that is already "wait" is also
                // allowed to proceed.
                if (StringUtils.isBlank(cacheStr)) {
                    CacheHelper.put(cacheKey, "wait", 60 * 10);
                } else if (!"wait".equals(cacheStr)) {
                    return;
                }

                // 调用登陆检测接口
                AllEleLoginRequestDTO loginRequest = new AllEleLoginRequestDTO();
                loginRequest.setRequest_path(AllEleInterfaceTypeEnum.GET_LOGIN_STATUS.getRequestPath());
                loginRequest.setLongLinkName(longLinkName);
                loginRequest.setAccount(account);
                loginRequest.setCheckAuth(checkAuth);
                // Only "2" is passed through. A blank or any other value is sent as "1".
                if (StringUtils.isBlank(operationType)) {
                    loginRequest.setOperationType("1");
                } else {
                    loginRequest.setOperationType("2".equals(operationType) ? operationType : "1");
                }
                AllEleResponseDTO<AllEleLoginResponseDTO> allEleLoginResponseDTO =
                        AllEleServiceHelper.eleLogin(taxNo, loginRequest);
                // An etaxAccountType of -1 or none, or no data, counts as not logged in. Failure
                // removes the key, so the next loginCheck starts a new check.
                if (allEleLoginResponseDTO.getSuccess() && allEleLoginResponseDTO.getData() != null
                        && allEleLoginResponseDTO.getData().getEtaxAccountType() != null
                        && allEleLoginResponseDTO.getData().getEtaxAccountType() != -1) {
                    // The response data is kept for 600 seconds for clientCallBack to pick up.
                    CacheHelper.put(cacheKey, SerializationUtils.toJsonString(allEleLoginResponseDTO.getData()),
                            60 * 10);
                } else {
                    CacheHelper.remove(cacheKey);
                }

            }
        });
        // This check is scheduled from the calling thread without waiting for the task. If it runs
        // before the task writes "wait", it sees a blank key and calls login again, and the lock
        // and cache checks absorb the duplicate.
        this.getView().addClientCallBack("loginCheck", 1000);
    }
}
