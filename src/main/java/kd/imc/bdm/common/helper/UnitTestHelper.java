package kd.imc.bdm.common.helper;

/**
 * @Description 单元测试环境判断
 */
public class UnitTestHelper {

    /**
     * 以 -Dimc.unittest=true 启动时为单元测试环境
     */
    public static boolean isUnitTest() {
        return Boolean.getBoolean("imc.unittest");
    }
}
