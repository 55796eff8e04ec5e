/*
 * Tenant credentials that getAwsConfig reads from bdm_einvoice_account. They are all null when the
 * tax number has no row.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * @Description 发票云租户授权信息
 */
public class TenantAuthDTO {

    /**
     * clientId and clientSecret are what getAccessToken sends, and tenantNo is what setDefault
     * sends.
     */
    private String clientId;
    private String clientSecret;
    private String encKey;
    private String tenantNo;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    /** 租户的加密密钥(AES128) */
    public String getEncryptKey() {
        // Read through getEncryptKey but written through setEncKey.
        return encKey;
    }

    public void setEncKey(String encKey) {
        this.encKey = encKey;
    }

    public String getTenantNo() {
        return tenantNo;
    }

    public void setTenantNo(String tenantNo) {
        this.tenantNo = tenantNo;
    }
}
