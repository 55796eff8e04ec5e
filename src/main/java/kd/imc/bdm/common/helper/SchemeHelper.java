/*
 * Supplies filter-field lists for FilterGrid controls, turns a grid's condition into JSON, and
 * hands a serialized condition between steps on one thread through a ThreadLocal. setLocal must
 * run on the same thread before getLocal or getFilterByLocal. Reading clears the value, so a
 * second read returns null.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.imc.bdm.common.util.MetadataUtil;

/**
 * @Description 过滤条件方案
 */
public class SchemeHelper {

    /** 打开页面时暂存的过滤条件，读取后即清除 */
    private static final ThreadLocal<String> LOCAL = new ThreadLocal<>();

    /**
     * 原始单据的过滤字段
     */
    public static List<String> getFieldKeys() {
        // A new ArrayList on each call, so callers can append to it (as addFields does) without
        // affecting other callers.
        return new ArrayList<>(Arrays.asList("billno", "billdate", "billsourcetype", "orgid.name", "buyername",
            "buyertaxno", "materialtype.name", "remark"));
    }

    /**
     * 购方的过滤字段
     */
    public static List<String> getBuyerFieldKeys() {
        return new ArrayList<>(Arrays.asList("buyername", "buyertaxno", "buyeraddr", "buyerbank"));
    }

    /**
     * 追加原始单据的ISV扩展字段
     */
    public static void addFields(List<String> keys) {
        // Appends the sim_original_bill ISV extension fields that are not already present, after
        // the existing keys and in their own order.
        for (String key : MetadataUtil.getIsvEntityItems("sim_original_bill")) {
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
    }

    public static void initializeFilterGrid(FilterGrid grid, List<String> fieldKeys, String entityNumber) {
        grid.setEntityNumber(entityNumber);
        grid.setFilterFieldKeys(fieldKeys);
    }

    /**
     * 获取过滤条件方案
     */
    public static String getFilterStr(FilterGrid grid) {
        // Returns "" when no condition rows are set; otherwise the JSON can be read back by
        // getFilterByLocal.
        FilterCondition condition = (FilterCondition)grid.getFilterGridState().getFilterCondition();
        // 没有设置过滤条件时为空
        if (condition == null || condition.getFilterRow().isEmpty()) {
            return "";
        }
        return SerializationUtils.toJsonString(condition);
    }

    public static void setLocal(String filterTag) {
        LOCAL.set(filterTag);
    }

    public static String getLocal() {
        String filterTag = LOCAL.get();
        // Removing on read keeps a pooled thread from carrying a stale filter into a later
        // request.
        LOCAL.remove();
        return filterTag;
    }

    public static FilterCondition getFilterByLocal() {
        String filterTag = getLocal();
        // Blank or absent tag gives null; anything else must be JSON of a FilterCondition.
        return StringUtils.isBlank(filterTag) ? null : SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
    }
}
