package kd.imc.bdm.common.constant.table;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * @Description 企业信息(bdm_enterprise_baseinfo)常量
 */
public class EnterPriseBaseInfoConstant {

    /**
     * 乐企开票通道：2 乐企，3 乐企联用
     */
    public static final Collection<String> LQPT_CHANNEL = Collections.unmodifiableList(Arrays.asList("2", "3"));

    /**
     * 乐企直连通道，保存后需初始化乐企信息
     */
    public static final Collection<String> LQPT_CHANNEL_DIRECT = Collections.singletonList("2");
}
