// Stand-in for the platform's argument of afterF7Select: the rows picked.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ListSelectedRowCollection selectedRows;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection selectedRows) {
        super(source);
        this.selectedRows = selectedRows;
    }

    public ListSelectedRow getListSelectedRow() {
        return selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return selectedRows;
    }
}
