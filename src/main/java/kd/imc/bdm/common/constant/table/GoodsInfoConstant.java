/*
 * Holds the tax classification codes and units for refined oil goods, plus the goods source codes.
 * The code arrays stay private and each getter hands out a copy.
 */
package kd.imc.bdm.common.constant.table;

/**
 * @Description 商品信息(bdm_goods_info)常量
 */
public class GoodsInfoConstant {

    /**
     * 成品油税收分类编码
     */
    private static final String[] PRODUCT_OIL_TAX_CODE = {"1070101010100000000", "1070101010200000000",
        "1070101010300000000", "1070101020100000000", "1070101020200000000", "1070101020300000000",
        "1070101030100000000", "1070101030200000000", "1070101040000000000", "1070101050100000000",
        "1070101050200000000", "1070101060000000000", "1070101070100000000", "1070101070200000000"};

    /**
     * 成品油可用单位
     */
    private static final String[] OIL_UNIT = {"吨", "升"};

    /**
     * The array is copied on each call, so a caller that edits its copy leaves the shared list of
     * 14 codes unchanged.
     */
    public static String[] getProductOilTaxCode() {
        return PRODUCT_OIL_TAX_CODE.clone();
    }

    public static String[] getOilUnit() {
        return OIL_UNIT.clone();
    }

    /**
     * 商品来源
     */
    public enum SourceTypeEnum {

        MATERIAL("0");

        private final String code;

        SourceTypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
