/*
 * Classifies tax bureau accounts as issue or receive by their comma-separated default business
 * codes, and pushes a default account to the invoice service. setDefault first gets a token
 * through AllEleServiceHelper.getAccessToken, then posts to the set_default_account path, and
 * raises KDBizException if either step fails.
 */
package kd.imc.bdm.common.helper;

import java.util.Arrays;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.AwsFpyConstant;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.TenantAuthDTO;
import kd.imc.bdm.common.service.AwsFpyService;

/**
 * @Description 数电账号默认业务：1开票管理，2收票管理(多选，逗号分隔)
 */
public class AllEleAuthHelper {

    private static final String OUTPUT_BUSINESS = "1";

    private static final String INPUT_BUSINESS = "2";

    /** 仅收票的账号类型 */
    private static final String ONLY_RECEIVE_ACCOUNT = "2";

    public static boolean isOutputBusiness(String defaultBusiness) {
        // Splits on commas and matches whole items exactly: "1,2" counts for both businesses, "12"
        // for neither, and "1, 2" does not count for receive because of the space before "2".
        return defaultBusiness != null && Arrays.asList(defaultBusiness.split(",")).contains(OUTPUT_BUSINESS);
    }

    public static boolean isInputBusiness(String defaultBusiness) {
        return defaultBusiness != null && Arrays.asList(defaultBusiness.split(",")).contains(INPUT_BUSINESS);
    }

    public static boolean isOutputAccount(String defaultBusiness, String accountType) {
        // An account of type "2" is never an issue account, whatever its business codes; for
        // example "1" with type "2" gives false.
        return !ONLY_RECEIVE_ACCOUNT.equals(accountType) && isOutputBusiness(defaultBusiness);
    }

    public static boolean isInputAccount(String defaultBusiness, String accountType) {
        return isInputBusiness(defaultBusiness);
    }

    /**
     * 推送默认账号及其默认业务到发票服务，失败时抛出原因
     */
    public static void setDefault(TenantAuthDTO tenant, String account, String companyOuNo, String defaultBusiness) {
        JSONObject body = new JSONObject();
        body.put("tenantNo", tenant.getTenantNo());
        body.put("companyOuNo", companyOuNo);
        body.put("account", account);
        body.put("defaultBusiness", defaultBusiness);
        // The token call can throw KDBizException before this request is sent.
        AllEleResponseDTO<Object> response = AwsFpyService.newInstance().call(
            AwsFpyConstant.getUrl("set_default_account"), AllEleServiceHelper.getAccessToken(tenant), body, Object.class);
        if (!response.getSuccess()) {
            throw new KDBizException(response.getDescription());
        }
    }
}
