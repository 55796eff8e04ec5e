/*
 * Reads all-electronic invoice accounts from bdm_alleinvoice_account by tax number. One method
 * lists every account for an organization's tax number, and the other loads a single account by
 * tax number and account.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 全电开票账号(bdm_alleinvoice_account)
 */
public class AllEInvoiceHelper {

    private static final String ACCOUNT = "bdm_alleinvoice_account";

    /**
     * 组织企业的全电开票账号
     */
    public static List<String> queryIssueAllEAccount(DynamicObject bdmOrg) {
        List<String> accounts = new ArrayList<>();
        // The tax number comes from the organization's linked enterprise record (epinfo.number).
        String taxNo = bdmOrg.getString("epinfo.number");
        if (StringUtils.isBlank(taxNo)) {
            // A blank tax number gives an empty, modifiable list without querying.
            return accounts;
        }
        for (DynamicObject account : QueryServiceHelper.query(ACCOUNT, "alleinvoiceaccount",
            new QFilter("taxno", "=", taxNo).toArray())) {
            // Every matching row is added, so duplicate account values appear as many times as
            // they are stored.
            accounts.add(account.getString("alleinvoiceaccount"));
        }
        return accounts;
    }

    /**
     * 税号和账号对应的全电开票账号，没有时返回null
     */
    public static DynamicObject queryAccount(String taxNo, String account) {
        if (StringUtils.isBlank(account)) {
            // A blank account returns null before any query, but taxNo is not checked.
            return null;
        }
        QFilter filter = new QFilter("taxno", "=", taxNo).and("alleinvoiceaccount", "=", account);
        // Only the alleinvoiceaccount field is loaded, so other fields of the returned object are
        // not populated.
        return BusinessDataServiceHelper.loadSingle(ACCOUNT, "alleinvoiceaccount", filter.toArray());
    }
}
