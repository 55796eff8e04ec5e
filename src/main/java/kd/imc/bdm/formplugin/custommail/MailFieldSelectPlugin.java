/*
 * Shows a transfer list of mail fields and returns the fields the user picks, either as a
 * comma-separated id string or, for remark settings, through a second dialog. afterCreateNewData
 * builds the list from the caller's field map, preselects the ids in the caller's filename
 * parameter, and caches the full node list in the page cache. When the transfer control reports no
 * selection, getInitSelected rebuilds the selection from that cache and the filename ids, so it
 * relies on afterCreateNewData having run first. click validates the selection and either returns
 * it or opens the remark dialog, whose close is handled by closedCallBack.
 */
package kd.imc.bdm.formplugin.custommail;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.transfer.TransferNode;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.collections4.map.LinkedMap;

/**
 * 邮件默认选择字段
 */
public class MailFieldSelectPlugin extends AbstractFormPlugin {

    /**
     * 备注字段选择框
     */
    private static final String FIELD_SELECT_MODAL = "bdm_remark_select_edit";

    /**
     * 选择字段弹框回调
     */
    private static final String FILE_NAME_CALLBACK = "fileNameCallBack";

    /**
     * 注册监听事件
     *
     */
    @Override
    public void registerListener(EventObject e) {
        // Only btn_ok is registered, so click reacts to no other control.
        addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String fileName = params.get("filename") + "";
        // Parsing into LinkedMap keeps the JSON key order, so the transfer list shows fields in
        // the order the caller sent them; each key becomes a node id and each value its display
        // text.
        Map<String, String> fieldMap = JSON.parseObject(params.get("filedMap").toString(), LinkedMap.class);
        // 根据上一页传入的文件名确定已经选择的字段
        List<String> selected = null;
        if (StringUtils.isNotBlank(fileName)) {
            // selected stays null when the filename parameter is blank, so no preselected list is
            // passed to the transfer control.
            selected = Arrays.asList(fileName.split(","));
        }
        TransferContainer transfer = getControl("transfercontainerap");
        List<TransferNode> transferNodeListData = new ArrayList<>(10);
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            transferNodeListData.add(new TransferNode(entry.getKey(), entry.getValue(), Boolean.FALSE));
        }
        // The full node list is then serialized to the page cache under defaultSelected, which
        // getInitSelected reads back to rebuild the selection.
        transfer.setTransferListData(transferNodeListData, selected);

