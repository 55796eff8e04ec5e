package kd.imc.bdm.formplugin.customsms.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * @description: 自定义短信设置-启用操作
 */
@Deprecated
public class SmsSettingEnableOp extends AbstractOperationServicePlugIn {
}
