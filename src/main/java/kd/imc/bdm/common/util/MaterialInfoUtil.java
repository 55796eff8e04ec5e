/*
 * Loads a material's unit conversions from bd_multimeasureunit.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 物料信息工具类
 */
public class MaterialInfoUtil {

    /**
     * 查询物料关联的计量单位(bd_multimeasureunit)，每行的measureunitid为计量单位，numerator/denominator为其与基本单位的换算率
     *
     * @param materialPk 物料主键
     * @param filter 附加条件，可为null
     */
    public static DynamicObject[] querySourceUnitByMater(Object materialPk, QFilter filter) {
        // The filters are combined with AND: the material match always applies, and the optional
        // filter narrows it further, for example to one measure unit.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("materialid", "=", materialPk));
        if (filter != null) {
            filters.add(filter);
        }
        // Only the unit, numerator and denominator fields are loaded.
        return BusinessDataServiceHelper.load("bd_multimeasureunit", "measureunitid,numerator,denominator",
            filters.toArray(new QFilter[0]));
    }
}
