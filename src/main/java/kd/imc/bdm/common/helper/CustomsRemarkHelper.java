/*
 * Writes the customs remark field settings that a form keeps in its page cache into
 * bdm_customs_select_remark, once for each saved config.
 */
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @Description 报关单备注字段设置
 */
public class CustomsRemarkHelper {

    private static final String SELECT_REMARK = "bdm_customs_select_remark";

    /**
     * 报关配置保存后，将页面缓存(settingRemark+组织id)中的备注字段设置(别名、是否选中)写入每条已保存的配置
     * 缓存为空时(未打开过字段设置)保留原有设置
     */
    public static void saveSelectRemarkSetting(AbstractFormPlugin plugin, List<Object> savedPkIds) {
        String cache = plugin.getPageCache().get("settingRemark" + RequestContext.get().getOrgId());
        if (StringUtils.isBlank(cache) || savedPkIds == null) {
            return;
        }
        // The cache is a JSON object keyed by field, each value holding selectalias and selected.
        JSONObject settings = JSONObject.parseObject(cache);
        for (Object pkId : savedPkIds) {
            // Rows for this config are deleted before the new ones are written, so saving again
            // replaces the settings instead of adding copies.
            DeleteServiceHelper.delete(SELECT_REMARK, new QFilter("remarkid", "=", pkId).toArray());
            // One row per cached field and config: 3 fields across 2 saved configs make 6 rows.
            List<DynamicObject> remarks = new ArrayList<>(settings.size());
            for (String selectKey : settings.keySet()) {
                JSONObject setting = settings.getJSONObject(selectKey);
                DynamicObject remark = BusinessDataServiceHelper.newDynamicObject(SELECT_REMARK);
                remark.set("remarkid", pkId);
                remark.set("selectkey", selectKey);
                remark.set("selectalias", setting.getString("selectalias"));
                // A missing selected value is stored as false, and a missing selectalias as null.
                remark.set("selected", setting.getBooleanValue("selected"));
                remarks.add(remark);
            }
            ImcSaveServiceHelper.save(remarks);
        }
    }
}
