/*
 * Tests the bdm_add_qrcode dialog, which picks an org and its bound enterprise, and the
 * bdm_createqrcode form it opens to render and download a QR code. setUp seeds an admin user,
 * three orgs in different states, a static setting record and the mobile cloud URL setting that
 * the generator reads. Generation is checked end to end: OK marks qrcodestatus, the child sends a
 * PNG data URL to its custom control, the test decodes it with ZXing and checks the encoded text,
 * then drives the download event round trip and compares the saved file's size.
 */
package kd.imc.bdm.formplugin.issuesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.imc.bdm.FormTest;
import standin.StandInServer;

public class QrcodePluginTest extends FormTest {

    private final Map<String, Object> params = new HashMap<>();

    @Before
    public void setUp() {
        // Org 5 is bound to enterprise 7 without a code, org 6 has no enterprise, and org 8 is
        // bound but already has qrcodestatus 1, so only org 5 qualifies for the picker.
        data("{'bos_user':[{'id':1,'isadmin':true}],'bdm_enterprise_baseinfo':[{'id':7,'number':'T7','name':'企业'}],"
            + "'bdm_org':[{'id':5,'number':'O5','name':'部门','epinfo':7},{'id':6,'number':'O6','name':'无企业'},"
            + "{'id':8,'number':'O8','name':'已生成','epinfo':7,'qrcodestatus':'1'}],"
            + "'bdm_static_qrcode_setting':[{'id':3,'org':5,'taxno':'T7','epinfo':7}]}");
        // The generator builds the code's address from this setting; one test blanks it to reach
        // the uninitialised-cloud error.
        StandInServer.setting("bdm_ismc_config_move", "bdm_ismc_config_move_cloud_url", "http://m.example.com/ismc");
    }

    private String status(String entity, long id) {
        return Store.get().find(entity, id).getString("qrcodestatus");
    }

    /** the picker offers bound orgs without a code; a pick fills the org and its enterprise */
    @Test
    public void pickOrgFillsEnterprise() {
        FormView view = open("bdm_add_qrcode");
        // f7 without an id returns the rows the picker offers; with an id it picks that row.
        List<Object> offered = view.f7("orgnumber", -1).stream().map(DynamicObject::getPkValue)
            .collect(Collectors.toList());
        assertEquals(Arrays.asList(5L), offered);
        view.f7("orgnumber", -1, 5L);
        // orgid holds text, so the expected value is "5", not a number.
        assertEquals("5", value(view, "orgid"));
        assertEquals("部门", value(view, "orgname"));
        assertEquals("T7", value(view, "eptaxno"));
        assertEquals("企业", value(view, "epname"));
    }

    /** a setting record fills and locks the form; OK marks it and opens the generator */
    @Test
    public void settingRecordCreatesCode() {
        params.put("tableName", "bdm_static_qrcode_setting");
        params.put("pkId", 3L);
        // Opened for a setting record, the form loads org and enterprise from it and disables the
        // org field.
        FormView view = open("bdm_add_qrcode", null, params);
        assertEquals("企业", value(view, "epname"));
        assertEquals(false, view.getEnabled().get("orgnumber"));
        view.click("btnok");
        assertEquals("1", status("bdm_static_qrcode_setting", 3));
        FormView child = view.getChild();
        assertEquals("bdm_createqrcode", child.getFormId());
        // Closing the generator makes the dialog return the generator's form id and close itself.
        child.close();
        assertEquals("bdm_createqrcode", view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    public void okNeedsPermissionOrgAndEnterprise() {
        FormView view = open("bdm_add_qrcode");
        // Three OK clicks give three failures in order: no org, org 6 without an enterprise, and,
        // once the admin user is deleted, no permission; org 6's status stays empty.
        view.click("btnok");
        view.setValue("orgid", 6L, -1);
        view.click("btnok");
        Store.get().delete("bos_user", 1L);
        view.click("btnok");
        assertEquals(Arrays.asList("tip: 请先选择生成二维码的部门", "error: 请先给选中组织绑定企业信息，再创建二维码",
            "error: 无“生成二维码”的操作权限，请联系管理员。"), view.getNotifications());
        assertEquals("", status("bdm_org", 6));
    }

    /** the code points at the cloud host with the org id; download saves it as a png */
    @Test
    public void generateShowAndDownload() throws Exception {
        FormView view = open("bdm_add_qrcode");
        view.setValue("orgid", 5L, -1);
        view.click("btnok");
        FormView child = view.getChild();
        assertEquals("1", status("bdm_org", 5));
        CustomControl image = child.getControl("qrcodeimage");
        String dataUrl = (String)image.getSentData().get(0).get("qrCode");
        // Strips the data URL prefix to get the raw PNG bytes.
        byte[] png = Base64.getDecoder().decode(dataUrl.replace("data:image/png;base64,", ""));
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
            new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png)))))).getText();
        // The expected text keeps only the host of the configured URL, with https as its scheme,
        // followed by type=2 and orgId=5.
        assertEquals("https://m.example.com?type=2&orgId=5", text);
        child.itemClick("toolbarap", "btn_download");
        // The download button sends a download event to the control instead of saving directly;
        // the control's answer with the data URL is fed back through customEvent.
        assertEquals("download", image.getSentData().get(1).get("eventKey"));
        child.customEvent("qrcodeimage", "download", dataUrl);
        String url = child.getOpenedUrls().get(0);
        assertTrue(url, url.endsWith(".png"));
        // The file name is URL-encoded and is built from the enterprise name and the org name.
        assertTrue(url, java.net.URLDecoder.decode(url, "UTF-8").endsWith("企业-部门开票二维码.png"));
        // The saved file has the decoded PNG's byte count, so it is the image that was shown.
        assertEquals(png.length, Files.readAllBytes(Paths.get(new URI(url))).length);
    }

    @Test
    public void generatorNeedsOrgAndCloudUrl() {
        // An org number with no matching org gives an error naming that number.
        params.put("orgNumber", "NONE");
        assertEquals(Arrays.asList("error: 没有找到组织编号为NONE对应的组织信息"),
            open("bdm_createqrcode", null, params).getNotifications());
        params.put("orgNumber", "O5");
        StandInServer.setting("bdm_ismc_config_move", "bdm_ismc_config_move_cloud_url", "");
        FormView view = open("bdm_createqrcode", null, params);
        assertEquals(Arrays.asList("error: 请先初始化移动云"), view.getNotifications());
        view.close();
        // A generator that failed to start returns no data when closed.
        assertEquals(null, view.getReturnData());
    }
}
