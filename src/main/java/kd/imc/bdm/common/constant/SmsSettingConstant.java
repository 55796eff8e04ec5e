package kd.imc.bdm.common.constant;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * @Description 自定义短信设置常量
 */
public class SmsSettingConstant {

    /**
     * 可提交审核的单据状态：A 暂存、D 审核不通过
     */
    public static final Collection<String> BILL_STATUS_CAN_SUBMIT = Collections.unmodifiableList(Arrays.asList("A", "D"));
}
