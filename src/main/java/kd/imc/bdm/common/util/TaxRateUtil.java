package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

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
        for (String privilegeType : vatSpecialManagement.split("、")) {
            if (StringUtils.isNotBlank(privilegeType)) {
                items.add(new ComboItem(new LocaleString(privilegeType.trim()), privilegeType.trim()));
            }
        }
        combo.setComboItems(items);
    }
}
