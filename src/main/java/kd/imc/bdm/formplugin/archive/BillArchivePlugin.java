/*
 * Archives a set of records from a source entity into a target archive entity through
 * BillArchiveHelper, or revokes that archiving. Changing the source entity key fills the target
 * key from the helper's configured mapping. An archive or revoke toolbar click reads both keys and
 * checks that metadata exists for each. It then parses record ids from the billid text and hands
 * all three to the helper. Each failed check shows a five-second tip and stops.
 */
package kd.imc.bdm.formplugin.archive;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.StringUtils;
import kd.imc.bdm.common.helper.BillArchiveHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.MetadataUtil;

public class BillArchivePlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        // Registering the toolbar is what routes its button clicks to itemClick.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only these two item keys are acted on; every other toolbar item is ignored.
        if ("archive".equals(evt.getItemKey()) || "revoke".equals(evt.getItemKey())) {
            operate(evt.getItemKey());
        }
    }

    private void operate(String type) {
        String sentityKey = (String) this.getModel().getValue("sentity_key");
        String tentityKey = (String) this.getModel().getValue("tentity_key");
        // The checks run in order (source, target, ids), and the first failure returns, so the
        // helper is only called with two known entities and a non-empty id list.
        if (!MetadataUtil.exists(sentityKey)) {
            String tipMsg = ResManager.loadKDString("原单据错误", "BillArchivePlugin_0", "imc-bdm-formplugin", new Object[0]);
            this.getView().showTipNotification(tipMsg, 5000);
            return;
        }
        if (!MetadataUtil.exists(tentityKey)) {
            String tipMsg = ResManager.loadKDString("归档单据错误", "BillArchivePlugin_1", "imc-bdm-formplugin", new Object[0]);
            this.getView().showTipNotification(tipMsg, 5000);
            return;
        }
        List<Long> pkList = getPks();
        if (pkList.isEmpty()) {
            String tipMsg = ResManager.loadKDString("归档数据为空", "BillArchivePlugin_2", "imc-bdm-formplugin", new Object[0]);
            this.getView().showTipNotification(tipMsg, 5000);
            return;
        }
        // type is always one of the two keys itemClick lets through, so exactly one helper call
        // runs.
        if ("archive".equals(type)) {
            BillArchiveHelper.archive(sentityKey, tentityKey, pkList);
        } else if ("revoke".equals(type)) {
            BillArchiveHelper.revoke(sentityKey, tentityKey, pkList);
        }
    }

    /**
     * Splits billid on newlines if it contains any, otherwise on commas, so "1,2\n3" yields the
     * pieces "1,2" and "3". Each piece goes through BigDecimalUtil.transDecimal and then
     * longValue, so "12.0" gives 12. A null or empty billid returns an empty list, which operate
     * reports as no data.
     */
    private List<Long> getPks() {
        List<Long> list = new ArrayList<>();
        String billid = (String) this.getModel().getValue("billid");
        if (!StringUtils.isEmpty(billid)) {
            String[] array = null;
            if (billid.indexOf('\n') != -1) {
                array = billid.split("\n");
            } else {
                array = billid.split(",");
            }
            for (String str : array) {
                list.add(BigDecimalUtil.transDecimal(str).longValue());
            }
        }
        return list;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only source-key changes are handled. If the helper has no archive entity configured,
        // tentity_key keeps its old value and a tip is shown instead.
        if ("sentity_key".equals(e.getProperty().getName())) {
            String tentity_key = BillArchiveHelper.getArchiveEnetity((String) this.getModel().getValue("sentity_key"));
            if (!StringUtils.isEmpty(tentity_key)) {
                this.getModel().setValue("tentity_key", tentity_key);
            } else {
                String tipMsg = ResManager.loadKDString("未配置归档单据", "BillArchivePlugin_3", "imc-bdm-formplugin", new Object[0]);
                this.getView().showTipNotification(tipMsg, 5000);
            }
        }
    }
}
