/*
 * Tax rates kept as decimal strings, so "0.1" does not equal TEN_PERCENT's "0.10" in a comparison.
 */
package kd.imc.bdm.common.constant;

/**
 * @Description 税率，值为税率下拉框保存的小数形式
 */
public enum TaxRate {

    ZERO_PERCENT("0"),

    TEN_PERCENT("0.10");

    private final String rateValue;

    TaxRate(String rateValue) {
        this.rateValue = rateValue;
    }

    public String getRateValue() {
        return rateValue;
    }
}
