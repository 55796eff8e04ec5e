/*
 * Copies map values into a form's model.
 */
package kd.imc.bdm.common.util;

import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 页面模型工具类
 */
public class ModelUtil {

    /**
     * map中与模型字段同名的值写入模型
     */
    public static void setModelValueFromMap(Map<String, Object> values, AbstractFormPlugin plugin) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Each key is checked against the data entity's type, so unknown keys are skipped
            // instead of reaching setValue.
            if (plugin.getView().getModel().getDataEntity().getDataEntityType().getProperty(entry.getKey()) != null) {
                plugin.getView().getModel().setValue(entry.getKey(), entry.getValue());
            }
        }
    }
}
