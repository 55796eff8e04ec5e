/*
 * Checks the current user's function permissions and aborts the operation with a localized
 * KDBizException when one is missing. The form-plugin overload takes the app and form ids from the
 * view's show parameters, and every path ends in hasPermission.
 */
package kd.imc.bdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

/**
 * @Description 功能权限校验，无权限时中断操作
 */
public class PermissionHelper {

    private static final String APP_ID = "bdm";

    public static void checkPermission(AbstractFormPlugin plugin, ImcPermItemEnum item) {
        FormShowParameter showParameter = plugin.getView().getFormShowParameter();
        // A form opened without an app id is checked against the bdm app.
        String appId = StringUtils.isBlank(showParameter.getAppId()) ? APP_ID : showParameter.getAppId();
        checkPermission(appId, showParameter.getFormId(), item);
    }

    public static void checkPermission(String appId, String formId, ImcPermItemEnum item) {
        if (!hasPermission(appId, formId, item.getPermId())) {
            // The message names the missing permission item so the user can ask for it.
            throw new KDBizException(String.format(ResManager.loadKDString("无“%s”的操作权限，请联系管理员。",
                "PermissionHelper_0", "imc-bdm-common"), item.getName()));
        }
    }

    /**
     * 临时文件下载前校验下载权限
     */
    public static void checkTempFilePermission(String tempUrl, String appId, String formId, String permItemId) {
        // A blank temporary-file URL is refused with the same "no download permission" error as a
        // missing permission.
        if (StringUtils.isBlank(tempUrl) || !hasPermission(appId, formId, permItemId)) {
            throw new KDBizException(ResManager.loadKDString("无下载权限", "PermissionHelper_1", "imc-bdm-common"));
        }
    }

    private static boolean hasPermission(String appId, String formId, String permItemId) {
        // The user id from the request context is parsed as a long; a non-numeric id throws
        // NumberFormatException.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        return PermissionServiceHelper.checkPermission(userId, appId, formId, permItemId);
    }
}
