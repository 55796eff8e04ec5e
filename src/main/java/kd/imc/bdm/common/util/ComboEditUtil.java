/*
 * Reads the drop-down items that a combo field declares in its metadata.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * @Description 下拉框工具类
 */
public class ComboEditUtil {

    /**
     * 下拉框在元数据中定义的默认下拉项
     */
    public static List<ComboItem> setDefaultComboItems(ComboEdit combo) {
        // A new list is returned, so callers can add to it or reorder it, and the control itself
        // is left unchanged. A field whose property is not a ComboProp yields an empty list.
        List<ComboItem> items = new ArrayList<>();
        if (combo.getProperty() instanceof ComboProp) {
            items.addAll(((ComboProp)combo.getProperty()).getComboItems());
        }
        return items;
    }
}
