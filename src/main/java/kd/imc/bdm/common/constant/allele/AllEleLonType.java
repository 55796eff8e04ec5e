package kd.imc.bdm.common.constant.allele;

/**
 * @Description 电子税局账号登录方式
 */
public class AllEleLonType {

    /** 自动登录：发票服务用保存的账号密码登录 */
    public static final String AUTO_LOGIN = "0";
}
