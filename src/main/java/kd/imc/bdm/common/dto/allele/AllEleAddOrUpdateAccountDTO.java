/*
 * Carries one electronic tax bureau account for add or update, with plain getters and setters that
 * run no checks, so null or blank values pass through as given. All fields but index are
 * references and stay null until set. password and appSecret are credentials held as plain
 * strings.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * @Description 新增或修改电子税局账号，字段同账号编辑页面
 */
public class AllEleAddOrUpdateAccountDTO {

    private String name;
    private String taxNo;
    private String cityName;
    private String channelType;
    private String account;
    private String isDefault;
    /**
     * Comma-separated business codes, in the form AllEleAuthHelper.isOutputBusiness and
     * isInputBusiness split and match exactly, e.g. "1,2" for both issue and receive.
     */
    private String defaultBusiness;
    private String password;
    private String etaxRoleType;
    private String loginTypes;
    private String appKey;
    private String appSecret;
    /**
     * A primitive int, so it reads 0 when never set rather than null.
     */
    private int index;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(String isDefault) {
        this.isDefault = isDefault;
    }

    public String getDefaultBusiness() {
        return defaultBusiness;
    }

    public void setDefaultBusiness(String defaultBusiness) {
        this.defaultBusiness = defaultBusiness;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEtaxRoleType() {
        return etaxRoleType;
    }

    public void setEtaxRoleType(String etaxRoleType) {
        this.etaxRoleType = etaxRoleType;
    }

    public String getLoginTypes() {
        return loginTypes;
    }

    public void setLoginTypes(String loginTypes) {
        this.loginTypes = loginTypes;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
