/*
 * Fills an HTML control with a preview of a notification mail, chosen by the pagetype custom
 * parameter the form is opened with. afterCreateNewData reads that parameter, htmlString maps it
 * to content, and the result is set on the control keyed htmlap. The invoice page is built here as
 * a complete styled page from localized labels and literal table values. The redconfirm page comes
 * from MailSettingHelper.buildRedMailContent, and any other value yields an empty string. Nothing
 * is cached: each new-data event rebuilds the string.
 */
package kd.imc.bdm.formplugin.custommail;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.MailSettingHelper;

/**
 * when pagetype is invoice, show invoice mail template
 * when pagetype is redconfirm, show red_invoice_confirm mail template
 *
 */
public class MailTemplateShowPlugin extends AbstractFormPlugin {
    /**
     * Value of pagetype that selects the invoice preview in htmlString.
     */
    public static final String INVOICE_MAIL_PAGE = "invoice";
    /**
     * Value of pagetype that selects the red confirm preview built by the helper.
     */
    public static final String RED_CONFIRM_MAIL_PAGE = "redconfirm";
    /**
     * Key in the form's custom params under which the opener passes the page type.
     */
    public static final String PAGE_TYPE = "pagetype";

    /**
     * Declared page type value; htmlString has no case for it, so passing it reaches the default
     * branch and gives an empty preview.
     */
    public static final String RED_CONFIRM_ITEM_MAIL_PAGE = "redconfirmitem";

    /**
     * The form must be opened with a pagetype custom param, because its toString() result is what
     * picks the template.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        // The value is read as Object, so any type the opener stored works as long as its string
        // form equals one of the constants.
        Object pageType = params.get(PAGE_TYPE);
        // htmlap must be an Html control on this form, since the result of getControl is used
        // directly as one.
        Html mailTitleHtml = this.getView().getControl("htmlap");
        // setConent receives the whole page; for an unmatched page type it receives the empty
        // string.
        mailTitleHtml.setConent(htmlString(pageType.toString()));
    }


    /**
     * Builds the preview html for the given page type; unknown types give an empty string.
     */
    private String htmlString(String pageType) {
        String returnString = "";
        // A switch on a String compares with equals, so matching is case sensitive: "Invoice" or
        // "invoice " falls through to default.
        switch (pageType) {
            case INVOICE_MAIL_PAGE:
                returnString = invoiceMail();
                break;
            case RED_CONFIRM_MAIL_PAGE:
                // The red confirm content is produced by the shared helper, called with null, null
                // and true rather than with any record data from this form.
                returnString = MailSettingHelper.buildRedMailContent(null, null, true);
                break;
            // Unmatched types keep the initial empty string, so the control gets no content
            // instead of an error being raised.
            default:
        }
        return returnString;
    }

