/*
 * Edit form for vehicle transaction records that keeps the tax classification code (goodscode),
 * the preferential-policy flag (taxpremark), the special-management type (zzstsgl) and the tax
 * rate (taxrate) consistent. propertyChanged routes each field change: a new code resets the flag
 * and derives the rate, the flag enables or fills zzstsgl, a zero rate forces the plain zero-rate
 * type, and a simple-levy type parses its percentage into the rate. beforeF7Select limits the
 * goodscode picker to a fixed set of mergecode patterns. Three text fields are checked against
 * byte limits counted in GBK.
 */
package kd.imc.bdm.formplugin.vehicleinfo;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.TaxRate;
import kd.imc.bdm.common.util.ComboEditUtil;
import kd.imc.bdm.common.util.TaxRateUtil;

/**
 * @Description 机动车交易信息采集编辑页
 */
public class VehicleInfoAddAndEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log LOGGER = LogFactory.getLog(VehicleInfoAddAndEditPlugin.class);

    private static final String ADVCONTOOLBARAP = "advcontoolbarap";

    @Override
    public void afterCreateNewData(EventObject e) {
        // New records default their org to the organisation of the current request.
        Long orgId = RequestContext.get().getOrgId();
        this.getModel().setValue("org", orgId);
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("goodscode"); // 给控件单独添加点击事件

        this.addItemClickListeners(ADVCONTOOLBARAP);

        // Registering this form as the F7 listener on goodscode is what makes beforeF7Select below
        // run for that picker.
        BasedataEdit edit = this.getView().getControl("goodscode");
        // 添加选单监听
        edit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "goodscode":
                // Only the first entry of the change set is read, taken as the single row whose
                // field changed.
                ChangeData changeData = e.getChangeSet()[0];
                DynamicObject obj = (DynamicObject)changeData.getNewValue();
                // When the new code is blank, for example after the field is cleared, the method
                // returns without touching taxpremark, zzstsgl or taxrate.
                if (StringUtils.isBlank(obj)) {
                    return;
                }
                // 修改税收分类编码带出税率和优惠政策
                this.getModel().setValue("taxpremark", "0");
                this.getModel().setValue("zzstsgl", "");
                // 禁用税务特殊管理
                this.getView().setEnable(false, "zzstsgl");
                // 设置税率
                setTaxRate(obj);
                // The new code's vatspecialmanagement text, when present, becomes the option list
                // of zzstsgl, while the field itself stays empty and disabled.
                if (StringUtils.isNotBlank(obj.getString("vatspecialmanagement"))) {
                    TaxRateUtil.fillPrivilegeType(obj.getString("vatspecialmanagement"),
                        (ComboEdit)this.getControl("zzstsgl"));
                }
                break;
            case "taxpremark":
                // Any flag other than "0" is handled by setZZSTSGL, which also covers the enable
                // or disable state of zzstsgl.
                String flag = (String)e.getChangeSet()[0].getNewValue();
                // 没有优惠政策时，清空优惠政策并按税收分类编码重设税率
                if (flag.equals("0")) {
                    this.getModel().setValue("zzstsgl", "");
                    // 获取税收分类编码
                    Object taxRateCode = this.getModel().getValue("goodscode");
                    if (null != taxRateCode) {
                        DynamicObject taxRateObj = (DynamicObject)taxRateCode;
                        setTaxRate(taxRateObj);
                    }
                    this.getView().setEnable(false, "zzstsgl");
                    return;
                }
                setZZSTSGL(flag);
                break;
            case "taxrate":
                String rate = (String)e.getChangeSet()[0].getNewValue();
                if (StringUtils.isEmpty(rate)) {
                    return;
                }
                // compareTo ignores scale, so "0", "0.00" and "0.0" all count as zero here.
                if (BigDecimal.ZERO.compareTo(new BigDecimal(rate)) == 0) {
                    // 如果没有优惠政策，则默认为普通零税率
                    if ("0".equals(this.getModel().getValue("taxpremark"))) {
                        ComboEdit comboEdit = getControl("zzstsgl");
                        // The localized zero-rate text is both the only option and the stored
                        // value, and the field is locked, so the user cannot choose another type
                        // for a zero rate.
                        String zeroRateType = ResManager.loadKDString("普通零税率", "GoodsEditPlugin_0", "imc-bdm-formplugin");
                        comboEdit.setComboItems(Collections.singletonList(new ComboItem(new LocaleString(zeroRateType), zeroRateType)));
                        this.getModel().setValue("zzstsgl", zeroRateType);
                        this.getView().setEnable(false, "zzstsgl");
                    }
                }
                else {
                    String zeroRateType = ResManager.loadKDString("普通零税率", "GoodsEditPlugin_0", "imc-bdm-formplugin");
                    Object tax = this.getModel().getValue("zzstsgl");
                    // Moving away from zero clears zzstsgl only if it still holds the zero-rate
                    // text; any other selected type is kept.
                    if (zeroRateType.equals(tax)) {
                        this.getModel().setValue("zzstsgl", "");
                    }

                }
                break;
            // 根据不同的优惠政策带出对应的值
            case "zzstsgl":
                Object taxcode = this.getModel().getValue("goodscode");
                String taxRate = (String)this.getModel().getValue("taxrate");
                String type = (String)e.getChangeSet()[0].getNewValue();
                // The current code and rate are read from the model, while the type comes from the
                // change itself.
                setRate(taxcode, type, taxRate);
                break;
            case "brandmodel":
                String brandModelCaption = ResManager.loadKDString("厂牌型号", "VehicleInfoSaveOp_3", "imc-bdm-formplugin");
                // The limits are counted in GBK bytes: 60 for brand model, 32 for producing area
                // and 40 for producer name.
                checkGBKLengthContent(this.getModel().getValue("brandmodel") + "", brandModelCaption, 60);
                break;
            case "producingarea":
                String producingAreaCaption = ResManager.loadKDString("产地", "VehicleInfoSaveOp_1", "imc-bdm-formplugin");
                checkGBKLengthContent(this.getModel().getValue("producingarea") + "", producingAreaCaption, 32);
                break;
            case "producingname":
                String producingNameCaption = ResManager.loadKDString("生产企业名称", "VehicleInfoSaveOp_2", "imc-bdm-formplugin");
                checkGBKLengthContent(this.getModel().getValue("producingname") + "", producingNameCaption, 40);
                break;
            default:
                break;
        }
    }

    /**
     * 根据税收分类编码带出税率
     * 
     * @param obj 税收分类编码
     */
    private void setTaxRate(DynamicObject obj) {
        // stripTrailingZeros makes 0.100 read "0.1", and that exact text is then replaced by
        // TaxRate.TEN_PERCENT's value; a rate such as 0.130 is written as "0.13".
        String taxRateStr = obj.getBigDecimal("taxrate").stripTrailingZeros().toString();
        if ("0.1".equals(taxRateStr)) {
            taxRateStr = TaxRate.TEN_PERCENT.getRateValue();
        }
        this.getModel().setValue("taxrate", taxRateStr);
    }

    private void setRate(Object taxcode, String type, String taxRate) {
        // Without a code or a current rate nothing changes, including the enable state of taxrate.
        if (StringUtils.isBlank(taxcode)) {
            return;
        }
        if (StringUtils.isBlank(taxRate)) {
            return;
        }
        if (!StringUtils.isEmpty(type)) {
            // 1.当优惠政策选定的时候，设置税率,先设置税率，再执行方法
            this.getModel().setValue("taxrate", taxRate);
        }
        // 简易征收时按优惠政策计算税率
        setTaxRateValueByPrivilegetype(type);

        // The rate is locked whenever the resulting zzstsgl text contains the simple-levy text,
        // because that rate was derived from the type by setTaxRateValueByPrivilegetype.
        String simpleLevyType = ResManager.loadKDString("简易征收", "GoodsEditPlugin_3", "imc-bdm-formplugin");
        // 如果包含简易征收则冻结税率
        if (String.valueOf(this.getModel().getValue("zzstsgl")).contains(simpleLevyType)) {
            this.getView().setEnable(false, "taxrate");
        }
        else {
            this.getView().setEnable(true, "taxrate");
        }
    }

    /**
     * The rate is taken from a simple-levy type: for "按3%简易征收", removing "按" and then "%简易征收"
     * leaves "3", and 3/100 gives "0.03". Any text containing the reduced-levy wording becomes
     * 1.5, giving "0.015". That wording also contains the simple-levy text, so it must be tested
     * first, or the prefix and suffix removal would leave text that BigDecimal cannot parse. The
     * method returns true only when it has written both zzstsgl and taxrate.
     */
    private boolean setTaxRateValueByPrivilegetype(String privilegetype) {
        String simpleLevyType = ResManager.loadKDString("简易征收", "GoodsEditPlugin_3", "imc-bdm-formplugin");
        String reducedLevyType = ResManager.loadKDString("简易征收减按", "GoodsEditPlugin_4", "imc-bdm-formplugin");
        String ratePrefix = ResManager.loadKDString("按", "GoodsEditPlugin_5", "imc-bdm-formplugin");
        String rateSuffix = ResManager.loadKDString("%简易征收", "GoodsEditPlugin_6", "imc-bdm-formplugin");
        if (StringUtils.isNotBlank(privilegetype) && privilegetype.contains(simpleLevyType)) {
            this.getModel().setValue("zzstsgl", privilegetype);
            String temp = privilegetype;
            if (privilegetype.contains(reducedLevyType)) {
                temp = "1.5";
            }
            else {
                temp = privilegetype.replace(ratePrefix, "");
                temp = temp.replace(rateSuffix, "");
            }
            // Dividing by 100 always gives a terminating decimal, so divide without a MathContext
            // cannot fail here.
            String rateValue = new BigDecimal(temp).divide(new BigDecimal("100")).toPlainString();
            // 如果有税率的时候，则赋值
            this.getModel().setValue("taxrate", rateValue);
            return true;
        }
        return false;
    }

    /**
     * Flag "1" enables zzstsgl and fills its options either from the code's vatspecialmanagement
     * list or, when the code or that text is missing, from ComboEditUtil's defaults. Any other
     * flag disables the field.
     */
    private void setZZSTSGL(String zzstsgl) {
        // 根据税收优惠是否绑定
        if ("1".equals(zzstsgl)) {
            this.getView().setEnable(true, "zzstsgl");
            // 如果有则设置可用，查询原始数据看有没有，有则带出，没有则添加一个下拉框可选
            // 获取税收分类编码
            DynamicObject obj = (DynamicObject)this.getModel().getValue("goodscode");
            if (null != obj && !StringUtils.isBlank(obj.getString("vatspecialmanagement"))) {
                String zzstsglTax = obj.getString("vatspecialmanagement");
                // 如果查询到相关原始数据的绑定关系
                TaxRateUtil.fillPrivilegeType(zzstsglTax, (ComboEdit)this.getControl("zzstsgl"));
                setJAJZ(zzstsglTax);
            }
            else {
                ComboEdit comboEdit = getControl("zzstsgl");
                comboEdit.setComboItems(ComboEditUtil.setDefaultComboItems(comboEdit));
            }
        }
        else {
            // 判断是否为普通零税率,是普通零税率取值 普通零税率
            String taxRate = (String)this.getModel().getValue("taxrate");
            // A blank rate skips the zero test and clears zzstsgl, so BigDecimal never parses an
            // empty string.
            if (StringUtils.isNotBlank(taxRate) && BigDecimal.ZERO.compareTo(new BigDecimal(taxRate)) == 0) {
                ComboEdit comboEdit = getControl("zzstsgl");
                String zeroRateType = ResManager.loadKDString("普通零税率", "GoodsEditPlugin_0", "imc-bdm-formplugin");
                comboEdit.setComboItems(Collections.singletonList(new ComboItem(new LocaleString(zeroRateType), zeroRateType)));
                this.getModel().setValue("zzstsgl", zeroRateType);
            }
            else {
                this.getModel().setValue("zzstsgl", "");
            }
            // 没有优惠政策时，设置不可用
            this.getView().setEnable(false, "zzstsgl");
        }
    }

    /**
     * The entries are split on "、" and the first one accepted by setTaxRateValueByPrivilegetype
     * wins. For "A、按5%简易征收", where A lacks the simple-levy text, A is rejected, and the second
     * entry sets zzstsgl to "按5%简易征收" and taxrate to "0.05".
     */
    private void setJAJZ(String zzstsglTax) {
        String simpleLevyType = ResManager.loadKDString("简易征收", "GoodsEditPlugin_3", "imc-bdm-formplugin");
        if (StringUtils.isNotBlank(zzstsglTax) && zzstsglTax.contains(simpleLevyType)) {
            String[] arr = zzstsglTax.split("、");
            for (String s : arr) {
                if (setTaxRateValueByPrivilegetype(s)) {
                    return;
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("goodscode".equals(key)) {
            // The cast assumes the goodscode picker opens a list view, whose list and tree filter
            // parameters both receive the filter.
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            // One OR-chained filter matches mergecode prefixes with like and trailing %, plus
            // several exact codes. It is added to the list filters, the tree filters and the
            // custom filters, so the picker's tree and list both show only these codes.
            QFilter newFilter = new QFilter("mergecode", "like", "1090305%");
            newFilter.or("mergecode", "like", "1090306%");
            newFilter.or("mergecode", "like", "1090307%");
            newFilter.or("mergecode", "=", "1090308000000000000");
            newFilter.or("mergecode", "=", "1090308020000000000");
            newFilter.or("mergecode", "like", "1090309%");
            newFilter.or("mergecode", "=", "1090301000000000000");
            newFilter.or("mergecode", "like", "1090312%");
            newFilter.or("mergecode", "like", "1090315%");
            newFilter.or("mergecode", "=", "1090000000000000000");
            newFilter.or("mergecode", "=", "1000000000000000000");
            newFilter.or("mergecode", "=", "1090300000000000000");
            formShowParameter.getListFilterParameter().getQFilters().add(newFilter);
            formShowParameter.getTreeFilterParameter().getQFilters().add(newFilter);
            evt.addCustomQFilter(newFilter);
        }
    }

    /**
     * 数据编码相关文本框长度校验
     *
     * @param content 文本框内容
     * @param propertyName 属性名
     * @param maxLength 最大长度
     */
    public void checkGBKLengthContent(String content, String propertyName, int maxLength) {
        // 如果传入的值为null或者空则不进行长度校验
        if (null == content || content.length() == 0) {
            return;
        }
        // ByteBuffer.wrap's capacity equals the byte array length, so this is the GBK byte count:
        // a Chinese character counts as 2 bytes and an ASCII character as 1. For example, 17
        // Chinese characters give 34 bytes, which exceeds the limit of 32. If GBK were unsupported
        // the count would stay 0 and no error would be shown.
        int gbkLength = 0;
        try {
            byte[] bs = content.getBytes("GBK");
            ByteBuffer buf = ByteBuffer.wrap(bs);
            gbkLength = buf.capacity();
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("解码异常", e);
        }
        if (gbkLength > maxLength) {
            // Only a notification is shown; the value stays in the model and is not reverted.
            this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                    "%s长度不能大于%d个字节,一个汉字占两个字节", "VehicleInfoAddAndEditPlugin_9", "imc-bdm-formplugin",
                    new Object[0]), propertyName, maxLength));
        }
    }


}
