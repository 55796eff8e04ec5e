/*
 * Builds the merge-field maps for invoice and red-confirmation mail templates, fills their
 * ${field} placeholders, and tests a login to an SMTP server. Each of the three map builders
 * starts from a fixed, ordered list of localized labels made by labels, then appends the header
 * fields listed in sim_config through addExtraFields. replacePlaceholder, getShowTemplate and
 * buildRedMailContent all go through fill with a lookup function. In preview the SAMPLE values win
 * and field labels are the fallback; for a real bill each value comes from the bill's own
 * property. testMailServer stands apart and reports failure as a message instead of throwing.
 */
package kd.imc.bdm.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * @Description 邮件设置帮助类：合并字段、邮件占位符${字段}、红字确认单邮件正文、邮箱服务器测试
 */
public class MailSettingHelper {

    /**
     * Resource project passed to every ResManager lookup in this class.
     */
    private static final String PROJECT = "imc-bdm-common";

    /**
     * Matches ${name}, where name is one or more letters, digits or underscores, and group 1
     * captures the name, so text such as ${buyer-name} is not matched and stays as written.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)}");

    /**
     * 预览用的示例数据，与发票邮件预览一致
     */
    private static final Map<String, String> SAMPLE = new HashMap<>();

    static {
        // Flat key/value pairs: each even index is a key and the next index is its value, so the
        // array must keep an even length or the loop reads past its end.
        String[] sample = {"invoicecode", "482123530786", "invoiceno", "94117473", "issuetime", "2023-08-01",
            "totalamount", "100.00", "invoiceamount", "94.34", "totaltax", "5.66", "buyername", "示例购方有限公司",
            "salername", "示例销方有限公司", "number", "44010023081100000001", "uploaddate", "2023-08-11",
            "originalinvoicecode", "482123530786", "originalinvoiceno", "94117473",
            "originalissuetime", "2023-08-01"};
        for (int i = 0; i < sample.length; i += 2) {
            SAMPLE.put(sample[i], sample[i + 1]);
        }
    }