    /**
     * Takes no input, so every call returns the same page except for the language of the loaded
     * labels.
     */
    private String invoiceMail() {
        // Header text shown beside the logo; each tipMsg is loaded with ResManager.loadKDString by
        // key MailTemplateShowPlugin_N in the imc-bdm-formplugin project, with the escaped literal
        // as the default, so keys must stay unique and in step with the resource files.
        String tipMsg1 =  ResManager.loadKDString("\u7528\u79d1\u6280\u52a9\u529b\u7eff\u8272\u8d22\u7a0e\u65b0\u65f6\u4ee3", "MailTemplateShowPlugin_1", "imc-bdm-formplugin", new Object[0]);
        // Greeting, rendered as the bold nav paragraph at the top of the content area.
        String tipMsg2 = ResManager.loadKDString("\u5c0a\u656c\u7684\u7528\u6237, \u60a8\u597d", "MailTemplateShowPlugin_2", "imc-bdm-formplugin", new Object[0]);
        // Lead-in sentence placed in the tips paragraph just above the invoice table.
        String tipMsg3 = ResManager.loadKDString("\u60a8\u5f00\u5177\u7684\u53d1\u7968\u7248\u5f0f\u6587\u4ef6\u5df2\u7ecf\u751f\u6210\uff0c\u53d1\u7968\u4fe1\u606f\u5982\u4e0b\u6240\u793a:", "MailTemplateShowPlugin_3", "imc-bdm-formplugin", new Object[0]);
        // Label of the first table row; its value cell is tipMsg5, so that row is the only one
        // whose value is a loaded string.
        String tipMsg4 = ResManager.loadKDString("\u53d1\u7968\u62ac\u5934\uff1a", "MailTemplateShowPlugin_4", "imc-bdm-formplugin", new Object[0]);
        // Value cell of the first row, shown in the darker text colour beside tipMsg4.
        String tipMsg5 =  ResManager.loadKDString("\u6837\u672c\u5355\u4f4d", "MailTemplateShowPlugin_5", "imc-bdm-formplugin", new Object[0]);
        // Label of the second row; its value cell is a literal written into the html below.
        String tipMsg6 = ResManager.loadKDString("\u53d1\u7968\u4ee3\u7801\uff1a", "MailTemplateShowPlugin_6", "imc-bdm-formplugin", new Object[0]);
        // Label of the third row, also followed by a literal value cell.
        String tipMsg7 = ResManager.loadKDString("\u53d1\u7968\u53f7\u7801\uff1a", "MailTemplateShowPlugin_7", "imc-bdm-formplugin", new Object[0]);
        // Label of the fourth row, followed by a literal value cell.
        String tipMsg8 = ResManager.loadKDString("\u5f00\u7968\u65f6\u95f4\uff1a", "MailTemplateShowPlugin_8", "imc-bdm-formplugin", new Object[0]);
        // Label of the fifth and last row; the table ends after it.
        String tipMsg9 = ResManager.loadKDString("\u5f00\u7968\u91d1\u989d\uff1a", "MailTemplateShowPlugin_9", "imc-bdm-formplugin", new Object[0]);
        // Heading of the link section, rendered as second_title with its own top margin.
        String tipMsg10 = ResManager.loadKDString("\u8bf7\u70b9\u51fb\u4e0b\u9762\u7684\u5730\u5740\u4e0b\u8f7d\u9700\u8981\u7684\u683c\u5f0f\uff0c\u4ee5\u4fbf\u4f5c\u4e3a\u60a8\u7ef4\u6743\u51ed\u8bc1\u548c\u62a5\u9500\u51ed\u8bc1", "MailTemplateShowPlugin_10", "imc-bdm-formplugin", new Object[0]);
        // Sub-tip under that heading, using the tips class.
        String tipMsg11 = ResManager.loadKDString("\u5982\u70b9\u51fb\u65e0\u6548\uff0c\u8bf7\u590d\u5236\u94fe\u63a5\u5730\u5740\u5230\u6d4f\u89c8\u5668\u4e2d\u6253\u5f00", "MailTemplateShowPlugin_11", "imc-bdm-formplugin", new Object[0]);
        // Title of the first of four link blocks; tipMsg12 to tipMsg15 title the blocks in that
        // order.
        String tipMsg12 = ResManager.loadKDString("\u53d1\u7968\u56fe\u7247\u4e0b\u8f7d\uff1a", "MailTemplateShowPlugin_12", "imc-bdm-formplugin", new Object[0]);
        // Title of the second link block.
        String tipMsg13 = ResManager.loadKDString("PDF\u7248\u5f0f\u4e0b\u8f7d\uff1a", "MailTemplateShowPlugin_13", "imc-bdm-formplugin", new Object[0]);
        // Title of the third link block.
        String tipMsg14 = ResManager.loadKDString("OFD\u7248\u5f0f\u4e0b\u8f7d\uff1a", "MailTemplateShowPlugin_14", "imc-bdm-formplugin", new Object[0]);
        // Title of the fourth and last link block, after which the link section closes.
        String tipMsg15 = ResManager.loadKDString("XML\u7248\u5f0f\u4e0b\u8f7d\uff1a", "MailTemplateShowPlugin_15", "imc-bdm-formplugin", new Object[0]);
        // Title of the notice box that follows the link section.
        String tipMsg16 = ResManager.loadKDString("\u6e29\u99a8\u63d0\u793a", "MailTemplateShowPlugin_16", "imc-bdm-formplugin", new Object[0]);
        // Body text of the notice box, shown just before its single external link.
        String tipMsg17 = ResManager.loadKDString("OFD\u7248\u5f0f\u6587\u4ef6\u7535\u5b50\u53d1\u7968\uff0c\u9700\u589e\u503c\u7a0e\u7535\u5b50\u53d1\u7968OFD\u9605\u8bfb\u5668\u624d\u80fd\u6253\u5f00\uff0c\u70b9\u51fb\u4e0b\u65b9\u94fe\u63a5\u4e0b\u8f7d\u9605\u8bfb\u5668\uff1a", "MailTemplateShowPlugin_17", "imc-bdm-formplugin", new Object[0]);
        // Assembled by plain concatenation with an inline style block; the labels are inserted
        // without escaping, so any translated text containing HTML markup would be rendered as
        // markup. The table repeats the .box rules in its own style attribute, and the footer is a
        // separate table after the content div.
        String html = "" +
                "<html lang=\"en\">\n" +
                "    <head>\n" +
                "        <meta charset=\"UTF-8\" />\n" +
                "        <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\"/>\n" +
                "        <meta name=\"viewport\" content=\"maximum-scale=1.0,minimum-scale=1.0,user-scalable=0,width=device-width,initial-scale=1.0\"/>\n" +
                "        <style type=\"text/css\">\n" +
                "            *{margin: 0;padding: 0;}\n" +
                "            body { width: 100%;background: #f8f8f8;padding: 0;margin: 0; }\n" +
                "            p { margin: 0; padding: 0; }\n" +
                "            .container {width: 90%; min-width: 1200px;margin: 0 auto;background: #fff;}\n" +
                "            .header {background: #5582f3;font-size: 14px;color: #d9d9d9;padding: 13px 150px;box-sizing: border-box;}\n" +
                "            .header img {height: 24px;width: auto;vertical-align: middle;}\n" +
                "            .content {width: 100%;margin: 0 auto; padding: 0 150px;box-sizing: border-box;}\n" +
                "            .content .linkCont {width: 100%;position: relative;}\n" +
                "            .content .linkCont .link_txt {width: 600px;}\n" +
                "            .content .linkCont .imgIcon {width: 120px;height: auto;font-size: 12px;color: #999;position: absolute;right: 10px;top: 10px;}\n" +
                "            .content .linkCont .imgIcon img {width: 120px;height: 120px;}\n" +
                "            .nav {font-size: 16px;font-weight: 600;color: #212121;margin-top: 40px;margin-bottom: 12px;}\n" +
                "            .tips {font-size: 14px;font-weight: 400;color: #212121;margin-bottom: 4px;}\n" +
                "            .title {font-size: 18px;font-weight: 600;color: #212121;}\n" +
                "" +
                "            .box {\n" +
                "            background: #f2f6ff;\n" +
                "            padding: 16px 24px;\n" +
                "            margin-top: 8px;\n" +
                "            margin-bottom: 40px;\n" +
                "            border-radius: 8px;\n" +
                "            -webkit-border-radius: 8px;\n" +
                "            position: relative;\n" +
                "            }\n" +
                "            .box .box_title {font-size: 14px;font-weight: bold;margin-bottom: 10px;}\n" +
                "            .box .box-cont {color: #666;margin-bottom: 10px;font-size: 16px;}\n" +
                "            .box .box_tips {font-size: 16px;line-height: 26px;color: #666;}\n" +
                "" +
                "" +
                "            .link {margin-top: 16px;}\n" +
                "            .link .link_title {font-size: 14px;font-weight: bold;}\n" +
                "            .link .link_name {cursor: pointer;color: #3598ff;font-size: 16px;}\n" +
                "            .link .link_name:hover {color: #86d9f0;}\n" +
                "" +
                "" +
                "            .box .box-txt {margin-left: 5px;color: #212121;}\n" +
                "" +
                "            .second_title {color: #212121;font-weight: bold;}\n" +
                "        </style>\n" +
                "    </head>\n" +
                "    <body>\n" +
                "        <div class='container'>\n" +
                "            <div class='header'>\n" +
                "                <img src=\"https://img.vendor.example/static/gallery/img/digital/pic_logo.png\" alt=\"slogan\" />\n" +
                "                <span style=\"display: inline-block;margin: 0 10px; width:1px;height: 12px;background-color: #d9d9d9;\"></span>\n" +
                "                <span>" + tipMsg1 + "</span>\n" +
                "            </div>\n" +
                "            <div class='content'>\n" +
                "                <p class='nav'>"+tipMsg2+"</p>\n" +
                "                <p class='tips'>"+tipMsg3+"</p>\n" +
                "                <table class=\"box\" style=\"width:100%;background: #f2f6ff;padding: 16px 24px;margin-top: 8px;margin-bottom: 40px;border-radius: 8px;-webkit-border-radius: 8px;position: relative;\">\n" +
                "                    <tr class=\"box-cont\">\n" +
                "                        <td style=\"width:80px\">"+tipMsg4+"</td>\n" +
                "                        <td style=\"color:#212121\">"+tipMsg5+"</td>\n" +
                "                    </tr>\n" +
                "                    <tr class=\"box-cont\">\n" +
                "                        <td style=\"width:80px\">"+tipMsg6+"</td>\n" +
                "                        <td style=\"color:#212121\">482123530786</td>\n" +
                "                    </tr>\n" +
                "\n" +
                "                <tr class=\"box-cont\">\n" +
                "                    <td style=\"width:80px\">"+tipMsg7+"</td>\n" +
                "                    <td style=\"color:#212121\">94117473</td>\n" +
                "                </tr>\n" +
                "                <tr class=\"box-cont\">\n" +
                "                    <td style=\"width:80px\">"+tipMsg8+"</td>\n" +
                "                    <td style=\"color:#212121\">2023-08-01</td>\n" +
                "                </tr>\n" +
                "                <tr class=\"box-cont\">\n" +
                "                    <td style=\"width:80px\">"+tipMsg9+"</td>\n" +
                "                    <td style=\"color:#212121\">100</td>\n" +
                "                </tr>\n" +
                "            </table>\n" +
                "            <div class=\"linkCont\">\n" +
                "                <div class=\"link_txt\">\n" +
                "                    <p class=\"second_title\" style=\"margin-top:40px;margin-bottom: 8px;\">"+tipMsg10+"</p>\n" +
                "                    <span class=\"tips\">"+tipMsg11+"</span>\n" +
                "                    <div class=\"link\">\n" +
                "                        <p class=\"link_title\" class='box-product-item'>"+tipMsg12+"</p>\n" +
                "                        <a class=\"link_name\" href='https://api-sit.vendor.example/doc/free/fileInfo/preview/f1143585747397601' target=\"_blank\">https://api-sit.vendor.example/doc/free/fileInfo/preview/f1143585747397607</a>\n" +
                "                    </div>\n" +
                "                <div class=\"link\">\n" +
                "                    <p class=\"link_title\" class='box-product-item'>"+tipMsg13+"</p>\n" +
                "                    <a class=\"link_name\" href='https://api-sit.vendor.example/doc/free/fileInfo/preview/f1143585747397602' target=\"_blank\">https://api-sit.vendor.example/doc/free/fileInfo/preview/f1143585747397607</a>\n" +
                "                </div>\n" +
                "            <div class=\"link\">\n" +
                "                <p class=\"link_title\" class='box-product-item'>"+tipMsg14+"</p>\n" +
                "                <a class=\"link_name\" href='https://api-sit.vendor.example/doc/free/fileInfo/preview/f1143585747397603' target=\"_blank\">https://api-sit.vendor.example/doc/free/fileInfo/preview/f1143585747397607</a>\n" +
                "            </div>\n" +
                "        <div class=\"link\">\n" +
                "            <p class=\"link_title\" class='box-product-item'>"+tipMsg15+"</p>\n" +
                "            <a class=\"link_name\" href='https://api-sit.vendor.example/doc/free/fileInfo/preview/f1143585747397604' target=\"_blank\">https://api-sit.vendor.example/doc/free/fileInfo/preview/f1143585747397607</a>\n" +
                "        </div>\n" +
                "</div>\n" +
                "</div>\n" +
                "<div class='box' style=\"margin-top:24px\">\n" +
                "<p class=\"box_title\">"+tipMsg16+"</p>\n" +
                "<p class=\"box_tips\">"+tipMsg17+"</p>\n" +
                "<a class=\"box_tips\" href=\"https://guangdong.chinatax.gov.cn/gdsw/mmsw_xzfw/2022-11/23/content_bceb9b78d80e46a89d0b41a9abdf469e.shtml\" target=\"_blank\">https://guangdong.chinatax.gov.cn/gdsw/mmsw_xzfw/2022-11/23/content_bceb9b78d80e46a89d0b41a9abdf469e.shtml</a>\n" +
                "</div>\n" +
                "</div>\n" +
                "<table\n" +
                "class=\"footer\"\n" +
                "style=\"background: #2a395d;padding-top: 32px;height: 170px;padding: 24px 150px;box-sizing: border-box;width: 100%;\"" +
                ">\n" +
                "<div style='${ofdDisplay!\"\"}'>\n" +
                "<tbody>\n" +
                "    <tr>\n" +
                "        <td>\n" +
                "            <a href=\"https://www.vendor-portal.example\"><img src= \"https://img-sit.vendor.example/static/gallery/img/digital/banner.png\" alt=\"banner\"></a>\n" +
                "        </td>\n" +
                "    </tr>\n" +
                "</tbody>\n" +
                "</div>\n" +
                "</table>\n" +
                "</div>\n" +
                "</body>\n" +
                "</html>";
        // Returned as is; afterCreateNewData sets it on the Html control without further
        // processing.
        return html;
    }


}
