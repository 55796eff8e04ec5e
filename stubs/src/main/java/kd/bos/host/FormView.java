// Part of the platform stand-in: an open form (bill, list or tree list) with its plug-ins, and what a person would see on it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;
import kd.bos.list.ITreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

public class FormView implements IListView, ITreeListView {

    private static final String[] CONTROL_PACKAGES =
        {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.", "kd.bos.ext.form.control."};

    private final Metadata meta;
    private final FormShowParameter showParameter;
    private final FormView parent;
    private final String listEntity;
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final Map<String, Set<IFormPlugin>> clickListeners = new LinkedHashMap<>();
    private final Map<String, Set<IFormPlugin>> itemClickListeners = new LinkedHashMap<>();

    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, String> captions = new LinkedHashMap<>();
    private final Map<String, Boolean> mustInputs = new LinkedHashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final List<Object[]> clientCallBacks = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private OperationStatus status;
    private Object[] confirm;
    private Object returnData;
    private boolean closed;
    private String loading;

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<DynamicObject> listRows = new ArrayList<>();
    private final TreeModel treeModel = new TreeModel();
    private final TreeView treeView = new TreeView();
    private List<DynamicObject> pickerRows;

    FormView(Metadata meta, FormShowParameter showParameter, FormView parent) {
        this.meta = meta;
        this.showParameter = showParameter;
        this.parent = parent;
        this.status = showParameter.getStatus();
        String list = meta == null ? null : meta.getListEntity();
        if (list == null && showParameter instanceof ListShowParameter) {
            list = meta == null ? showParameter.getFormId() : meta.getEntityType().getName();
        }
        this.listEntity = list;
        if (meta == null && list == null) {
            throw new IllegalArgumentException("no metadata for form " + showParameter.getFormId());
        }
        String entity = meta == null ? list : meta.getEntityType().getName();
        this.model = new FormModel(this, newRecord(entity));
    }

    private DynamicObject newRecord(String entity) {
        DynamicObject data = Store.newObject(Metadata.entityType(entity));
        if (listEntity == null) {
            // a new record's primary key is 0 until it is saved
            data.getValues().put("id", 0L);
        }
        return data;
    }

    // ---- opening, as the platform runs it

    void open() {
        for (String className : meta == null ? new ArrayList<String>() : meta.getPlugins()) {
            AbstractFormPlugin plugin = Host.newInstance(className);
            plugin.setView(this);
            plugins.add(plugin);
        }
        EventObject e = new EventObject(this);
        if (showParameter instanceof ListShowParameter && ((ListShowParameter)showParameter).getSelectedRows() != null) {
            select(((ListShowParameter)showParameter).getSelectedRows());
        }
        Object pk = Host.pkOf(showParameter);
        if (pk != null && listEntity == null) {
            DynamicObject data = Store.get().find(model.getDataEntity().getDataEntityType().getName(), pk);
            if (data == null) {
                throw new IllegalArgumentException("no record " + pk + " of " + showParameter.getFormId());
            }
            model.setDataEntity(data);
        }
        act(() -> {
            plugins.forEach(p -> p.registerListener(e));
            treePlugins().forEach(p -> p.initializeTree(e));
            treePlugins().forEach(p -> p.initTreeToolbar(e));
            if (pk == null || listEntity != null) {
                createNewData(e);
            } else {
                plugins.forEach(p -> p.afterLoadData(e));
            }
            plugins.forEach(p -> p.beforeBindData(e));
            plugins.forEach(p -> p.afterBindData(e));
            if (listEntity != null) {
                treePlugins().forEach(p -> p.buildTreeListFilter(new kd.bos.list.events.BuildTreeListFilterEvent(this)));
                refresh();
            }
        });
        model.setDataChanged(false);
    }

    /** fills the new record's entry rows and raises afterCreateNewData */
    private void createNewData(EventObject e) {
        if (meta != null) {
            meta.getEntryRows().forEach((entry, count) -> model.batchCreateNewEntryRow(entry, count));
        }
        plugins.forEach(p -> p.afterCreateNewData(e));
    }

    /** runs a user action; a business error is shown to the user, as the platform does */
    void act(Runnable action) {
        try {
            action.run();
        } catch (KDException ex) {
            notifications.add("error: " + ex.getMessage());
        }
    }

    private List<AbstractTreeListPlugin> treePlugins() {
        List<AbstractTreeListPlugin> result = new ArrayList<>();
        plugins.stream().filter(p -> p instanceof AbstractTreeListPlugin)
            .forEach(p -> result.add((AbstractTreeListPlugin)p));
        return result;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public String getFormId() {
        return showParameter.getFormId();
    }

    /** true for a list form, which shows rows rather than one record */
    public boolean isList() {
        return listEntity != null;
    }

    // ---- IFormView

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            control.init(key, this);
            controls.put(key, control);
        }
        return (T)control;
    }

