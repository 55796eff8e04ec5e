/*
 * Fills a goods-info row's conversion rate after a unit is picked from an F7 list, using the unit
 * relation rows of that row's material.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy.contorller;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.util.MaterialInfoUtil;

/**
 * 商品信息明细的计量单位
 */
public class GoodsInfoUintController {

    /**
     * 选择计量单位后带出与物料基本单位的换算率：基本单位为1，其他单位取物料关联单位的换算率
     */
    public static void setSelectBasisUint(AbstractFormPlugin plugin, AfterF7SelectEvent event, int rowIndex) {
        IDataModel model = plugin.getView().getModel();
        ListSelectedRow selectedRow = event.getListSelectedRow();
        DynamicObject material = (DynamicObject) model.getValue("material_no", rowIndex);
        // When there is no selection or no material on the row, the rate field is left as it was.
        if (selectedRow == null || material == null) {
            return;
        }
        BigDecimal rate = BigDecimal.ONE;
        QFilter unitFilter = new QFilter("measureunitid", "=", selectedRow.getPrimaryKeyValue());
        // Only relation rows for the picked unit id are queried; with no match the rate stays 1,
        // and with several matches the last row wins.
        for (DynamicObject unit : MaterialInfoUtil.querySourceUnitByMater(material.getPkValue(), unitFilter)) {
            rate = unit.getBigDecimal("numerator").divide(unit.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
        }
        // A rate of 10/1 is held as 10.0000000000 and written as "10" rather than "1E+1"; 1/3 is
        // written as "0.3333333333".
        model.setValue("modelnum_rate", rate.stripTrailingZeros().toPlainString(), rowIndex);
    }
}
