package kd.imc.bdm.common.constant.table;

/**
 * @Description 开票抬头策略(bdm_invice_title_strate)常量
 */
public class InvIssueTitleConstant {

    /** 其他详情表单，也是其回调标识 */
    public static final String OTHER_FORM = "bdm_invice_title_other";
}