        // 设置初始化
        getPageCache().put("defaultSelected", SerializationUtils.toJsonString(transferNodeListData));
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_ok".equals(key)) {
            TransferContainer transfer = getControl("transfercontainerap");
            List<Object> selectedData = transfer.getSelectedData();
            // 设置已经选择的节点(当不点击修改的时候，是查询不到选择的值的，这里需要再次获取)
            if (null == selectedData) {
                // Falls back to the ids preselected on open; getInitSelected returns a list that
                // is empty when filename is blank or matches no cached node, which then hits the
                // empty-selection tip below.
                selectedData = getInitSelected(selectedData);
            }
            if (null == selectedData) {
                getView().close();
                return;
            }
            // 文件名选择不能为空
            if (selectedData.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请至少选择一个字段作为文件名。",
                        "MailFieldSelectPlugin_0", "imc-bdm-formplugin", new Object[0]));
                return;
            }
            // The accepted range is 1 to 20 fields; selecting 21 shows this tip and keeps the
            // dialog open.
            if (selectedData.size() > 20) {
                getView().showTipNotification(ResManager.loadKDString("选择字段不能超过20行",
                        "MailFieldSelectPlugin_1", "imc-bdm-formplugin", new Object[0]));
                return;
            }
            // A non-blank remarkType sends the selection through the remark dialog instead of
            // returning it directly; the result then arrives in closedCallBack under
            // FILE_NAME_CALLBACK.
            if (StringUtils.isNotBlank(getView().getFormShowParameter().getCustomParams().get("remarkType"))) {
                // 自动备注设置，设置详情
                String name = ResManager.loadKDString("已选备注详情", "MailFieldSelectPlugin_3", "imc-bdm-formplugin", new Object[0]);
                Map<String, Object> map = new HashMap<>(4);
                map.put("remarkId", getView().getFormShowParameter().getCustomParams().get("remarkId"));
                map.put("selectedData", selectedData);
                map.put("remarkType", getView().getFormShowParameter().getCustomParam("remarkType"));
                ViewUtil.openDialog(this, name, map, FIELD_SELECT_MODAL, FILE_NAME_CALLBACK);
            } else {
                // Each selected entry is read as a map with an id key, and the ids are joined in
                // selection order, e.g. invoicecode and invoiceno give "invoicecode,invoiceno",
                // the same format afterCreateNewData splits on open.
                getView().returnDataToParent(StringUtils.join(selectedData.stream()
                        .map(item -> ((LinkedHashMap) item).get("id") + "")
                        .toArray(), ","));
                getView().close();
            }
        }
    }

    /**
     * 需要额外处理已经存在的字段
     * @param selectedData 已选择的数据
     * @return 补充了默认选择字段后的数据
     */
    public List<Object> getInitSelected(List<Object> selectedData) {
        if (selectedData == null) {
            selectedData = new ArrayList<>(4);
        }
        String selectedStr = getPageCache().get("defaultSelected");
        String selectedKey = getView().getFormShowParameter().getCustomParams().get("filename") + "";
        // 根据上一页传入的文件名确定已经选择的字段
        List<String> selected = null;
        if (StringUtils.isNotBlank(selectedKey)) {
            selected = Arrays.asList(selectedKey.split(","));
        }
        List<TransferNode> selectedList = JSON.parseArray(selectedStr, TransferNode.class);
        // The outer loop follows filename order, so the result keeps the caller's order rather
        // than the transfer list order, e.g. filename "b,a" yields b then a; an id repeated in
        // filename is added once per repeat. Each match becomes an id/text map, the shape click
        // and closedCallBack read the id from.
        if (selected != null) {
            for (int j = 0; j < selected.size(); j++) {
                String selectKey = selected.get(j);
                for (int i = 0; i < selectedList.size(); i++) {
                    Map<String, String> map = new LinkedHashMap<>();
                    TransferNode transferNode = selectedList.get(i);
                    String id = transferNode.getId();
                    if (selectKey.equals(id)) {
                        map.put("id", transferNode.getId());
                        map.put("text", transferNode.getText());
                        selectedData.add(map);
                    }
                }
            }
        }
        return selectedData;
    }

    /**
     * 监听回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (FILE_NAME_CALLBACK.equals(actionId)) {
            // 当弹框的回调函数，选择的字段值丢失，需要再次获取
            TransferContainer transfer = getControl("transfercontainerap");
            List<Object> selectedData = transfer.getSelectedData();
            // 设置已经选择的节点(当不点击修改的时候，是查询不到选择的值的，这里需要再次获取)
            if (null == selectedData) {
                selectedData = getInitSelected(selectedData);
            }
            if (null == selectedData) {
                getView().close();
                return;
            }
            // The remark dialog may return null, in which case selected is sent as an empty
            // string; otherwise it carries the JSON of the returned map.
            Map selectMap = (Map) event.getReturnData();

            // 再将选择的ID给传到上一页
            Map<String, String> map = new HashMap<>(2);
            // 选择的字段(用,隔开)
            map.put("selectKeys", StringUtils.join(selectedData.stream()
                    .map(item -> ((LinkedHashMap) item).get("id") + "").toArray(), ","));
            // 选择的备注字段
            map.put("selected", selectMap == null ? "" : SerializationUtils.toJsonString(selectMap));
            // The parent receives a map holding selectKeys (comma-joined ids, as in click) and
            // selected, rather than the plain string click returns when no remarkType is set.
            getView().returnDataToParent(map);
            getView().close();
        }
    }
}
