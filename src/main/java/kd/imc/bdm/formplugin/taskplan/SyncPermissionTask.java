/*
 * Scheduled task that loads the invoice permission records whose authstate is "1" and sorts those
 * that have an epinfo reference into two lists by servergroup ("0" or "1"). Each list is passed to
 * ImcLicenseServiceHelper.syncPermssion2Aws with "3" as the second argument. A list is sent only
 * when its product number is non-blank: getProductNum(true) gates the "0" list and
 * getProductNum(false) gates the "1" list.
 */
package kd.imc.bdm.formplugin.taskplan;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcLicenseServiceHelper;

public class SyncPermissionTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(SyncPermissionTask.class);

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws KDException {
        LOGGER.info("SyncPermissionTaskExecuteStart");
        String issueProductNumber = ImcLicenseServiceHelper.getProductNum(true);
        String collectProductNumber = ImcLicenseServiceHelper.getProductNum(false);
        String fields = String.join(",", "epinfo", "servergroup", "authstate", "validstarttime", "validendtime", "syncstatus");
        QFilter filter = new QFilter("authstate", "=", "1");
        DynamicObject[] permissions = BusinessDataServiceHelper.load("bdm_invoice_permission", fields, filter.toArray());
        // Records with a null epinfo are left out of both lists, and a servergroup other than "0"
        // or "1" puts a record in neither.
        List<DynamicObject> issueList = Arrays.stream(permissions).filter(o -> "0".equals(o.getString("servergroup"))&&null!=o.getDynamicObject("epinfo")).collect(Collectors.toList());
        List<DynamicObject> collectList = Arrays.stream(permissions).filter(o -> "1".equals(o.getString("servergroup"))&&null!=o.getDynamicObject("epinfo")).collect(Collectors.toList());
        // The call is still made when the list is empty, with a zero-length array, as long as the
        // product number is present.
        if (StringUtils.isNotBlank(issueProductNumber)) {
            ImcLicenseServiceHelper.syncPermssion2Aws(issueList.toArray(new DynamicObject[0]), "3");
        }
        if (StringUtils.isNotBlank(collectProductNumber)) {
            ImcLicenseServiceHelper.syncPermssion2Aws(collectList.toArray(new DynamicObject[0]), "3");
        }
    }
}
