/*
 * Talks to the invoice service for tax bureau login and tenant tokens. A tax number leads to the
 * tenant credentials in bdm_einvoice_account, the credentials are exchanged for an access_token,
 * and the token goes with the later call. A token failure is thrown by getAccessToken and
 * getAwsAccessToken, while eleLogin returns it as a failed response.
 */
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.AwsFpyConstant;
import kd.imc.bdm.common.dto.allele.AllEleLoginRequestDTO;
import kd.imc.bdm.common.dto.allele.AllEleLoginResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.TenantAuthDTO;
import kd.imc.bdm.common.service.AwsFpyService;

/**
 * @Description 数电服务：电子税局登录、发票服务租户授权
 */
public class AllEleServiceHelper {

    /**
     * 电子税局登录检测或登录状态，接口路径取请求的request_path
     */
    public static AllEleResponseDTO<AllEleLoginResponseDTO> eleLogin(String taxNo, AllEleLoginRequestDTO request) {
        String accessToken;
        try {
            accessToken = getAwsAccessToken(taxNo);
        } catch (KDBizException e) {
            // The token failure becomes success false with the exception message, so callers get a
            // response instead of an exception.
            return new AllEleResponseDTO<>(false, e.getMessage(), null);
        }
        JSONObject body = (JSONObject)JSON.toJSON(request);
        // taxNo is added after the conversion, so it replaces any taxNo already in the request
        // body.
        body.put("taxNo", taxNo);
        return AwsFpyService.newInstance().call(request.getRequest_path(), accessToken, body,
            AllEleLoginResponseDTO.class);
    }

    /**
     * 税号的发票云租户授权信息(bdm_einvoice_account)，没有时各项为空
     */
    public static TenantAuthDTO getAwsConfig(String taxNo) {
        DynamicObject account = QueryServiceHelper.queryOne("bdm_einvoice_account",
            "clientid,clientsecret,encryptkey,tenantno", new QFilter("taxno", "=", taxNo).toArray());
        TenantAuthDTO tenant = new TenantAuthDTO();
        // With no matching row, the DTO keeps all four fields null and the token call is still
        // attempted with them.
        if (account != null) {
            tenant.setClientId(account.getString("clientid"));
            tenant.setClientSecret(account.getString("clientsecret"));
            tenant.setEncKey(account.getString("encryptkey"));
            tenant.setTenantNo(account.getString("tenantno"));
        }
        return tenant;
    }

    public static String getAwsAccessToken(String taxNo) {
        return getAccessToken(getAwsConfig(taxNo));
    }

    /**
     * 用租户的clientId和clientSecret取发票服务的access_token，失败时抛出原因
     */
    public static String getAccessToken(TenantAuthDTO tenant) {
        JSONObject body = new JSONObject();
        body.put("clientId", tenant.getClientId());
        body.put("clientSecret", tenant.getClientSecret());
        AllEleResponseDTO<String> response = AwsFpyService.newInstance()
            .call(AwsFpyConstant.getUrl("access_token"), "", body, String.class);
        if (!response.getSuccess()) {
            throw new KDBizException(response.getDescription());
        }
        return response.getData();
    }
}
