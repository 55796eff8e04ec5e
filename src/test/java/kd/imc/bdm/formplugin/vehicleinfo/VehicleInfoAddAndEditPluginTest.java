/*
 * Opens bdm_vehicle_info over seven tax codes and checks how picking goodscode sets taxrate, the
 * preferential flag taxpremark and the policy combo zzstsgl, plus the default org and the GBK
 * length check on brandmodel. A code's vatspecialmanagement text, split on 、, supplies the combo
 * items. With flag "0" the policy is empty and disabled and the code's rate is used; with flag "1"
 * a policy is picked, its rate replaces the code's rate and taxrate is locked until the policy is
 * cleared.
 */
package kd.imc.bdm.formplugin.vehicleinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormView;
import kd.imc.bdm.FormTest;

public class VehicleInfoAddAndEditPluginTest extends FormTest {

    private FormView view;

    @Before
    public void setUp() {
        data("{'bos_org':[{'id':100,'number':'org01'}],'bdm_taxcode':["
            + "{'id':1,'mergecode':'1090305000000000000','taxrate':0.13,'vatspecialmanagement':'免税、按3%简易征收'},"
            + "{'id':2,'mergecode':'1090312000000000000','taxrate':0.10,'vatspecialmanagement':''},"
            + "{'id':3,'mergecode':'1090315000000000000','taxrate':0,'vatspecialmanagement':''},"
            + "{'id':4,'mergecode':'1090309000000000000','taxrate':0.03,'vatspecialmanagement':'简易征收减按1.5%计征'},"
            + "{'id':5,'mergecode':'1090308000000000000','taxrate':0.13},"
            + "{'id':6,'mergecode':'1090308010000000000','taxrate':0.13},"
            + "{'id':7,'mergecode':'1010101000000000000','taxrate':0.09}]}");
        view = open("bdm_vehicle_info");
    }

    private List<String> items(String key) {
        return ((ComboEdit)view.getControl(key)).getComboItems().stream().map(ComboItem::getValue)
            .collect(Collectors.toList());
    }

    /** a tax code fills the rate and offers its policies; a policy flag of 1 applies the simple levy, and clearing it frees the rate */
    @Test
    public void taxCodeFillsRateAndPolicy() {
        view.f7("goodscode", -1, 1L);
        assertEquals("0", value(view, "taxpremark"));
        assertEquals("", value(view, "zzstsgl"));
        assertEquals(false, view.getEnabled().get("zzstsgl"));
        assertEquals("0.13", value(view, "taxrate"));
        assertEquals(Arrays.asList("免税", "按3%简易征收"), items("zzstsgl"));

        view.setValue("taxpremark", "1", -1);
        // Flag "1" picks the second item, 按3%简易征收, not 免税, and sets taxrate to 0.03.
        assertEquals("按3%简易征收", value(view, "zzstsgl"));
        assertEquals("0.03", value(view, "taxrate"));
        assertEquals(true, view.getEnabled().get("zzstsgl"));
        assertEquals(false, view.getEnabled().get("taxrate"));

        // Clearing the policy unlocks taxrate again.
        view.setValue("zzstsgl", null, -1);
        assertEquals(true, view.getEnabled().get("taxrate"));
    }

    /** a new record takes the request's org; GBK bytes over the limit give an error and the value stays */
    @Test
    public void defaultsOrgAndChecksGbkLength() {
        assertEquals(100L, ((DynamicObject)value(view, "org")).getPkValue());
        // Thirty Chinese characters are 60 GBK bytes, exactly the limit; adding one ASCII letter
        // makes 61.
        String thirty = "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十";
        view.setValue("brandmodel", thirty, -1);
        assertTrue(view.getNotifications().isEmpty());
        view.setValue("brandmodel", thirty + "a", -1);
        assertEquals(Arrays.asList("error: 厂牌型号长度不能大于60个字节,一个汉字占两个字节"), view.getNotifications());
        // The value over the limit stays in the model; the only effect is the error.
        assertEquals(thirty + "a", value(view, "brandmodel"));
    }

    @Test
    public void pickerOffersOnlyVehicleCodes() {
        List<Object> offered = view.f7("goodscode", -1).stream().map(DynamicObject::getPkValue)
            .collect(Collectors.toList());
        // Code 6 shares the 10903 prefix of codes 1 to 5 yet is not offered, and code 7 has
        // another prefix.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L), offered);
    }

    @Test
    public void tenPercentCodeGivesTheTenPercentValue() {
        view.f7("goodscode", -1, 2L);
        assertEquals("0.10", value(view, "taxrate"));
    }

    @Test
    public void zeroRateIsTheOrdinaryZeroRate() {
        view.f7("goodscode", -1, 3L);
        // A zero rate offers only 普通零税率, selects it and keeps the combo disabled.
        assertEquals("0", value(view, "taxrate"));
        assertEquals("普通零税率", value(view, "zzstsgl"));
        assertEquals(Arrays.asList("普通零税率"), items("zzstsgl"));
        assertEquals(false, view.getEnabled().get("zzstsgl"));
    }

    @Test
    public void reducedSimpleLevyIsOnePointFivePercent() {
        view.f7("goodscode", -1, 4L);
        view.setValue("taxpremark", "1", -1);
        assertEquals("简易征收减按1.5%计征", value(view, "zzstsgl"));
        // The reduced simple-levy policy turns the 0.03 code into a rate of 0.015.
        assertEquals("0.015", value(view, "taxrate"));
    }

    @Test
    public void codeWithoutPoliciesOffersTheDefaultPolicies() {
        view.f7("goodscode", -1, 5L);
        view.setValue("taxpremark", "1", -1);
        // Code 5 has no vatspecialmanagement, so six items are offered, and with no policy chosen
        // the rate stays 0.13.
        assertEquals(6, items("zzstsgl").size());
        assertEquals("0.13", value(view, "taxrate"));
    }
}
