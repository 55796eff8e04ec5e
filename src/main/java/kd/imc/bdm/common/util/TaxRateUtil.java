/*
 * Converts tax rates between decimal and percent text, and maps preferential policy types to
 * options. fillPrivilegeType fills a policy combo from a tax code's special-management text.
 * setRate gives the percent rates a policy type allows. convertPercentTaxRate and percent2Point
 * convert between the decimal and percent forms.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.imc.bdm.common.constant.TaxRate;

/**
 * @Description 税率、优惠政策工具类
 */
public class TaxRateUtil {

    /**
     * 按税收分类编码的增值税特殊管理(以"、"分隔)设置优惠政策下拉项
     *
     * @param vatSpecialManagement 增值税特殊管理
     * @param combo 优惠政策下拉框
     */
    public static void fillPrivilegeType(String vatSpecialManagement, ComboEdit combo) {
        List<ComboItem> items = new ArrayList<>();
        // Pieces are trimmed and blank ones dropped, so "免税、 不征税、" gives two items.
        for (String privilegeType : vatSpecialManagement.split("、")) {
            if (StringUtils.isNotBlank(privilegeType)) {
                items.add(new ComboItem(new LocaleString(privilegeType.trim()), privilegeType.trim()));
            }
        }
        combo.setComboItems(items);
    }

    /**
     * 根据优惠类型获取可选税率(百分数形式，如"3%")：免税、不征税、普通零税率为0%，简易征收为其征收率，其他类型没有固定税率
     */
    public static Set<String> setRate(String privilegeType) {
        Set<String> rates = new HashSet<>();
        if (StringUtils.isBlank(privilegeType)) {
            return rates;
        }
        // These three names must match exactly. Any other text goes on to the checks below.
        if ("免税".equals(privilegeType) || "不征税".equals(privilegeType) || "普通零税率".equals(privilegeType)) {
            rates.add("0%");
        } else if (privilegeType.contains("简易征收减按")) {
            // Any type containing this phrase gets 1.5%, whatever number it names.
            rates.add("1.5%");
        } else if (BigDecimalUtil.isNumber(privilegeType.replace("按", "").replace("%简易征收", ""))) {
            rates.add(privilegeType.replace("按", "").replace("%简易征收", "") + "%");
        }
        return rates;
    }

    /**
     * 税率转为百分数形式："0.13"及"13%"均为"13%"
     */
    public static String convertPercentTaxRate(String rate) {
        if (rate.endsWith("%")) {
            return rate;
        }
        // Moves the decimal point two places and strips trailing zeros: 0.13 gives 13%, 0.015
        // gives 1.5%, and 0 gives 0%. Non-numeric text throws NumberFormatException.
        return new BigDecimal(rate).movePointRight(2).stripTrailingZeros().toPlainString() + "%";
    }

    /**
     * 百分数税率转为税率下拉框保存的小数形式："13%"为"0.13"，10%为TaxRate.TEN_PERCENT的值
     */
    public static String percent2Point(String percentRate) {
        String point = new BigDecimal(percentRate.replace("%", "")).movePointLeft(2).stripTrailingZeros().toPlainString();
        // 13% gives 0.13 and 3% gives 0.03. A result of 0.1 is replaced by the stored value of
        // TaxRate.TEN_PERCENT.
        return "0.1".equals(point) ? TaxRate.TEN_PERCENT.getRateValue() : point;
    }
}
