/*
 * Loads the invoice-title strategy that matches the buyer name and organization passed in the
 * form's custom parameters, and copies its detail items into the "entryentity" grid, one row per
 * item. When the user clicks OK, the plugin sends the selected row's address, bank, phone and
 * email values back to the parent view and closes. beforeBindData fills the entry and click reads
 * it back by row index, so each grid row index maps directly to its entry row.
 */
package kd.imc.bdm.formplugin.invoicetitle.strategy;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;

public class InvoiceIssueTitleAdrCtrPlugin extends AbstractFormPlugin {
    /**
     * Property list passed to the load call; every item column copied into the grid in
     * beforeBindData, plus the header tax number, comes from this list.
     */
    private static final String fields = "taxno,items.itemaddr,items.itemopeningbank,items.itemmobilephone,items.itememail,items.isdefault,items.itemredemail";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object buyerName = customParams.get("name");
        Object orgId = customParams.get("orgId");
        //对方抬头类型
        QFilter qFilter = new QFilter("name", "=", buyerName);
        //税务机构相同
        QFilter baseDataFilter = ImcBaseDataHelper.getInvTitleFilter(orgId);
        qFilter.and(baseDataFilter);
        DynamicObject[] fpyTitleColl = BusinessDataServiceHelper.load("bdm_invice_title_strate", fields, qFilter.toArray());
        // Rows are filled only when exactly one strategy matches; no match or several matches
        // leave the grid without copied data.
        if (null != fpyTitleColl && fpyTitleColl.length == 1) {
            DynamicObjectCollection items = fpyTitleColl[0].getDynamicObjectCollection("items");
            for (int i = 0; i < items.size(); i++) {
                DynamicObject item = items.get(i);
                // Row 0 is written without being created first, so new rows are added only from
                // the second item on; three items fill rows 0, 1 and 2.
                if (i > 0) {
                    this.getModel().createNewEntryRow("entryentity");
                }
                // The tax number belongs to the strategy header, so the same value is repeated on
                // every row.
                this.getModel().setValue("taxno", fpyTitleColl[0].get("taxno"), i);
                this.getModel().setValue("addr", item.get("itemaddr"), i);
                this.getModel().setValue("openingbank", item.get("itemopeningbank"), i);
                this.getModel().setValue("mobilephone", item.get("itemmobilephone"), i);
                this.getModel().setValue("email", item.get("itememail"), i);
                this.getModel().setValue("redemail", item.get("itemredemail"), i);
                this.getModel().setValue("isdefault", item.get("isdefault"), i);
            }
        }
        // Removes entry rows that hold no data, such as an initial row left empty when nothing was
        // copied.
        this.getModel().clearNoDataRow();
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            if (null == selectRows || selectRows.length == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择一条数据。", "InvoiceIssueTitleAdrCtrPlugin_0", "imc-bdm-formplugin"));
                return;
            }
            // Selecting more than one row does nothing, and the dialog stays open.
            if (selectRows.length == 1) {
                Map<String, Object> returnData = new HashMap<>();
                DynamicObject item = entity.get(selectRows[0]);
                // Only address, bank, phone and the two email fields go back to the parent; the
                // tax number and default flag shown in the grid are not returned.
                returnData.put("buyeraddr", item.get("addr"));
                returnData.put("buyerbank", item.get("openingbank"));
                returnData.put("buyerphone", item.get("mobilephone"));
                returnData.put("buyeremail", item.get("email"));
                returnData.put("buyerredemail", item.get("redemail"));
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }

    }
}
