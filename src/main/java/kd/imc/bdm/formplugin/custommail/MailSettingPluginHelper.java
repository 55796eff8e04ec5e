/*
 * Static helpers shared by the mail settings form plugins: a connection test for the settings on
 * the form, a zero-padded sequence number from a distributed cache, loading a stored mail body
 * into the rich text editor, and building an underscore-joined label for a comma-separated field
 * list. testing reads the form model and stops at the first missing or invalid value with a tip;
 * only when every check passes does it call MailSettingHelper.testMailServer. The two constants
 * name the mail show dialog and its callback action for callers in this package.
 */
package kd.imc.bdm.formplugin.custommail;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.MailSettingHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 编辑页面界面实现类 帮助类<br/>
 * 主要实现方法：<br/>
 * 1.测试邮件服务器配置<br/>
 * 2.获取唯一ID<br/>
 */
public class MailSettingPluginHelper {

    /**
     * 发送checkbox首页弹框名称
     */
    static final String MAIL_SHOW_MODAL = "bdm_mail_show";

    /**
     * 邮件发送首页，回调页面函数
     */
    static final String MAIL_SHOW_CALLBACK = "mailShowCallBack";

    /**
     * 邮件服务器测试
     * @param formPlugin 页面
     */
    static void testing(AbstractFormPlugin formPlugin) {
        IDataModel model = formPlugin.getView().getModel();
        // 判断是否开启了现代认证
        boolean modernAuth = (Boolean)model.getValue("modernauth");
        if (modernAuth) {
            if (StringUtils.isNotEmpty(ImcConfigUtil.getValue(CacheKeyEnum.MAIL_AUTH_TENANT))) {
                formPlugin.getView().showSuccessNotification(
                    ResManager.loadKDString("邮箱服务器连接成功", "MailSettingPlugin_8", "imc-bdm-formplugin", new Object[] {}),
                    2000);
            } else {
                // 没有获取到认证参数
                formPlugin.getView().showTipNotification(
                    ResManager.loadKDString("未配置现代认证参数信息(不是现代认证邮箱请勿开启)", "MailSettingPlugin_20",
                        "imc-bdm-formplugin", new Object[] {}), 2000);
            }
            return;
        }
        // 用户账号
        String userName = model.getValue("username") + "";
        if (StringUtils.isBlank(userName)) {
            formPlugin.getView().showTipNotification(
                    ResManager.loadKDString("请按要求填写\"用户账号\"。", "MailSettingPlugin_3",
                            "imc-bdm-formplugin", new Object[] {}),
                    2000);
            return;
        }

        // 密码
        String password =  model.getValue("password") + "";
        if (StringUtils.isBlank(password)) {
            formPlugin.getView().showTipNotification(
                    ResManager.loadKDString("请按要求填写\"密码\"。", "MailSettingPlugin_4",
                            "imc-bdm-formplugin", new Object[] {}),
                    2000);
            return;
        }

        // 服务器地址
        String serverAddress = model.getValue("serveraddress") + "";
        if (StringUtils.isBlank(serverAddress)) {
            formPlugin.getView().showTipNotification(
                    ResManager.loadKDString("请按要求填写\"服务器地址\"。", "MailSettingPlugin_5",
                            "imc-bdm-formplugin", new Object[] {}),
                    2000);
            return;
        }

        // 发件邮箱
        String sendMail = (String) model.getValue("sendemail");
        if (StringUtils.isBlank(sendMail)) {
            formPlugin.getView().showTipNotification( ResManager.loadKDString("请按要求填写\"发件邮箱\"。",
                    "MailSettingPluginHelper_0", "imc-bdm-formplugin", new Object[] {}), 2000);
            return;
        }

        // 服务器地址处理，不能包含中文
        try {
            // Any non-ASCII character takes more than one UTF-8 byte, so the byte count exceeds
            // the character count, e.g. "smtp.例.com" is 10 characters but 12 bytes and is
            // rejected.
            long length = serverAddress.getBytes(StandardCharsets.UTF_8).length;
            if (length != serverAddress.length()) {
                formPlugin.getView()
                    .showTipNotification(ResManager.loadKDString("服务器地址不能包含文字。", "MailSettingPlugin_6",
                        "imc-bdm-formplugin", new Object[] {}), 2000);
                return;
            }
        } catch (Exception e) {
            formPlugin.getView()
                .showTipNotification(ResManager.loadKDString("服务器地址不能包含文字。", "MailSettingPlugin_6",
                    "imc-bdm-formplugin", new Object[] {}), 2000);
            return;
        }
        // The loading mask is hidden on both the error and success paths after testMailServer,
        // whose non-blank return is shown as the error message.
        formPlugin.getView().showLoading(new LocaleString(
            ResManager.loadKDString("正在连接邮箱服务器", "MailSettingPlugin_7", "imc-bdm-formplugin", new Object[] {})));
        String errMsg = MailSettingHelper.testMailServer(formPlugin.getView().getModel().getDataEntity());
        if (StringUtils.isNotBlank(errMsg)) {
            formPlugin.getView().hideLoading();
            formPlugin.getView().showErrorNotification(errMsg);
            return;
        }
        formPlugin.getView().hideLoading();
        formPlugin.getView().showSuccessNotification(
            ResManager.loadKDString("邮箱服务器连接成功", "MailSettingPlugin_8", "imc-bdm-formplugin", new Object[] {}), 2000);
    }

    /**
     * 获取唯一ID
     * @return ID
     */
    static String getID() {
        // 调用缓存获取当前生成序列，6位数字即可
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        // inc advances the customMailID counter in the shared customRegion cache and returns its
        // new value.
        long id = cache.inc("customMailID");
        String number = id +"";
        // Values of up to six digits are zero-padded to six, e.g. 42 becomes "000042"; longer
        // values such as 1234567 are returned as they are.
        if (number.length() <= 6) {
            number = String.format("%06d", id);
        }
        return number;
    }

    /**
     * 编辑自动生成内容
     *
     * @param formId id
     * @param number number
     */
    static void editorAutoFill(AbstractFormPlugin plugin, String formId, String number) {
        // Only the mailbody_tag field is loaded for the formId record whose number matches; if no
        // record exists the editor keeps its current text.
        QFilter filter = new QFilter("number", "=", number);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(formId,
                "mailbody_tag", new QFilter[] {filter});
        if (dynamicObject != null) {
            RichTextEditor editor = plugin.getView().getControl("mailbodyedit");
            editor.setText(dynamicObject.getString("mailbody_tag"));
        }
    }

    /**
     * 获取 多个字段的提示 例如 invoicecode,invoiceno --> 发票代码_发票号码
     *
     * @param fields 字段数组，用,隔开，例如invoicecode,invoiceno
     * @param map 基础映射数据
     * @return multiFields
     */
    static String getMultiFieldsTip(String fields, Map<String, String> map) {
        // Each comma-separated key is replaced by its map value and joined with '_'; a key absent
        // from the map appends "null", e.g. "invoicecode,x" gives the invoicecode label followed
        // by "_null".
        String[] array = fields.split(",");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i == 0) {
                builder.append(map.get(array[i]));
            } else {
                builder.append('_').append( map.get(array[i]));
            }
        }
        return builder.toString();
    }
}
