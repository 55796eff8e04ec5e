/*
 * Syncs tax-bureau accounts to the invoice service in two steps: addOrUpdateAccount2Aws submits
 * the list and gets back a batch number, and queryAddOrUpDateResponse sends that batch number to
 * fetch per-account results. Both calls take their access token from the first account's tax
 * number. The list must therefore be non-empty, and the whole batch uses that one token.
 */
package kd.imc.bdm.common.service;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.imc.bdm.common.constant.AwsFpyConstant;
import kd.imc.bdm.common.dto.allele.AllEleAddOrUpdateAccountDTO;
import kd.imc.bdm.common.dto.allele.AllEleAddOrUpdateAccountResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;

/**
 * @Description 电子税局账号同步到发票服务：批量新增或修改，按批次号查询结果
 */
public class AllEleAccountSyncServiceImpl {

    public AllEleResponseDTO<AllEleAddOrUpdateAccountResponseDTO> addOrUpdateAccount2Aws(
        List<AllEleAddOrUpdateAccountDTO> accounts) {
        JSONObject body = new JSONObject();
        // The account DTOs are serialized as the "accounts" array of the request body.
        body.put("accounts", accounts);
        return AwsFpyService.newInstance().call(AwsFpyConstant.getUrl("add_or_update_account"), accessToken(accounts),
            body, AllEleAddOrUpdateAccountResponseDTO.class);
    }

    public AllEleResponseDTO<JSONArray> queryAddOrUpDateResponse(List<AllEleAddOrUpdateAccountDTO> accounts,
        AllEleResponseDTO<AllEleAddOrUpdateAccountResponseDTO> submitted) {
        JSONObject body = new JSONObject();
        // submitted must carry data from a successful submit; the query is keyed only by its batch
        // number.
        body.put("batchNo", submitted.getData().getBatchNo());
        return AwsFpyService.newInstance().call(AwsFpyConstant.getUrl("query_add_or_update_account"),
            accessToken(accounts), body, JSONArray.class);
    }

    private String accessToken(List<AllEleAddOrUpdateAccountDTO> accounts) {
        // Only the first account is read, so an empty list throws before any request is made.
        return AllEleServiceHelper.getAwsAccessToken(accounts.get(0).getTaxNo());
    }
}
