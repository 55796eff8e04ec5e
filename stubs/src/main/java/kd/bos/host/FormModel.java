// Part of the platform stand-in: the data model of an open form; a changed value raises propertyChanged on the plug-ins.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModel implements IDataModel {

    private final FormView view;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private final java.util.Map<DynamicObjectCollection, Integer> currentRows = new java.util.IdentityHashMap<>();

    FormModel(FormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String key) {
        DynamicObjectCollection rows = rowsOf(key);
        return rows == null || rows.isEmpty() ? dataEntity.get(key) : getValue(key, currentRow(rows));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObjectCollection rows = rowsOf(key);
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicObjectCollection rows = rowsOf(key);
        if (rows != null && !rows.isEmpty()) {
            // a field of an entry, named without a row, is the entry's current row, as on the platform
            setValue(key, value, currentRow(rows));
            return;
        }
        change(dataEntity, dataEntity.getDataEntityType().getProperty(key), key, value, -1);
    }

    /** the entry's current row: the row last created, else the first */
    private int currentRow(DynamicObjectCollection rows) {
        Integer row = currentRows.get(rows);
        return row == null || row >= rows.size() ? 0 : row;
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObjectCollection rows = rowsOf(key);
        if (rows == null) {
            setValue(key, value);
            return;
        }
        if (row < 0 || row >= rows.size()) {
            throw new IndexOutOfBoundsException(key + " has no row " + row);
        }
        change(rows.get(row), rows.getDynamicObjectType().getProperty(key), key, value, row);
    }

    private void change(DynamicObject target, IDataEntityProperty p, String key, Object value, int row) {
        Object newValue = convert(p, value);
        Object oldValue = target.get(key);
        target.set(key, newValue);
        if (Objects.equals(Query.plain(oldValue), Query.plain(newValue)) && !(newValue instanceof DynamicObjectCollection)) {
            return;
        }
        dataChanged = true;
        IDataEntityProperty property = p != null ? p : new DynamicProperty(key, "text", key, null);
        PropertyChangedArgs args = new PropertyChangedArgs(property,
            new ChangeData[] {new ChangeData(row, oldValue, target.get(key))});
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.propertyChanged(args);
        }
    }

    /** a value as the field holds it: a reference as its record, texts as String, and so on */
    private static Object convert(IDataEntityProperty p, Object value) {
        if (!(p instanceof DynamicProperty)) {
            return value;
        }
        DynamicProperty dp = (DynamicProperty)p;
        switch (dp.getKind()) {
            case "basedata":
                if (value == null || value instanceof DynamicObject) {
                    return value;
                }
                return Store.get().find(dp.getRefEntity(), value);
            case "mulbasedata":
                MulBasedataDynamicObjectCollection refs = new MulBasedataDynamicObjectCollection(dp.getRefEntity());
                Object[] pks = value instanceof Object[] ? (Object[])value
                    : value instanceof java.util.Collection ? ((java.util.Collection<?>)value).toArray() : new Object[0];
                for (Object pk : pks) {
                    refs.addRef(pk instanceof DynamicObject ? ((DynamicObject)pk).getPkValue() : pk);
                }
                return refs;
            case "text":
            case "combo":
            case "mulcombo":
                return value == null ? null : value instanceof BigDecimal ? ((BigDecimal)value).toPlainString()
                    : value.toString();
            case "multilang":
                return value == null || value instanceof OrmLocaleValue ? value : new OrmLocaleValue(value.toString());
            case "decimal":
                return value == null || value instanceof BigDecimal ? value
                    : "".equals(value.toString().trim()) ? null : new BigDecimal(value.toString().trim());
            case "integer":
                return value == null || value instanceof Integer ? value
                    : "".equals(value.toString().trim()) ? 0 : new BigDecimal(value.toString().trim()).intValue();
            case "boolean":
                return value instanceof Boolean ? value
                    : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
            case "date":
                return value == null || value instanceof Date ? value : DynamicObject.parseDate(value.toString());
            default:
                return value;
        }
    }

    /** the rows of the entry that holds the field, or null for a header field */
    private DynamicObjectCollection rowsOf(String field) {
        DynamicObjectType type = dataEntity.getDataEntityType();
        if (type.getProperty(field) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp
                && ((EntryProp)p).getDynamicCollectionItemPropertyType().getProperty(field) != null) {
                return dataEntity.getDynamicObjectCollection(p.getName());
            }
        }
        return null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // The includeEntries flag is ignored, and the same record comes back with its entry rows
        // either way, whereas the platform uses the flag to decide whether entry data is included.
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        // The row is added without raising any add-row event on the plug-ins, unlike the platform,
        // whose model tells the form plug-ins when a row is added.
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObjectType type = rows.getDynamicObjectType();
        rows.add(type == null ? new DynamicObject(new DynamicObjectType(entryKey)) : Store.newObject(type));
        dataChanged = true;
        currentRows.put(rows, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        // The row is removed without any delete-row event on the plug-ins and without marking the
        // data changed, unlike the platform, which tells the form plug-ins when a row is deleted.
        getEntryEntity(entryKey).remove(row);
    }

    /** removes the entry rows in which no field holds a value */
    @Override
    public void clearNoDataRow() {
        for (IDataEntityProperty p : dataEntity.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                getEntryEntity(p.getName()).removeIf(FormModel::isEmptyRow);
            }
        }
    }

    private static boolean isEmptyRow(DynamicObject row) {
        for (java.util.Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Object v = Query.plain(e.getValue());
            if (!"id".equals(e.getKey()) && !"seq".equals(e.getKey()) && v != null && !"".equals(v.toString())
                && !Boolean.FALSE.equals(v) && !(v instanceof BigDecimal && ((BigDecimal)v).signum() == 0)
                && !(v instanceof java.util.Collection && ((java.util.Collection<?>)v).isEmpty())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }
}
