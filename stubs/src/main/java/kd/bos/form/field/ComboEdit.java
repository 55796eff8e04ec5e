// Stand-in for the platform's combo field control: the items it offers are shown by the view.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.ComboProp;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = new ArrayList<>(items);
    }

    /** the items offered now: those set by code, else those of the metadata */
    public List<ComboItem> getComboItems() {
        if (comboItems == null && getProperty() instanceof ComboProp) {
            return ((ComboProp)getProperty()).getComboItems();
        }
        return comboItems == null ? new ArrayList<>() : comboItems;
    }
}
