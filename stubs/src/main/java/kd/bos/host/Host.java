// Part of the platform stand-in: the host's part. Opens forms the way the platform does and tells what a view shows.
package kd.bos.host;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public final class Host {

    private Host() {
    }

    /** where the temp file cache and the attachment service keep their files */
    public static Path filesFolder() {
        return Paths.get(System.getProperty("kd.files", System.getProperty("java.io.tmpdir") + "/kd-host-files"));
    }

    /** opens a form as a new record */
    public static FormView open(String formId, Map<String, Object> params) {
        return open(formId, null, params);
    }

    /** opens a form on the record with this pk (a new record when pk is null) */
    public static FormView open(String formId, Object pk, Map<String, Object> params) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        // the project's forms belong to the bdm app, whose menu opens them
        p.setAppId("bdm");
        p.setPkId(pk);
        if (params != null) {
            p.getCustomParams().putAll(params);
        }
        return open(p, null);
    }

    /** opens a form with its plug-ins from the metadata and raises the opening events */
    public static FormView open(FormShowParameter p, FormView parent) {
        if (parent != null) {
            // custom parameters travel to the client and back as JSON
            for (Map.Entry<String, Object> e : p.getCustomParams().entrySet()) {
                e.setValue(JSON.toJSON(e.getValue()));
            }
        }
        FormView view = new FormView(Metadata.find(p.getFormId()), p, parent);
        if (parent != null) {
            parent.shown(view);
        }
        view.open();
        return view;
    }

    static Object pkOf(FormShowParameter p) {
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter)p).getPkId() : null;
        return pk == null || "".equals(pk.toString()) || "0".equals(pk.toString()) ? null : pk;
    }

    @SuppressWarnings("unchecked")
    static <T> T newInstance(String className) {
        try {
            return (T)Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** what a person sees on the view: field values, states, messages and the forms it opened */
    public static String describe(FormView view) {
        StringBuilder sb = new StringBuilder();
        sb.append("form ").append(view.getFormId()).append(" (").append(view.getStatus()).append(')')
            .append(view.isClosed() ? " closed" : "").append('\n');
        DynamicObject data = view.getModel().getDataEntity();
        for (IDataEntityProperty p : view.isList() ? new ArrayList<IDataEntityProperty>()
            : data.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    sb.append("  ").append(p.getName()).append('[').append(i).append("] ").append(row(rows.get(i)))
                        .append('\n');
                }
            } else if (!"id".equals(p.getName()) || data.getPkValue() != null && Query.compare(data.getPkValue(), 0L) != 0) {
                sb.append("  ").append(p.getName()).append(" = ").append(text(data.get(p.getName()))).append('\n');
            }
        }
        line(sb, "visible", view.getVisible());
        line(sb, "enabled", view.getEnabled());
        line(sb, "captions", view.getCaptions());
        line(sb, "must input", view.getMustInputs());
        for (Map.Entry<String, Control> c : view.getControls().entrySet()) {
            Object shown = null;
            if (c.getValue() instanceof ComboEdit) {
                List<String> items = new ArrayList<>();
                for (ComboItem item : ((ComboEdit)c.getValue()).getComboItems()) {
                    items.add(item.getValue());
                }
                shown = "items " + items;
            } else if (c.getValue() instanceof Label) {
                shown = ((Label)c.getValue()).getText();
            } else if (c.getValue() instanceof Html) {
                shown = ((Html)c.getValue()).getContent();
            } else if (c.getValue() instanceof RichTextEditor) {
                shown = ((RichTextEditor)c.getValue()).getText();
            } else if (c.getValue() instanceof IFrame) {
                shown = ((IFrame)c.getValue()).getSrc();
            } else if (c.getValue() instanceof CustomControl && !((CustomControl)c.getValue()).getSentData().isEmpty()) {
                List<Map<String, Object>> sent = ((CustomControl)c.getValue()).getSentData();
                shown = "sent " + JSON.toJSONString(sent.get(sent.size() - 1));
            }
            if (shown != null) {
                sb.append("  control ").append(c.getKey()).append(": ").append(shown).append('\n');
            }
        }
        line(sb, "page cache", view.getPageCacheMap());
        for (String n : view.getNotifications()) {
            sb.append("  ").append(n).append('\n');
        }
        if (view.getConfirm() != null) {
            sb.append("  confirm open: ").append(view.getConfirm()).append('\n');
        }
        for (FormView child : view.getShownForms()) {
            OpenStyle style = child.getFormShowParameter().getOpenStyle();
            sb.append("  shown: ").append(child.getFormId()).append(' ')
                .append(style.getShowType() == ShowType.InContainer ? "in " + style.getTargetKey() + ' ' : "")
                .append(JSON.toJSONString(child.getFormShowParameter().getCustomParams()))
                .append(child.isClosed() ? " (closed)" : "").append('\n');
        }
        if (view.getReturnData() != null) {
            sb.append("  returned: ").append(JSON.toJSONString(view.getReturnData())).append('\n');
        }
        for (Object[] cb : view.getClientCallBacks()) {
            sb.append("  callback waiting: ").append(cb[0]).append(" in ").append(cb[1]).append(" ms\n");
        }
        for (String url : view.getOpenedUrls()) {
            sb.append("  url opened: ").append(url).append('\n');
        }
        if (!view.getListRows().isEmpty()) {
            sb.append("  list rows: ").append(pks(view.getListRows())).append('\n');
        }
        if (view.getPickerRows() != null) {
            sb.append("  picker offers: ").append(pks(view.getPickerRows())).append('\n');
        }
        return sb.toString();
    }

    private static void line(StringBuilder sb, String name, Map<String, ?> map) {
        if (!map.isEmpty()) {
            sb.append("  ").append(name).append(": ").append(map).append('\n');
        }
    }

    private static List<String> pks(List<DynamicObject> rows) {
        List<String> result = new ArrayList<>();
        for (DynamicObject row : rows) {
            result.add(text(row));
        }
        return result;
    }

    private static String row(DynamicObject row) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            sb.append(e.getKey()).append('=').append(text(row.get(e.getKey()))).append(' ');
        }
        return sb.toString().trim();
    }

    /** a value as a person reads it; a record by its number (or name) and id */
    public static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject)v;
            Object label = obj.getValues().get("number");
            if (label == null || "".equals(label.toString())) {
                label = obj.getValues().get("name");
            }
            return (label == null || "".equals(label.toString()) ? "" : label + " ") + "#" + obj.getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection)v) {
                items.add(row.getValues().containsKey("fbasedataid") ? text(row.get("fbasedataid")) : text(row));
            }
            return items.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal)v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date)v);
        }
        return v == null ? "null" : "\"" + v + "\"";
    }
}
