/*
 * One "other detail" row of an invoicing-title strategy, read from and written to JSON by
 * fastjson. alternateNames let the same class parse both its own property names and the field keys
 * of the items entry, so JSON copied from either side maps onto the same fields. operate and
 * selectRow carry editing state, a new or edited row and which row, and are not part of the row
 * data.
 */
package kd.imc.bdm.common.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * @Description 开票抬头策略的其他详情，字段别名为分录items的字段
 */
public class TitleOtherItem {

    /**
     * Parsing accepts "otherid" as well as "id"; the other alternate names below work the same way
     * for their entry field keys.
     */
    @JSONField(alternateNames = {"otherid"})
    private Object id;

    @JSONField(alternateNames = {"itemopeningbank"})
    private Object openingBank;

    @JSONField(alternateNames = {"itemaddr"})
    private Object addr;

    @JSONField(alternateNames = {"itemcontacts"})
    private Object contacts;

    @JSONField(alternateNames = {"itemmobilephone"})
    private String mobilePhone;

    @JSONField(alternateNames = {"itememail"})
    private String email;

    @JSONField(alternateNames = {"itemredemail"})
    private String redEmail;

    /**
     * A Boolean, so an absent value stays null, while the int priority defaults to 0 when missing.
     */
    private Boolean isDefault;

    /**
     * Plain int: a row built without a priority reads as 0.
     */
    private int priority;

    /** 标签参数(过滤条件) */
    @JSONField(alternateNames = {"filter_tag"})
    private String filter;

    /** new 或 edit */
    private String operate;

    /** 编辑的分录行 */
    private Integer selectRow;

    /**
     * No-argument constructor used by fastjson when parsing.
     */
    public TitleOtherItem() {
    }

    /**
     * Parameter order differs from the field order, with id last; operate and selectRow are not
     * set here and stay null.
     */
    public TitleOtherItem(Object openingBank, Object addr, Object contacts, String mobilePhone, String email,
        String redEmail, Boolean isDefault, int priority, String filter, Object id) {
        this.openingBank = openingBank;
        this.addr = addr;
        this.contacts = contacts;
        this.mobilePhone = mobilePhone;
        this.email = email;
        this.redEmail = redEmail;
        this.isDefault = isDefault;
        this.priority = priority;
        this.filter = filter;
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Object getOpeningBank() {
        return openingBank;
    }

    public void setOpeningBank(Object openingBank) {
        this.openingBank = openingBank;
    }

    public Object getAddr() {
        return addr;
    }

    public void setAddr(Object addr) {
        this.addr = addr;
    }

    public Object getContacts() {
        return contacts;
    }

    public void setContacts(Object contacts) {
        this.contacts = contacts;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRedEmail() {
        return redEmail;
    }

    public void setRedEmail(String redEmail) {
        this.redEmail = redEmail;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public Integer getSelectRow() {
        return selectRow;
    }

    public void setSelectRow(Integer selectRow) {
        this.selectRow = selectRow;
    }
}
