// Stand-in for the platform's value of a multi-basedata field: rows carrying fbasedataid.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(String refEntity) {
        super(rowType(refEntity));
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType) {
        super(rowType);
    }

    private static DynamicObjectType rowType(String refEntity) {
        DynamicObjectType type = new DynamicObjectType("mulbasedata");
        type.addProperty(new DynamicProperty("fbasedataid", "basedata:" + refEntity, null, null));
        return type;
    }

    /** appends a row referring to the record with this pk */
    public void addRef(Object pk) {
        DynamicObject row = addNew();
        row.set("fbasedataid", pk);
        row.set("fbasedataid_id", pk);
    }
}