    /**
     * 发票邮件的合并字段：字段标识->名称
     */
    public static Map<String, String> getSelectMap() {
        // Keys and labels pair by position: these 23 keys take resource ids MailSettingHelper_0 to
        // _22, the red-confirmation item map uses 24 to 37 and the red-confirmation map 40 to 51,
        // so the ranges do not overlap.
        Map<String, String> map = labels("invoicetype,invoicecode,invoiceno,issuetime,buyername,buyertaxno,buyeraddr,"
            + "buyerbank,buyerphone,buyeremail,salername,salertaxno,saleraddr,salerbank,issuetype,inventorymark,"
            + "invoiceamount,totaltax,totalamount,billno,fileurl,pdffileurl,xmlfileurl", 0, "发票类型", "发票代码",
            "发票号码", "开票日期", "购方名称", "购方纳税人识别号", "购方地址电话", "购方开户行及账号", "购方手机", "购方邮箱", "销方名称",
            "销方纳税人识别号", "销方地址电话", "销方开户行及账号", "开票类型", "清单标识", "合计金额", "合计税额", "价税合计", "单据编号",
            "ofd文件下载地址", "pdf文件下载地址", "xml文件下载地址");
        addExtraFields(map, "sim_mail_field_config", EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        return map;
    }

    /**
     * 红字确认单邮件的合并字段：字段标识->名称
     */
    public static Map<String, String> getRedConfirmMap() {
        // Twelve keys paired in order with twelve labels, resource ids 40 to 51.
        Map<String, String> map = labels("enteridentity,uploaddate,buyername,number,originalinvoicecode,"
            + "originalinvoiceno,totalamount,invoiceamount,totaltax,redreason,originalissuetime,salername", 40, "录入方身份",
            "申请日期", "购买方名称", "红字确认单编号", "原蓝票代码", "原蓝票号码", "含税金额", "不含税金额", "税额", "红冲原因", "原蓝票开票日期",
            "销售方名称");
        addExtraFields(map, "sim_mail_redconfirmfield_config", EntityMetadataCache.getDataEntityType("sim_red_confirm_bill"));
        return map;
    }

    /**
     * 红字确认单明细的合并字段：字段标识->名称
     */
    public static Map<String, String> getRedConfirmItemMap() {
        // Fourteen keys paired in order with fourteen labels, resource ids 24 to 37.
        Map<String, String> map = labels("goodsname,specification,unit,num,taxrate,unitprice,taxunitprice,amount,"
            + "taxamount,tax,goodscode,zzstsgl,goodsid,originseq", 24, "商品名称", "规格型号", "单位", "数量", "税率", "单价", "含税单价",
            "不含税金额", "含税金额", "税额", "税收分类编码", "优惠政策内容", "商品编码", "原蓝票序号");
        // Extra fields are looked up on the items entry entity of the red-confirmation bill, so
        // they must be item-row fields rather than header fields.
        addExtraFields(map, "sim_mail_reditemfield_config",
            EntityMetadataCache.getDataEntityType("sim_red_confirm_bill").getAllEntities().get("items"));
        return map;
    }

    /**
     * Key i from the comma-split list gets texts[i] and resource id firstResId + i, so texts needs
     * at least as many entries as keys; the LinkedHashMap keeps the declared order for display.
     */
    private static Map<String, String> labels(String keys, int firstResId, String... texts) {
        Map<String, String> map = new LinkedHashMap<>();
        String[] array = keys.split(",");
        for (int i = 0; i < array.length; i++) {
            map.put(array[i], ResManager.loadKDString(texts[i], "MailSettingHelper_" + (firstResId + i), PROJECT));
        }
        return map;
    }

    /**
     * 追加sim_config中配置的自定义邮件字段(有名称的表头字段)
     */
    private static void addExtraFields(Map<String, String> map, String configKey, EntityType type) {
        // The config value is a comma list of property names; a blank value or a missing entity
        // type adds nothing.
        String extra = ImcConfigUtil.getValue("sim_config", configKey);
        if (StringUtils.isBlank(extra) || type == null) {
            return;
        }
        List<String> fields = Arrays.asList(extra.split(","));
        for (IDataEntityProperty property : type.getProperties()) {
            // Only listed properties that have a display name and are not entry (sub-table)
            // properties are added; a name equal to a built-in key replaces its label but keeps
            // its original position in the LinkedHashMap.
            if (fields.contains(property.getName()) && property.getDisplayName() != null
                && !(property instanceof EntryProp)) {
                map.put(property.getName(), property.getDisplayName().getLocaleValue());
            }
        }
    }

    /**
     * 预览邮件标题：占位符换成示例数据，没有示例数据的换成字段名称
     */
    public static String replacePlaceholder(String title) {
        Map<String, String> names = getSelectMap();
        // Example: "${invoiceno}/${buyertaxno}/${foo}" becomes "94117473/" plus the buyertaxno
        // label plus "/${foo}", because buyertaxno has no sample value and foo is in neither map,
        // so its lookup is null and fill keeps it.
        return fill(title, key -> SAMPLE.containsKey(key) ? SAMPLE.get(key) : names.get(key));
    }

    /**
     * 预览自定义样式的邮件正文
     */
    public static String getShowTemplate(String body) {
        // Custom-style body previews use the same sample-then-label lookup as the title.
        return replacePlaceholder(body);
    }

    /**
     * 红字确认单邮件正文
     *
     * @param redConfirmBill 红字确认单，预览时为null
     * @param mailSetting 红字确认单邮件设置(bdm_mail_redconfirm)，为null时用预置模板RYZYXSZ01_s
     * @param preview 是否预览，预览时用示例数据
     */
    public static String buildRedMailContent(DynamicObject redConfirmBill, DynamicObject mailSetting, boolean preview) {
        DynamicObject setting = mailSetting;
        if (setting == null) {
            // Only mailbody_tag is selected, which is the one field read below.
            setting = BusinessDataServiceHelper.loadSingle("bdm_mail_redconfirm", "mailbody_tag",
                new QFilter("number", "=", "RYZYXSZ01_s").toArray());
        }
        // With neither a passed setting nor the preset record, the body is empty and the result is
        // "".
        String body = setting == null ? "" : setting.getString("mailbody_tag");
        if (preview) {
            Map<String, String> names = getRedConfirmMap();
            // Preview falls back to the red-confirmation labels, not the invoice labels used by
            // replacePlaceholder.
            return fill(body, key -> SAMPLE.containsKey(key) ? SAMPLE.get(key) : names.get(key));
        }
        // Outside preview the bill must be non-null; a placeholder whose name is not a property of
        // the bill is replaced with "" instead of being kept as in preview.
        return fill(body, key -> redConfirmBill.getDataEntityType().getProperty(key) == null ? ""
            : String.valueOf(redConfirmBill.get(key)));
    }

    /**
     * 替换文本中的${字段}，取不到值的占位符保持原样
     */
    private static String fill(String text, Function<String, String> values) {
        // A null template yields an empty string rather than an exception.
        if (text == null) {
            return "";
        }
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // A null lookup result puts the whole matched text back, so an unknown ${field}
            // survives unchanged.
            String value = values.apply(matcher.group(1));
            // quoteReplacement makes any $ or \ inside a value literal; without it
            // appendReplacement would read them as group references or escapes.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        // Copies the text after the last placeholder; without it the tail of the template would be
        // lost.
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * 用页面上的用户账号、密码连接邮箱服务器(serveraddress，可带端口：主机:端口，默认25)并登录
     *
     * @return 失败原因，成功时为null
     */
    public static String testMailServer(DynamicObject mailSetting) {
        // The address may carry a port after its last colon; for example "host:465" connects to
        // host on port 465, and "host" with no colon uses 25.
        String address = mailSetting.getString("serveraddress").trim();
        int colon = address.lastIndexOf(':');
        Properties props = new Properties();
        // Authentication is required so the connect below actually checks the username and
        // password.
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.from", mailSetting.getString("sendemail"));
        // Connect and read timeouts of 10 seconds stop an unreachable server from blocking the
        // caller.
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");
        // try-with-resources closes the transport right after a successful login, so the test
        // leaves no open connection.
        try (Transport transport = Session.getInstance(props).getTransport("smtp")) {
            // The port is parsed inside the try so a non-numeric port ends up in the
            // NumberFormatException branch; a colon at index 0 is not treated as a port separator.
            int port = colon > 0 ? Integer.parseInt(address.substring(colon + 1)) : 25;
            transport.connect(colon > 0 ? address.substring(0, colon) : address, port,
                mailSetting.getString("username"), mailSetting.getString("password"));
            return null;
        } catch (MessagingException | NumberFormatException e) {
            // Login or port errors are returned as a localized message containing the exception
            // text, never thrown.
            return String.format(ResManager.loadKDString("邮箱服务器连接失败：%s", "MailSettingHelper_60", PROJECT),
                e.getMessage().trim());
        }
    }
}