    private Control createControl(String key) {
        String type = meta == null ? null : meta.getControls().get(key);
        if (type == null) {
            IDataEntityProperty p = model.getDataEntity().getDataEntityType().getProperty(key);
            if (p instanceof EntryProp) {
                type = "EntryGrid";
            } else if (p instanceof DynamicProperty) {
                String kind = ((DynamicProperty)p).getKind();
                type = kind.endsWith("basedata") ? "BasedataEdit" : "combo".equals(kind) ? "ComboEdit"
                    : "mulcombo".equals(kind) ? "MulComboEdit" : "text".equals(kind) ? "TextEdit" : "FieldEdit";
            } else if (listEntity != null && "billlistap".equals(key)) {
                type = "BillList";
            } else {
                type = "Control";
            }
        }
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control)Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException ex) {
                // try the next package
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
        throw new IllegalArgumentException("control type not known: " + type);
    }

    @Override
    public FormModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void showTipNotification(String msg) {
        notifications.add("tip: " + msg);
    }

    @Override
    public void showTipNotification(String msg, int millis) {
        // The duration is dropped and the tip is only recorded, whereas the platform keeps the tip
        // on screen for the given milliseconds.
        showTipNotification(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        notifications.add("success: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg, int millis) {
        // As with tips, the duration is ignored here, while the platform uses it for how long the
        // message stays up.
        showSuccessNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        notifications.add("error: " + msg);
    }

    @Override
    public void showMessage(String msg) {
        notifications.add("message: " + msg);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions) {
        // Only the message and the listener are kept, and a later confirm replaces one not yet
        // answered; the detail, options, type and button captions, which the platform uses to draw
        // the dialog and its buttons, are ignored.
        confirm = new Object[] {msg, listener};
        notifications.add("confirm: " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showLoading(LocaleString text) {
        loading = text == null ? "" : text.getLocaleValue();
    }

    @Override
    public void hideLoading() {
        loading = null;
    }

    @Override
    public void showForm(FormShowParameter p) {
        Host.open(p, this);
    }

    @Override
    public void addClientCallBack(String name) {
        addClientCallBack(name, 0);
    }

    @Override
    public void addClientCallBack(String name, int delayMillis) {
        // The callback waits in this list until runClientCallBack is called by hand, and the delay
        // only decides which one runs first, whereas on the platform the client calls back by
        // itself once that many milliseconds have passed.
        clientCallBacks.add(new Object[] {name, delayMillis});
    }

    @Override
    public void updateView() {
        // the stand-in has no client to refresh
    }

    @Override
    public void updateView(String key) {
        // the stand-in has no client to refresh
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(e));
        if (e.isCancel() || closed) {
            return;
        }
        closed = true;
        CloseCallBack cb = showParameter.getCloseCallBack();
        if (parent != null && cb != null) {
            ClosedCallBackEvent ce = new ClosedCallBackEvent(this, cb.getActionId(), returnData);
            parent.act(() -> parent.pluginsFor(cb.getPlugin()).forEach(p -> p.closedCallBack(ce)));
        }
    }

    private List<AbstractFormPlugin> pluginsFor(IFormPlugin plugin) {
        if (plugin instanceof AbstractFormPlugin && plugins.contains(plugin)) {
            List<AbstractFormPlugin> one = new ArrayList<>();
            one.add((AbstractFormPlugin)plugin);
            return one;
        }
        return plugins;
    }

    @Override
    public void openUrl(String url) {
        // The URL is only recorded for inspection, whereas the platform has the client open it.
        openedUrls.add(url);
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        FormOperate op = new FormOperate(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = execute(operationKey);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operationKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    private OperationResult execute(String key) {
        JSONObject spec = meta == null ? null : meta.getOperation(key);
        String type = spec == null || spec.getString("type") == null ? key : spec.getString("type");
        OperationResult result = new OperationResult();
        if ("refresh".equals(type)) {
            reload();
            return result;
        }
        // Any type other than refresh and the six in DATA_TYPES returns an empty, successful
        // result without running an operation plug-in or validator, whereas the platform runs
        // other operation types, such as unaudit, in full.
        if (!Operation.DATA_TYPES.contains(type)) {
            return result;
        }
        DynamicObject[] data = dataOfOperation();
        try {
            new Operation(key, type, spec, data).run(result);
        } catch (KDException ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
        }
        if (!result.isSuccess()) {
            String msg = result.getMessage() != null ? result.getMessage() : String.join("\n", result.getErrors());
            notifications.add("error: " + msg);
        } else if (listEntity == null && ("save".equals(type) || "submit".equals(type))) {
            notifications.add("success: " + ("save".equals(type) ? "保存成功" : "提交成功"));
            model.setDataChanged(false);
        }
        if (listEntity != null) {
            refresh();
        }
        return result;
    }

    private DynamicObject[] dataOfOperation() {
        if (listEntity == null) {
            return new DynamicObject[] {model.getDataEntity()};
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            DynamicObject obj = Store.get().find(listEntity, row.getPrimaryKeyValue());
            if (obj != null) {
                rows.add(obj);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** loads the record again from the store and binds it; a form with no saved record gets a new one */
    private void reload() {
        Object pk = model.getDataEntity().getPkValue();
        if (listEntity != null) {
            refresh();
            return;
        }
        String entity = model.getDataEntity().getDataEntityType().getName();
        DynamicObject data = pk == null ? null : Store.get().find(entity, pk);
        EventObject e = new EventObject(this);
        if (data != null) {
            model.setDataEntity(data);
            plugins.forEach(p -> p.afterLoadData(e));
        } else {
            model.setDataEntity(newRecord(entity));
            createNewData(e);
        }
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        model.setDataChanged(false);
    }

    // ---- IListView and ITreeListView

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
    }

    /** loads the list again: setFilter on the plug-ins, then the rows that meet every condition */
    @Override
    public void refresh() {
        if (listEntity == null) {
            reload();
            return;
        }
        SetFilterEvent e = new SetFilterEvent(this);
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin)p).setFilter(e);
            }
        }
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        filters.add(e.getMainOrgQFilter());
        filters.addAll(treeModel.getTreeFilter());
        if (showParameter instanceof ListShowParameter) {
            filters.addAll(((ListShowParameter)showParameter).getListFilterParameter().getQFilters());
        }
        if (controls.get("billlistap") instanceof BillList) {
            filters.addAll(((BillList)controls.get("billlistap")).getFilterParameter().getQFilters());
        }
        listRows = Store.get().query(listEntity, filters.toArray(new QFilter[0]));
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public ITreeView getTreeView() {
        return treeView;
    }

    private class TreeModel implements ITreeModel {

        private TreeNode root;
        private final List<QFilter> treeFilter = new ArrayList<>();

        @Override
        public TreeNode getRoot() {
            return root;
        }

        @Override
        public void setRoot(TreeNode root) {
            this.root = root;
        }

        @Override
        public List<QFilter> getTreeFilter() {
            return treeFilter;
        }
    }

    private class TreeView implements ITreeView {

        private final List<TreeNode> nodes = new ArrayList<>();
        private TreeNode focused;

        @Override
        public void deleteAllNodes() {
            nodes.clear();
        }

        @Override
        public void addNode(TreeNode node) {
            nodes.add(node);
        }

        @Override
        public void focusNode(TreeNode node) {
            focused = node;
        }

        @Override
        public void treeNodeClick(String parentId, String nodeId) {
            TreeNodeEvent e = new TreeNodeEvent(FormView.this, parentId, nodeId);
            treePlugins().forEach(p -> p.treeNodeClick(e));
            refresh();
        }
    }

    // ---- the host's part: what a person does on the form

    public void addClickListener(IFormPlugin plugin, String key) {
        clickListeners.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(plugin);
    }

    public void addItemClickListener(IFormPlugin plugin, String key) {
        itemClickListeners.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(plugin);
    }

    /** sets a field (on an entry row when row >= 0) as a person types it */
    public void setValue(String key, Object value, int row) {
        act(() -> {
            if (row < 0) {
                model.setValue(key, value);
            } else {
                model.setValue(key, value, row);
            }
        });
    }

    /** clicks a control: click() on the plug-ins that listen to it */
    public void click(String key) {
        Control control = getControl(key);
        act(() -> {
            for (IFormPlugin p : new ArrayList<>(clickListeners.getOrDefault(key, new LinkedHashSet<>()))) {
                ((AbstractFormPlugin)p).click(new EventObject(control));
            }
        });
    }

    /** clicks a toolbar item: beforeItemClick, then itemClick, then the operation the metadata binds to the item */
    public void itemClick(String toolbar, String item) {
        Set<AbstractFormPlugin> targets = new LinkedHashSet<>();
        for (String key : new String[] {toolbar, item}) {
            itemClickListeners.getOrDefault(key, new LinkedHashSet<>()).forEach(p -> targets.add((AbstractFormPlugin)p));
        }
        if (listEntity != null) {
            targets.addAll(plugins);
        }
        Control source = getControl(toolbar);
        act(() -> {
            BeforeItemClickEvent before = new BeforeItemClickEvent(source, item);
            targets.forEach(p -> p.beforeItemClick(before));
            if (before.isCancel()) {
                return;
            }
            ItemClickEvent e = new ItemClickEvent(source, item);
            targets.forEach(p -> p.itemClick(e));
            JSONObject items = meta == null ? null : meta.getItems();
            if (items != null && items.getString(item) != null) {
                invokeOperation(items.getString(item));
            }
        });
    }

    /** runs an operation as its toolbar button would */
    public OperationResult operate(String key) {
        OperationResult[] result = new OperationResult[1];
        act(() -> result[0] = invokeOperation(key));
        return result[0];
    }

    /** answers the confirm that is open */
    public void answer(MessageBoxResult result) {
        Object[] open = confirm;
        if (open == null) {
            throw new IllegalStateException("no confirm is open");
        }
        confirm = null;
        ConfirmCallBackListener listener = (ConfirmCallBackListener)open[1];
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        act(() -> pluginsFor(listener.getPlugin()).forEach(p -> p.confirmCallBack(e)));
    }

    /** an event sent by a custom control on the client */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        act(() -> plugins.forEach(p -> p.customEvent(e)));
    }

    /** uploads a file with a button: beforeUpload, the attachment service keeps it, afterUpload with its URL */
    public void upload(String buttonKey, String fileName, byte[] content) {
        Button button = getControl(buttonKey);
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", fileName);
        info.put("size", content.length);
        List<Map<String, Object>> infos = new ArrayList<>();
        infos.add(info);
        act(() -> {
            BeforeUploadEvent before = new BeforeUploadEvent(button, infos);
            for (UploadListener l : button.getUploadListeners()) {
                l.beforeUpload(before);
            }
            if (before.isCancel()) {
                return;
            }
            String url = FileServiceFactory.getAttachmentFileService().upload(fileName, content);
            UploadEvent after = new UploadEvent(button, new Object[] {url});
            for (UploadListener l : button.getUploadListeners()) {
                l.afterUpload(after);
            }
        });
    }

    /**
     * Opens the F7 picker of a base-data field (on an entry row when row >= 0): beforeF7Select, then the rows it
     * offers; picks the given pks among them, sets the field and raises afterF7Select.
     */
    public List<DynamicObject> f7(String field, int row, Object... pks) {
        BasedataEdit edit = getControl(field);
        String ref = ((DynamicProperty)edit.getProperty()).getRefEntity();
        ListShowParameter picker = new ListShowParameter();
        picker.setFormId(ref);
        picker.setLookUp(true);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(edit, row, picker);
        pickerRows = null;
        act(() -> {
            for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
                l.beforeF7Select(before);
            }
            if (before.isCancel()) {
                return;
            }
            List<QFilter> filters = new ArrayList<>(picker.getListFilterParameter().getQFilters());
            filters.addAll(before.getCustomQFilters());
            pickerRows = Store.get().query(ref, filters.toArray(new QFilter[0]));
            if (pks.length == 0) {
                return;
            }
            ListSelectedRowCollection picked = new ListSelectedRowCollection();
            for (Object pk : pks) {
                if (pickerRows.stream().noneMatch(r -> Query.compare(r.getPkValue(), pk) == 0)) {
                    throw new IllegalArgumentException(ref + " " + pk + " is not offered by the picker");
                }
                picked.add(new ListSelectedRow(pk));
            }
            Object value = pks.length == 1 && !"mulbasedata".equals(((DynamicProperty)edit.getProperty()).getKind())
                ? pks[0] : pks;
            if (row < 0) {
                model.setValue(field, value);
            } else {
                model.setValue(field, value, row);
            }
            AfterF7SelectEvent after = new AfterF7SelectEvent(edit, picked);
            for (AfterF7SelectListener l : edit.getAfterF7SelectListeners()) {
                l.afterF7Select(after);
            }
        });
        return pickerRows;
    }

    /** clicks a node of the left tree */
    public void nodeClick(String parentId, String nodeId) {
        act(() -> treeView.treeNodeClick(parentId, nodeId));
    }

    /** selects rows of a list by their pks */
    public void select(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            selectedRows.add(new ListSelectedRow(pk));
        }
    }

    /** picks rows in a list opened for selection: they go back to the parent, and the list closes */
    public void pick(Object... pks) {
        select(pks);
        returnDataToParent(getSelectedRows());
        close();
    }

    /** runs the client callback that is due first; gives its name, or null when none is waiting */
    public String runClientCallBack() {
        Object[] next = null;
        for (Object[] cb : clientCallBacks) {
            if (next == null || (Integer)cb[1] < (Integer)next[1]) {
                next = cb;
            }
        }
        if (next == null) {
            return null;
        }
        clientCallBacks.remove(next);
        ClientCallBackEvent e = new ClientCallBackEvent(this, (String)next[0]);
        act(() -> plugins.forEach(p -> p.clientCallBack(e)));
        return (String)next[0];
    }

    // ---- what the view shows

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public Map<String, String> getCaptions() {
        return captions;
    }

    public Map<String, Boolean> getMustInputs() {
        return mustInputs;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    /** the last form shown from this one */
    public FormView getChild() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    public String getConfirm() {
        return confirm == null ? null : (String)confirm[0];
    }

    public List<Object[]> getClientCallBacks() {
        return clientCallBacks;
    }

    public Map<String, String> getPageCacheMap() {
        return pageCache;
    }

    public String getLoading() {
        return loading;
    }

    public List<DynamicObject> getListRows() {
        return listRows;
    }

    /** the rows the last F7 picker offered; null when it was cancelled */
    public List<DynamicObject> getPickerRows() {
        return pickerRows;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    void shown(FormView child) {
        shownForms.add(child);
    }

    /** the operation plug-ins and validators of an operation, run on its data as the platform does */
    private static class Operation {

        static final java.util.Set<String> DATA_TYPES = new java.util.HashSet<>(
            java.util.Arrays.asList("save", "submit", "audit", "delete", "enable", "disable"));

        private final String key;
        private final String type;
        private final JSONObject spec;
        private final DynamicObject[] data;

        Operation(String key, String type, JSONObject spec, DynamicObject[] data) {
            this.key = key;
            this.type = type;
            this.spec = spec;
            this.data = data;
        }

        void run(OperationResult result) {
            List<AbstractOperationServicePlugIn> opPlugins = new ArrayList<>();
            for (String cls : names("plugins")) {
                AbstractOperationServicePlugIn p = Host.newInstance(cls);
                p.setOperationKey(key);
                opPlugins.add(p);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            opPlugins.forEach(p -> p.onPreparePropertys(prepare));
            List<AbstractValidator> validators = new ArrayList<>();
            for (String cls : names("validators")) {
                validators.add(Host.newInstance(cls));
            }
            AddValidatorsEventArgs add = new AddValidatorsEventArgs(validators);
            opPlugins.forEach(p -> p.onAddValidators(add));
            ExtendedDataEntity[] extended = new ExtendedDataEntity[data.length];
            for (int i = 0; i < data.length; i++) {
                extended[i] = new ExtendedDataEntity(data[i]);
            }
            for (AbstractValidator v : validators) {
                v.setDataEntities(extended);
                v.validate();
                result.getErrors().addAll(v.getErrors());
            }
            if (!result.getErrors().isEmpty()) {
                result.setSuccess(false);
                return;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(data);
            opPlugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
            if (before.isCancel()) {
                result.setSuccess(false);
                return;
            }
            for (DynamicObject obj : data) {
                String entity = obj.getDataEntityType().getName();
                if ("delete".equals(type)) {
                    Store.get().delete(entity, obj.getPkValue());
                } else {
                    if ("enable".equals(type) || "disable".equals(type)) {
                        obj.set("enable", "enable".equals(type) ? "1" : "0");
                    } else if ("submit".equals(type) || "audit".equals(type)) {
                        if (obj.getDataEntityType().getProperty("billstatus") != null) {
                            obj.set("billstatus", "submit".equals(type) ? "B" : "C");
                        }
                    }
                    Store.get().save(entity, obj);
                }
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        }

        private List<String> names(String list) {
            JSONArray arr = spec == null ? null : spec.getJSONArray(list);
            return arr == null ? new ArrayList<>() : arr.toJavaList(String.class);
        }
    }
}
