// Stand-in for the platform's simple property: a field with its kind (text, combo, basedata:<entity>, ...).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String kind;
    private final String refEntity;
    private final LocaleString displayName;
    private final Object defaultValue;
    private boolean extend;

    public DynamicProperty(String name, String type, String caption, Object defaultValue) {
        this.name = name;
        // Splits the type at its first colon, so "basedata:bos_org" gives kind basedata and
        // refEntity bos_org, and a type with no colon leaves refEntity null.
        int colon = type.indexOf(':');
        this.kind = colon < 0 ? type : type.substring(0, colon);
        this.refEntity = colon < 0 ? null : type.substring(colon + 1);
        this.displayName = new LocaleString(caption == null ? name : caption);
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    /** text, combo, boolean, integer, decimal, date, multilang, basedata, mulbasedata */
    public String getKind() {
        return kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /** an ISV extension field */
    public boolean isExtend() {
        return extend;
    }

    public void setExtend(boolean extend) {
        this.extend = extend;
    }

    public boolean isBasedata() {
        return "basedata".equals(kind);
    }
}
