// Stand-in for the platform's combo property: a field with its list of items from the metadata.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.ComboItem;

public class ComboProp extends DynamicProperty {

    private final List<ComboItem> comboItems;

    public ComboProp(String name, String type, String caption, Object defaultValue, List<ComboItem> comboItems) {
        super(name, type, caption, defaultValue);
        this.comboItems = comboItems;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
