/*
 * Looks up tax-control equipment records and drives a form's device and terminal drop-downs.
 * bindDevNoByOrg lists the devices registered under an organization's tax number and selects one.
 * showOrgEditTerminalNo uses getEquipmentListByDevNo to load the chosen device. Only for the
 * equipment type held in BAIWANG_SERVER does it show the terminal combo and fill it from the
 * device's terminal entries; for any other device it hides and clears the combo. Each method
 * replaces the combo items before it sets the field value.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 税控设备(bdm_equipment)工具类
 */
public class EquipmentUtil {

    private static final String EQUIPMENT = "bdm_equipment";

    /**
     * 百望服务器，需选择终端
     */
    private static final String BAIWANG_SERVER = "8";

    /**
     * 组织企业的设备编号填入下拉框，选中devNo，为空时选中组织的默认设备
     */
    public static void bindDevNoByOrg(AbstractFormPlugin plugin, String fieldKey, Long orgId, String devNo) {
        // An unknown organization leaves the form untouched.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        if (org == null) {
            return;
        }
        List<ComboItem> items = new ArrayList<>();
        // Devices are matched on the tax number taken from the organization's linked enterprise
        // number. Only devno is loaded.
        for (DynamicObject equipment : BusinessDataServiceHelper.load(EQUIPMENT, "devno",
            new QFilter("taxno", "=", org.getString("epinfo.number")).toArray())) {
            String no = equipment.getString("devno");
            items.add(new ComboItem(new LocaleString(no), no));
        }
        ComboEdit comboEdit = plugin.getControl(fieldKey);
        comboEdit.setComboItems(items);
        // A blank devNo falls back to the organization's defaultdev.
        plugin.getView().getModel().setValue(fieldKey, StringUtils.isBlank(devNo) ? org.getString("defaultdev") : devNo);
    }

    /**
     * 设备为百望服务器时显示终端下拉框(设备的终端)，初始化时选中组织的默认终端；其他设备隐藏并清空终端
     */
    public static void showOrgEditTerminalNo(AbstractFormPlugin plugin, String devNo, String taxNo,
        String terminalFieldKey, DynamicObject bdmOrg, boolean init) {
        DynamicObject[] equipments = getEquipmentListByDevNo(devNo, taxNo);
        // Only the first matching equipment decides the outcome. No match counts as having no
        // terminal.
        boolean hasTerminal = equipments.length > 0 && BAIWANG_SERVER.equals(equipments[0].getString("equipmenttype"));
        plugin.getView().setVisible(hasTerminal, terminalFieldKey);
        if (!hasTerminal) {
            // Clearing the value stops a terminal chosen for an earlier device from staying in the
            // model while the field is hidden.
            plugin.getView().getModel().setValue(terminalFieldKey, null);
            return;
        }
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject terminal : equipments[0].getDynamicObjectCollection("terminalentry")) {
            String no = terminal.getString("terminalno");
            items.add(new ComboItem(new LocaleString(no), no));
        }
        ComboEdit comboEdit = plugin.getControl(terminalFieldKey);
        comboEdit.setComboItems(items);
        // The organization's default terminal is selected only when init is true and bdmOrg is not
        // null. Otherwise the selection is cleared, for example after the user switches devices.
        plugin.getView().getModel().setValue(terminalFieldKey, init && bdmOrg != null ? bdmOrg.getString("defaultterminal") : null);
    }

    /**
     * 按设备编号和税号查询设备
     */
    public static DynamicObject[] getEquipmentListByDevNo(String devNo, String taxNo) {
        if (StringUtils.isBlank(devNo)) {
            // A blank devNo returns an empty array without running a query.
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("devno", "=", devNo).and("taxno", "=", taxNo);
        // The first query fetches ids only. Each id is then fully reloaded in place, so callers
        // can read equipmenttype and the terminalentry rows.
        DynamicObject[] equipments = BusinessDataServiceHelper.load(EQUIPMENT, "id", filter.toArray());
        for (int i = 0; i < equipments.length; i++) {
            equipments[i] = BusinessDataServiceHelper.loadSingle(equipments[i].getPkValue(), EQUIPMENT);
        }
        return equipments;
    }
}
