/*
 * Covers bdm_issue_rule and its list: enabling and disabling selected rules, the defaults and
 * enterprise picker limits of a new rule, and the save validations. Each test seeds its own data
 * and opens fresh views. save fills a rule with a single entry row, saves it and returns the
 * notifications that this produced.
 */
package kd.imc.bdm.formplugin.issuesetting.matchgoods;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.imc.bdm.FormTest;

public class IssueRuleTest extends FormTest {

    /** only the rules that change are saved; a selection with none to change gets a tip */
    @Test
    public void enableAndDisable() {
        data("{'bdm_issue_rule':[{'id':1,'enable':'0'},{'id':2,'enable':'1'}]}");
        FormView list = open("bdm_issue_rule_list");
        // The first click has no selection and gives only a tip; then disabled rule 1 is enabled,
        // a second enable finds everything already enabled, and the two disables mirror this on
        // rule 2, with notifications accumulating in click order.
        list.itemClick("toolbarap", "enable");
        list.select(1L, 2L);
        list.itemClick("toolbarap", "enable");
        assertEquals("1", Store.get().find("bdm_issue_rule", 1L).getString("enable"));
        list.itemClick("toolbarap", "enable");
        list.itemClick("toolbarap", "disable");
        assertEquals("0", Store.get().find("bdm_issue_rule", 2L).getString("enable"));
        list.itemClick("toolbarap", "disable");
        assertEquals(Arrays.asList("tip: 请选择要执行的数据", "success: 启用成功", "tip: 所选数据都已启用", "success: 禁用成功",
            "tip: 所选数据都已禁用"), list.getNotifications());
    }

    /** a new rule takes the request org; the enterprise picker offers the permitted ones unless admin */
    @Test
    public void defaultsAndLimitsEnterprise() {
        String eps = "'bos_org':[{'id':100}],'bdm_org':[{'id':100,'epinfo':31}],'bdm_enterprise_baseinfo':[{'id':31},{'id':32}]";
        // User 1 holds the permission item on org 100, and org 100 is bound to enterprise 31, so
        // the non-admin picker offers only 31.
        data("{" + eps + ",'perm_userperm':[{'user':1,'form':'bdm_org','permitem':'47150e89000000ac','org':100}]}");
        FormView view = open("bdm_issue_rule");
        assertEquals(100L, ((DynamicObject)value(view, "createorg")).getPkValue());
        assertEquals(Arrays.asList(31L), pks(view.f7("epinfo", -1)));
        // Reseeding with user 1 as admin lifts the limit, so both enterprises are offered.
        data("{" + eps + ",'bos_user':[{'id':1,'isadmin':true}]}");
        assertEquals(Arrays.asList(31L, 32L), pks(open("bdm_issue_rule").f7("epinfo", -1)));
    }

    private static List<Object> pks(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Each call opens a new form, so an earlier failed save leaves nothing behind; entry row 0 is
     * the only policy row.
     */
    private static List<String> save(Object ep, String property, String type, String contents, String rate) {
        FormView view = open("bdm_issue_rule");
        view.setValue("epinfo", ep, -1);
        view.setValue("companyproperty", property, -1);
        view.getModel().createNewEntryRow("items");
        view.setValue("policytype", type, 0);
        view.setValue("policycontants", contents, 0);
        view.setValue("taxrate", rate, 0);
        view.operate("save");
        return view.getNotifications();
    }

    /** the rule checks, each with its message, and one rule per enterprise */
    @Test
    public void validatesOnSave() {
        data("{'bdm_enterprise_baseinfo':[{'id':31},{'id':32}],'bdm_issue_rule':[{'id':9,'epinfo':32}]}");
        // All fields empty: the three required-field messages are joined by newlines in a single
        // error.
        assertEquals(Arrays.asList("error: 企业名称必填\n企业性质必填\n优惠政策类型未选择"), save(null, "", "", "", ""));
        // Policy type 0 needs both content and rate, and the rate is missing.
        assertEquals(Arrays.asList("error: 优惠政策类型为增值税特殊特殊管理优惠时，优惠政策内容和可用税率必填"), save(31L, "1", "0", "按3%简易征收", ""));
        // Company property 2 is refused the simple-levy content even though a rate is given.
        assertEquals(Arrays.asList("error: 小规模纳税人不支持享受简易征收、即征即退、先征后退的优惠政策"),
            save(31L, "2", "0", "按3%简易征收", "0.03"));
        // Exempt content with rate 0.13 fails the zero-rate rule.
        assertEquals(Arrays.asList("error: 优惠政策内容为免税或不征税时，税率必须为0%"), save(31L, "1", "0", "免税", "0.13"));
        // Enterprise 32 already has rule 9, so an otherwise valid rule is a duplicate.
        assertEquals(Arrays.asList("error: 该企业已存在相关配置，请勿重复配置"), save(32L, "1", "0", "免税", "0"));
        assertEquals(Arrays.asList("success: 保存成功"), save(31L, "1", "0", "免税", "0"));
    }
}
