/*
 * Drives the goods information edit form, keeping tax code, preferential flag, preferential type
 * and tax rate consistent, and filling material details into rows of the "bdm_goods_info_item"
 * entry. Before-F7 listeners narrow the tax code and base unit lookups. propertyChanged reacts to
 * each field change: a new tax code resets the preferential fields and rate, the flag and the rate
 * adjust the preferential type, and a new preferential type rebuilds the rate choices through
 * setRate. afterBindData applies setRate on load. The filter grid is set up before binding and
 * saved into the filter tag before each operation.
 */
package kd.imc.bdm.formplugin.goodsinfoctrlstrategy;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.TaxRateUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.formplugin.goodsinfoctrlstrategy.contorller.GoodsInfoUintController;

public class GoodsInfoEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * 发票明细信息实体
     */
    public static final String ENTRYENTITY = "bdm_goods_info_item";
    public static final String MATERIAL_TYPE = "materialtype";
    public static final String SOURCE_TYPE = "sourcetype";

    @Override
    public void registerListener(EventObject e) {
        // Attaches both F7 listeners to these five fields; keys without a matching control on the
        // form are skipped.
        addBeforeAndAfterF7SelectListener("taxcode", "material_no", MATERIAL_TYPE, "expenseitem", "baseunit");
    }


    /**
     * 设置监听器
     */
    private void addBeforeAndAfterF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = this.getView().getControl(key);
            if (null != basedataEdit) {
                basedataEdit.addBeforeF7SelectListener(this);
                basedataEdit.addAfterF7SelectListener(this);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        FilterGrid filterGrid = this.getView().getControl("filtercontrol");
        List<String> fieldKeys = SchemeHelper.getFieldKeys();
        // The material type's name is dropped from the shared field list before the grid is built.
        fieldKeys.remove(MATERIAL_TYPE + ".name");
        SchemeHelper.initializeFilterGrid(filterGrid, fieldKeys, "sim_original_bill");
    }

    @Override
    public void afterBindData(EventObject e) {
        ViewUtil.setFilterGrid(getView());
        // 设置税率下拉选项
        DynamicObject goodsInfo = this.getModel().getDataEntity();
        // Concatenating with "" turns a null preferential type into the text "null", so setRate
        // never receives null.
        setRate(goodsInfo.getDynamicObject("taxcode"), goodsInfo.get("privilegetype") + "");
        // setRate writes field values while the form loads, so the model is marked unchanged
        // afterwards to keep those writes from counting as user edits.
        getModel().setDataChanged(false);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        ViewUtil.beforeSaveFilterTag(getView(), args);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        // A fresh filter list per event, so filters from an earlier lookup never carry over.
        List<QFilter> list = Lists.newArrayList();
        if ("taxcode".equals(key)) {
            openErTaxClassCode(list, evt);
        }

        if ("baseunit".equals(key)) {
            openErBaseUnit(list, evt);
        }


    }

    // 打开增值税税收分类编码 打开列表关于分类编码过滤
    private void openErTaxClassCode(List<QFilter> list, BeforeF7SelectEvent evt) {
        // 分号选择
        QFilter qFilter = new QFilter("sumitem", "=", "0");
        // Only tax codes whose "sumitem" equals "0" are offered.
        list.add(qFilter);
        evt.setCustomQFilters(list);
    }


    /**
     * 计量单位-过滤主计量单位/辅计量单位
     */
    private void openErBaseUnit(List<QFilter> list, BeforeF7SelectEvent evt) {
        // Works on the first selected entry row, so at least one row must be selected when the
        // lookup opens.
        int selectRow = this.getSelectRows()[0];
        IDataModel model = this.getModel();
        String sourceType = (String) model.getValue(SOURCE_TYPE, selectRow);
        // Each failing check shows a notification and cancels the lookup: a row not sourced from
        // material, a row with no material, or a material with no base unit.
        if (!GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode().equals(sourceType)) {
            this.getView().showErrorNotification(ResManager.loadKDString("计量单位仅提供物料使用", "GoodsInfoEditPlugin_12", "imc-bdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        DynamicObject material = (DynamicObject) model.getValue("material_no", selectRow);
        if (null == material) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择物料后操作", "GoodsInfoEditPlugin_13", "imc-bdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        DynamicObject basisUint = material.getDynamicObject("baseunit");
        if (null == basisUint) {
            this.getView().showErrorNotification(ResManager.loadKDString("该物料没有基本单位，不允许操作", "GoodsInfoEditPlugin_14", "imc-bdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // The allowed unit ids are the material's base unit followed by each measure unit returned
        // for the material; for example, base unit 10 with units 11 and 12 gives the filter id in
        // (10, 11, 12).
        List<Object> pks = Lists.newArrayListWithCapacity(list.size());
        pks.add(basisUint.getPkValue());
        DynamicObject[] units = MaterialInfoUtil.querySourceUnitByMater(material.getPkValue(), null);
        for (DynamicObject unit : units) {
            pks.add(unit.getDynamicObject("measureunitid").getPkValue());
        }
        list.add(new QFilter("id", "in", pks));
        evt.setCustomQFilters(list);
    }

    private int[] getSelectRows() {
        EntryGrid grid = this.getControl(ENTRYENTITY);
        return grid.getSelectRows();
    }

    public void propertyChanged(PropertyChangedArgs e) {
        switch (e.getProperty().getName()) {
            case "taxcode":

                // Reads the new tax code; a null or blank value returns early and leaves the
                // preferential fields and rate as they were.
                DynamicObject obj = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (StringUtils.isBlank(obj)) {
                    return;
                }
                // 默认享受优惠为否，优惠类型置空且不可编辑
                getModel().setValue("privilegeflag", "0");
                getModel().setValue("privilegetype", "");
                getView().setEnable(Boolean.FALSE, new String[]{"privilegetype"});

                // 设置税率
                if (StringUtils.isNotBlank(obj.getString("taxrate"))) {
                    // Trailing zeros are stripped before comparing the rate text: 0.1000 becomes
                    // "0.1" and is replaced by the ten percent constant, while 0.1300 becomes
                    // "0.13" and is stored as is.
                    String codeRate = obj.getBigDecimal("taxrate").stripTrailingZeros().toPlainString();
                    getModel().setValue("taxrate", "0.1".equals(codeRate) ? TaxRate.TEN_PERCENT.getRateValue() : codeRate);
                }
                // 若选择成品油的税收编码，判断单位是否符合 不是的话弹出提示框
                if (Arrays.asList(GoodsInfoConstant.getProductOilTaxCode()).contains(obj.getString("number"))) {
                    String unit = (String) this.getModel().getValue("unit");
                    this.checkOilUnit(unit);

                }
                break;
            case "privilegeflag":
                String flag = (String) e.getChangeSet()[0].getNewValue();
                // Expects the new flag value to be non-null, since equals is called on it.
                if (flag.equals("0")) { // 不选择，将优惠类型设置空，将税率设为对应勾选的税收编码税率
                    getModel().setValue("privilegetype", "");

                    // Restores the rate from the current tax code, with the same "0.1" to ten
                    // percent mapping as the taxcode case.
                    Object taxRateCode = getModel().getValue("taxcode");
                    if (null != taxRateCode) {
                        DynamicObject taxRateObj = (DynamicObject) taxRateCode;
                        String taxRateStr = taxRateObj.getBigDecimal("taxrate").stripTrailingZeros().toPlainString();
                        if ("0.1".equals(taxRateStr)) {
                            taxRateStr = TaxRate.TEN_PERCENT.getRateValue();
                        }
                        this.getModel().setValue("taxrate", taxRateStr);
                    }

                    getView().setEnable(Boolean.FALSE, new String[]{"privilegetype"});
                } else { //选择，优惠类型设置可用，可下拉选择，当优惠类型单选时，该选项对应的税率自动带出
                    // Any value other than "0" goes to setPrivilegeType, which enables the type
                    // only for "1".
                    setPrivilegeType(flag);
                }
                break;
            case "taxrate":
                String rate = (String) e.getChangeSet()[0].getNewValue();

                if (StringUtils.isEmpty(rate)) {
                    return;
                }
                String zeroRateType = ResManager.loadKDString("普通零税率", "GoodsEditPlugin_0", "imc-bdm-formplugin", new Object[0]);

                // compareTo ignores scale, so "0", "0.00" and "0E-2" all count as zero.
                if (BigDecimal.ZERO.compareTo(new BigDecimal(rate)) == 0) {
                    // A zero rate without preference fills the type with the ordinary zero-rate
                    // text and locks it; a non-zero rate clears the type only if it still holds
                    // that zero-rate text, keeping any other chosen type.
                    if ("0".equals(getModel().getValue("privilegeflag"))) {
                        getModel().setValue("privilegetype", zeroRateType);
                        getView().setEnable(Boolean.FALSE, new String[]{"privilegetype"});
                    }
                } else {
                    if (zeroRateType.equals(getModel().getValue("privilegetype"))) {
                        getModel().setValue("privilegetype", "");
                    }
                }
                break;
            case "privilegetype":
                // A new preferential type rebuilds the rate choices against the current tax code.
                setRate((DynamicObject) getModel().getValue("taxcode"), e.getChangeSet()[0].getNewValue() + "");
                break;
            case "material_no":
                setItemViewByRestoreData(e.getChangeSet()[0]);
                break;
            case SOURCE_TYPE:
                clearRelateField(e.getChangeSet()[0]);
                break;
        }
    }

    /**
     * 设置税率下拉框选项
     **/
    private void setRate(DynamicObject taxcode, String privilegeType) {
        if (taxcode == null) {
            return;
        }
        // 根据优惠类型获取可选税率
        Set<String> taxRateSet = TaxRateUtil.setRate(privilegeType);
        // 获取税收编码对应税率值，添加到可选下拉框中
        BigDecimal taxCodeRate = taxcode.getBigDecimal("taxrate");
        String zeroRateType = ResManager.loadKDString("普通零税率", "GoodsEditPlugin_0", "imc-bdm-formplugin", new Object[0]);
        String taxFreeType = ResManager.loadKDString("免税", "GoodsEditPlugin_1", "imc-bdm-formplugin", new Object[0]);
        String noTaxType = ResManager.loadKDString("不征税", "GoodsEditPlugin_2", "imc-bdm-formplugin", new Object[0]);
        // The tax code's own rate joins the choices only when it is non-zero and the preferential
        // type is none of tax-free, non-taxable or ordinary zero-rate.
        if (taxCodeRate != null && !privilegeType.equals(taxFreeType) && !privilegeType.equals(noTaxType) && !privilegeType.equals(zeroRateType) && (taxCodeRate.compareTo(BigDecimal.ZERO)) != 0) {
            taxRateSet.add(TaxRateUtil.convertPercentTaxRate(taxCodeRate.stripTrailingZeros().toPlainString()));
        }
        // 根据数字大小排序
        List<String> list = taxRateSet.stream().filter(StringUtils::isNotBlank).sorted(Comparator.comparing(s -> Double.parseDouble(s.substring(0, s.length() - 1)))).collect(Collectors.toList());
        List<ComboItem> items = new ArrayList<>(list.size());
        // Each choice shows the percent text and stores the decimal form from
        // TaxRateUtil.percent2Point.
        list.forEach(o -> items.add(new ComboItem(new LocaleString(TaxRateUtil.convertPercentTaxRate(o)), TaxRateUtil.percent2Point(o))));
        ComboEdit comboEdit = this.getControl("taxrate");
        comboEdit.setComboItems(items);
        // 设置默认值(简易征收时)
        setTaxRateValueByPrivilegetype(privilegeType);
        // 控制简易征收时，税率值可编辑/不可编辑
        String simpleLevyType = ResManager.loadKDString("简易征收", "GoodsEditPlugin_3", "imc-bdm-formplugin", new Object[0]);
        // Checked after setTaxRateValueByPrivilegetype, so the rate is locked whenever the type
        // contains the simple levy text, since that method derives the rate from such text when it
        // holds a number.
        if (String.valueOf(getModel().getValue("privilegetype")).contains(simpleLevyType)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"taxrate"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"taxrate"});
        }
    }

    protected void checkOilUnit(String unit) {
        // 判断单位是否为 吨 或 升 不是则提示
        if (!Arrays.asList(GoodsInfoConstant.getOilUnit()).contains(unit)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString(
                            "请按要求填写\"单位\"。成品油只能使用“吨”或“升”为单位！", "GoodsInfoEditPlugin_19", "imc-bdm-formplugin",
                            new Object[0]),
                    2000);
        }
    }

    /**
     * Returns true when the text names a simple levy, whether or not a numeric rate could be
     * derived; tax-free or non-taxable text sets the rate to "0" but returns false, and any other
     * text changes nothing.
     */
    private boolean setTaxRateValueByPrivilegetype(String s) {
        String simpleLevyType = ResManager.loadKDString("简易征收", "GoodsEditPlugin_3", "imc-bdm-formplugin", new Object[0]);
        String reducedLevyType = ResManager.loadKDString("简易征收减按", "GoodsEditPlugin_4", "imc-bdm-formplugin", new Object[0]);
        String ratePrefix = ResManager.loadKDString("按", "GoodsEditPlugin_5", "imc-bdm-formplugin", new Object[0]);
        String rateSuffix = ResManager.loadKDString("%简易征收", "GoodsEditPlugin_6", "imc-bdm-formplugin", new Object[0]);
        // The reduced levy text contains the simple levy text, so it passes this check too and is
        // handled inside.
        if (s.contains(simpleLevyType)) {
            // 设置默认值
            this.getModel().setValue("privilegetype", s);
            if (s.contains(reducedLevyType)) {
                s = "1.5";
            } else {
                // With the default texts, "按3%简易征收" loses its prefix and suffix and becomes "3",
                // which is then divided to "0.03"; the reduced levy case uses a fixed 1.5, giving
                // "0.015".
                s = s.replace(ratePrefix, "");
                s = s.replace(rateSuffix, "");
            }
            if (BigDecimalUtil.isNumber(s)) {
                // Dividing by 100 always gives a terminating decimal, so BigDecimal.divide without
                // a rounding mode cannot throw here.
                String rateValue = new BigDecimal(s).divide(new BigDecimal("100")).toPlainString();
                this.getModel().setValue("taxrate", rateValue);
            }
            return true;
        } else {
            // 可能是直接的 免税 或 不征税
            String taxFreeType = ResManager.loadKDString("免税", "GoodsEditPlugin_1", "imc-bdm-formplugin", new Object[0]);
            String noTaxType = ResManager.loadKDString("不征税", "GoodsEditPlugin_2", "imc-bdm-formplugin", new Object[0]);
            if (taxFreeType.equals(s) || noTaxType.equals(s)) {
                this.getModel().setValue("taxrate", "0");
            }
        }
        return false;
    }

    private void setPrivilegeType(String privilegeFlag) {
        // 优惠类型-根据享受优惠为否还是是设置
        if ("1".equals(privilegeFlag)) { // 选择是
            // 优惠类型设置可用
            this.getView().setEnable(Boolean.TRUE, new String[]{"privilegetype"});
        } else { // 默认选择否
            // 特殊逻辑：若税率为零，默认存在值“普通零税率”，且不可修改
            // 获取税率
            String taxRate = (String) this.getModel().getValue("taxrate");
            // A zero rate limits the type combo to the single ordinary zero-rate choice and
            // selects it; a blank or non-zero rate clears the type. Either way the type is locked.
            if (StringUtils.isNotBlank(taxRate) && (BigDecimal.ZERO.compareTo(new BigDecimal(taxRate))) == 0) {
                ComboEdit comboEdit = this.getControl("privilegetype");
                String zeroRateType = ResManager.loadKDString("普通零税率", "GoodsEditPlugin_0", "imc-bdm-formplugin", new Object[0]);
                comboEdit.setComboItems(Collections.singletonList(new ComboItem(new LocaleString(zeroRateType), zeroRateType)));
                this.getModel().setValue("privilegetype", zeroRateType);
            } else {
                this.getModel().setValue("privilegetype", "");
            }
            this.getView().setEnable(Boolean.FALSE, new String[]{"privilegetype"});
        }
    }

    private void setJAJZ(String zzstsgl) {
        String simpleLevyType = ResManager.loadKDString("简易征收", "GoodsEditPlugin_3", "imc-bdm-formplugin", new Object[0]);
        // Parts separated by "、" are tried in order, and the first that names a simple levy stops
        // the loop. For example, "免税、按3%简易征收" first sets the rate to "0" for the tax-free part,
        // then sets "0.03" and returns.
        if (StringUtils.isNotBlank(zzstsgl) && zzstsgl.contains(simpleLevyType)) {
            // 有多个按顺序
            String[] arr = zzstsgl.split("、");
            for (String s : arr) {
                if (setTaxRateValueByPrivilegetype(s)) {
                    return;
                }
            }
        }
    }


    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        Control evtSource = (Control) event.getSource();
        String fieldName = evtSource.getKey();

        if ("baseunit".equals(fieldName)) {
            // As in the lookup filter, the selected unit is applied to the first selected entry
            // row.
            GoodsInfoUintController.setSelectBasisUint(this, event, this.getSelectRows()[0]);
        }

    }

    /**
     * 根据物料恢复数据
     *
     * @param changeData 数据变更对象
     */
    private void setItemViewByRestoreData(ChangeData changeData) {
        DynamicObject material = (DynamicObject) changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
        // Clearing the material blanks the row's name, model number, base unit and conversion
        // rate.
        if (material == null) {
            model.setValue("material_name", "", rowIndex);
            model.setValue("material_modelnum", "", rowIndex);
            model.setValue("baseunit", null, rowIndex);
            model.setValue("modelnum_rate", "", rowIndex);
            return;
        }
        // Choosing a material sets the row's source to "0" first, so clearing on the source change
        // does not blank the name set below; then it copies the material's base unit and resets the
        // conversion rate to "1".
        model.setValue(SOURCE_TYPE, "0", rowIndex);
        model.setValue("material_name", material.getString("name"), rowIndex);
        model.setValue("material_modelnum", material.getString("modelnum"), rowIndex);
        model.setValue("baseunit", material.get("baseunit"), rowIndex);
        model.setValue("modelnum_rate", "1", rowIndex);
        //基本单位自动带出来  剩下的可手动选取

        // 如果发票明细只有一条，则级联自动带入
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // When the entry holds exactly one row, material details also fill the header: the goods
        // name only if it is empty, while specifications and unit are always overwritten.
        if (entryEntity.getRowCount() == 1) {
            OrmLocaleValue goodsName = (OrmLocaleValue) this.getModel().getValue("name");
            if (goodsName == null || StringUtils.isBlank(goodsName.toString())) {
                model.setValue("name", material.getString("name"));
            }
            model.setValue("specifications", material.getString("modelnum"));
            model.setValue("unit", material.getString("baseunit.name"));
        }
    }


    /**
     * 切换商品来源，清空相关字段
     */
    private void clearRelateField(ChangeData changeData) {
        String sourceType = (String) changeData.getNewValue();
        IDataModel model = this.getModel();
        // Only a switch to the material source clears these row fields; other source types leave
        // them as they are.
        if (GoodsInfoConstant.SourceTypeEnum.MATERIAL.getCode().equals(sourceType)) {
            model.setValue("material_name", "", changeData.getRowIndex());
            model.setValue("modelnum_code", "", changeData.getRowIndex());
            model.setValue("modelnum_unit", "", changeData.getRowIndex());
            model.setValue("modelnum_rate", "", changeData.getRowIndex());
        }
    }

}
