// Stand-in for the platform's row list: entry rows or query results.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType itemType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    /** appends a new row of the item type and returns it */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType == null ? new DynamicObjectType("row") : itemType);
        add(row);
        return row;
    }

    public int getRowCount() {
        return size();
    }
}
