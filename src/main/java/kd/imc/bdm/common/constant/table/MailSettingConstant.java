/*
 * Holds the stored values of the mail template option field. Compare a stored value against
 * getValue, which gives "1" for the custom style.
 */
package kd.imc.bdm.common.constant.table;

/**
 * @Description 邮箱设置(bdm_mail)常量
 */
public class MailSettingConstant {

    /**
     * 邮件模板选项(mailtempoption)
     */
    public enum MailTempOption {

        /** 自定义样式 */
        CUSTOM_STYLE("1");

        private final String value;

        MailTempOption(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
