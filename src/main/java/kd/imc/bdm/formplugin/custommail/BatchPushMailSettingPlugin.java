/*
 * Edits a batch mail push setting whose start condition is a filter grid over sim_vatinvoice.
 * Before binding, the grid's selectable fields are built from a configured field list plus
 * buyername. After binding, the saved condition is restored from the filter_tag JSON and org is
 * set to the current request org. On save, the grid is serialized back into filter_tag, so that
 * field carries the condition in both directions. Operator lookups inside the grid are limited to
 * the current org.
 */
package kd.imc.bdm.formplugin.custommail;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class BatchPushMailSettingPlugin extends AbstractFormPlugin implements BeforeFilterF7SelectListener {
    @Override
    public void beforeBindData(EventObject e) {
        final FilterGrid filterGrid = this.getView().getControl("filtergridap");
        // Fields end up in the entity's property order, not the configured order.
        List<String> fieldKeys = new ArrayList<>(1);
        // Any exception from reading the config or the metadata is swallowed, so the grid still
        // gets at least buyername.
        try {
            String mailExtraFields = ImcConfigUtil.getValue("sim_config", "sim_mail_field_config");
            if (StringUtils.isNotBlank(mailExtraFields)) {
                // The config value is a comma-separated list of property names with no trimming,
                // so a name written as " b" matches no property and is dropped.
                List<String> fields = new ArrayList<>(Arrays.asList(mailExtraFields.split(",")));
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("sim_vatinvoice");
                // 要展示字段的实体字段
                List<IDataEntityProperty> properties = entityType.getProperties().stream().filter(property -> fields.contains(property.getName())).collect(Collectors.toList());
                for (IDataEntityProperty property : properties) {
                    // Properties without a display name and entry (child table) properties are
                    // left out of the grid.
                    if (null == property.getDisplayName() || property instanceof EntryProp) {
                        continue;
                    }
                    fieldKeys.add(property.getName());
                }
            }
        } catch (Exception ex) {
        }
        // buyername is appended after the configured fields whether or not any config was read.
        fieldKeys.add("buyername");
        SchemeHelper.initializeFilterGrid(filterGrid, fieldKeys, "sim_vatinvoice");
    }

    @Override
    public void afterBindData(EventObject e) {
        FilterGrid filterGrid = this.getView().getControl("filtergridap");

        // When the form opens in edit status, a marker keyed sim_red_info_edit is put in the page
        // cache.
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().getPageCache().put("sim_red_info_edit", "sim_red_info_edit");
        }
        FilterCondition filterCondition = null;
        // filter_tag holds the JSON that beforeDoOperation writes on save; when it is blank the
        // grid is left with no condition.
        String filterTag = (String) this.getView().getModel().getValue("filter_tag");
        if (StringUtils.isNotBlank(filterTag)) {
            filterCondition = SerializationUtils.fromJsonString(filterTag, FilterCondition.class);
        }
        if (filterCondition != null) {
            filterGrid.SetValue(filterCondition);
        }
        // org is overwritten with the current request org on every bind. setDataChanged(false)
        // follows so this and the grid restore do not count as unsaved edits.
        this.getModel().setValue("org", RequestContext.get().getOrgId());
        getModel().setDataChanged(false);
    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(new String[]{"tbmain"});
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        // This listener makes beforeF7Select run for reference fields picked inside filter
        // conditions.
        filterGrid.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        List<QFilter> list = Lists.newArrayListWithExpectedSize(2);
        // Only bdm_operator_info lookups get an org filter; any other reference receives an empty
        // custom filter list.
        if ("bdm_operator_info".equals(event.getRefEntityId())) {
            list.add(new QFilter("org", "=", RequestContext.get().getOrgId()));
        }
        event.setCustomQFilters(list);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the save operation serializes the grid into filter_tag, before the operation runs,
        // so the saved record and the save validator see the condition currently on screen.
        if (StringUtils.equalsIgnoreCase("save", ((FormOperate) args.getSource()).getOperateKey())) {
            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            getModel().setValue("filter_tag", SchemeHelper.getFilterStr(filterGrid));
        }
    }
}
