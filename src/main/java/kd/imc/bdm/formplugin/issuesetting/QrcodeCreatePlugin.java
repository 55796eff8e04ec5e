/*
 * Shows and offers for download a QR code built from a host address, the fixed argument "2" and
 * the id of the organisation whose number the caller passes in. On open, it resolves the
 * organisation, derives an https host from the configured cloud address, renders the image into an
 * HTML control and marks the organisation's qrcodestatus, and the optional static QR setting's, as
 * "1". Download is a round trip: the toolbar sends a download event to the HTML control, which
 * sends the image back through customEvent as a data URL to be saved as a temporary file. The page
 * cache links these steps, and beforeClosed returns the row index to the parent only after a
 * successful build.
 */
package kd.imc.bdm.formplugin.issuesetting;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.FileType;
import kd.imc.bdm.common.helper.QrCodeUtil;
import kd.imc.bdm.common.helper.UnitTestHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * @description:  生成二维码
 */
public class QrcodeCreatePlugin extends AbstractFormPlugin {
    private static final String CUSTOM_CONTROL_QRIMAGE = "qrcodeimage";

    private static final Log LOGGER = LogFactory.getLog(QrcodeCreatePlugin.class);

    @Override
    public void registerListener(EventObject e){
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case "exist":
                // Returns the literal string shown to the parent before closing.
                this.getView().returnDataToParent("clodse");
                this.getView().close();
                break;
            case "btn_download":
                downloadQrcode();
                break;
        }
    }

    private void downloadQrcode(){
        // Asks the HTML control to start a download. The image itself comes back later through
        // customEvent.
        HashMap<String, Object> params = new HashMap<>();
        params.put("eventKey", "download");
        ViewUtil.bindDataToHtml(this, params, CUSTOM_CONTROL_QRIMAGE);
    }

    @Override
    public void afterCreateNewData(EventObject e){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String orgName = (String) customParams.get("orgName");
        String epName = (String) customParams.get("epName");
        // String.valueOf turns a missing rowIndex into the text "null" rather than failing.
        this.getPageCache().put("rowIndex", String.valueOf(customParams.get("rowIndex")));
        String orgNumber = (String) customParams.get("orgNumber");
        this.getPageCache().put("orgNumber", orgNumber);

        DynamicObject[] orgArray = BusinessDataServiceHelper.load("bdm_org", "id",
                new QFilter("number", "=", orgNumber).toArray());
        // Stops with an error when no bdm_org has the given number, before any QR code is built or
        // status is changed.
        if (null == orgArray || orgArray.length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("没有找到组织编号为%s对应的组织信息", "QrcodeCreatePlugin_5", "imc-bdm-formplugin"), orgNumber));
        }
        String orgId = String.valueOf(orgArray[0].get("id"));
        HashMap<String, Object> params = new HashMap<>();
        String baseUrl;
        if (UnitTestHelper.isUnitTest()) {
            // 本地连云测试环境
            baseUrl = "http://demo-server.example/demo";
        } else {
            //从云地址配置中读取
            baseUrl = ImcConfigUtil.getValue("bdm_ismc_config_move", "bdm_ismc_config_move_cloud_url");
        }
        // With no configured address, the method returns early. STATUS is then never set, so
        // beforeClosed sends nothing back to the parent.
        if (StringUtils.isBlank(baseUrl)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先初始化移动云", "QrcodeCreatePlugin_2", "imc-bdm-formplugin"));
            return;
        }
        baseUrl = baseUrl.substring(baseUrl.indexOf("//") + 2);
        // 只保留主机部分，地址无路径时取整个地址
        int pathStart = baseUrl.indexOf('/');
        baseUrl = "https://" + (pathStart < 0 ? baseUrl : baseUrl.substring(0, pathStart));
        String tableQrCode = null;
        try {
            tableQrCode = QrCodeUtil.generateCodeAsBase64Str(baseUrl, "2", orgId);
        } catch (Exception exception) {
            LOGGER.error(exception.getMessage(), exception);
            throw new KDBizException(ResManager.loadKDString("生成二维码失败", "QrcodeCreatePlugin_3", "imc-bdm-formplugin"));
        }
        // Prefixed as a PNG data URL so the HTML control can show it directly. customEvent strips
        // the same prefix.
        params.put("qrCode", "data:image/png;base64," + tableQrCode);
        // Kept in the page cache because customEvent runs in a later request and builds the
        // download name from it.
        String fileName = epName + "-" + orgName;
        this.getPageCache().put("qrcodeName", fileName);
        params.put("orgName", fileName);
        ViewUtil.bindDataToHtml(this, params, CUSTOM_CONTROL_QRIMAGE);
        DynamicObject[] array = BusinessDataServiceHelper.load("bdm_org", "qrcodestatus",
                new QFilter("number", "=", orgNumber).toArray());
        // Marks the organisation's QR code as generated only after the image has been produced and
        // bound.
        if (array.length > 0) {
            array[0].set("qrcodestatus", "1");
            SaveServiceHelper.update(array[0]);
        }
        this.getPageCache().put("STATUS", "SUCCESS");
        if (customParams.containsKey("pkId")) {
            // The cast requires pkId to be passed as a Long. The setting is then marked generated
            // in the same way as the organisation.
            Long pkId = (Long) customParams.get("pkId");
            DynamicObject staticQrCodeObject =  BusinessDataServiceHelper.loadSingle(pkId, "bdm_static_qrcode_setting");
            staticQrCodeObject.set("qrcodestatus", "1");
            SaveServiceHelper.update(staticQrCodeObject);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e){
        String key = e.getEventName();
        if ("download".equals(key)) {
            // The event argument is the data URL sent back by the HTML control, and only its
            // base64 part is decoded.
            String imageBase64Str = e.getEventArgs().replace("data:image/png;base64,","");
            byte[] decode = Base64.getDecoder().decode(imageBase64Str);
            ByteArrayInputStream in = new ByteArrayInputStream(decode);
            String qrcodeName = this.getPageCache().get("qrcodeName");
            String nameSuffix = ResManager.loadKDString("开票二维码", "QrCodeCreatePlugin_0", "imc-bdm-formplugin");
            String downloadName = qrcodeName + nameSuffix;
            // The file name is the cached name plus the localised suffix and the PNG extension, so
            // the base64 content must decode without error.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().
                    saveAsUrl(downloadName + "." + FileType.PNG.getFileExtension(), in, 5000);
            this.getView().openUrl(url);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e){
        // STATUS is set only at the end of afterCreateNewData, so the row index is returned only
        // when the QR code was built.
        if ("SUCCESS".equals(this.getPageCache().get("STATUS"))) {
            this.getView().returnDataToParent(this.getPageCache().get("rowIndex"));
        }
    }
}
