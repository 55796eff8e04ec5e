/*
 * Backs the download-center list. The rows are limited to the current user's own requests with
 * delstate 1, and the close button is hidden. After a successful btn_download, the selected rows
 * with handlestate 2 are read back and each file is opened through a temporary cache URL. A row's
 * main fileurl is preferred, and its detail URL is used only when the main one is empty. An
 * exception stops the loop and shows a single failure notice, and the list is refreshed either
 * way.
 */
package kd.imc.bdm.formplugin.downloadcenter;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.PermissionHelper;

/**
 * @description: 下载中心-列表插件
 */
public class DownloadCenterListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        // 申请人是当前用户：userId
        QFilter qFilter = new QFilter("applicant", "=", Long.valueOf(RequestContext.get().getUserId()));
        // Both filters go into the custom filter list, so a row must match both the applicant and
        // the delstate.
        e.getCustomQFilters().add(qFilter);
        QFilter delStateQFilter = new QFilter("delstate", "=", "1");
        e.getCustomQFilters().add(delStateQFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this, new String[]{"close"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        IListView view = (IListView) getView();
        if ("btn_download".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            ListSelectedRowCollection selectCollection = view.getSelectedRows();

            FileService fs = FileServiceFactory.getAttachmentFileService();

            // The query joins the file_detail entry, so one header row can come back once per
            // detail line; its main file is opened only once.
            String fields = "filename,fileurl,file_detail.detail_url as detail_url,file_detail.detail_file_name as detail_file_name";
            QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            // Selected rows in any handlestate other than 2 are not fetched, so they are skipped
            // without a message.
            QFilter handleStateFilter = new QFilter("handlestate", "=", "2");
            DynamicObjectCollection collection = QueryServiceHelper.query("bdm_download_center", fields, new QFilter[]{idFilter, handleStateFilter});
            // Duplicates are keyed by URL across the whole result. Example: a header with fileurl
            // A and three detail lines returns three rows, the first opens A and the next two hit
            // continue. Two headers sharing fileurl A also open it once.
            Set<String> openedFileUrls = new HashSet<>();
            try {
                for (DynamicObject obj : collection) {
                    String url = null;
                    if (!StringUtils.isEmpty(obj.getString("fileurl"))) {
                        if (!openedFileUrls.add(obj.getString("fileurl"))) {
                            continue;
                        }
                        // The file stream is copied into the temp file cache under the stored
                        // filename, with a timeout argument of 7200.
                        url = CacheFactory.getCommonCacheFactory().getTempFileCache().
                                saveAsUrl(obj.getString("filename"),fs.getInputStream(obj.getString("fileurl")),7200);
                    } else if(!StringUtils.isEmpty(obj.getString("detail_url"))){
                        // Detail URLs are not deduplicated, so each detail row of a header without
                        // a main file opens its own detail file.
                        url = CacheFactory.getCommonCacheFactory().getTempFileCache().
                                saveAsUrl(obj.getString("detail_file_name"),fs.getInputStream(obj.getString("detail_url")),7200);
                    }
                    if (url != null) {
                        this.getView().openUrl(url);

                        // The permission check is made for each temp URL, after openUrl has been
                        // called for it.
                        PermissionHelper.checkTempFilePermission(url,"bdm","bdm_download_center_v1", ImcPermItemEnum.ITEM_DOWNLOAD.getPermId());
                    }
                }
            } catch (Exception e){
                view.showErrorNotification(ResManager.loadKDString("下载失败！" , "DownloadCenterListPlugin_0", "imc-bdm-formplugin",
                        new Object[0]));
            }
            // The refresh runs whether or not the download loop failed.
            view.refresh();
        }
    }

}
