// Stand-in for the platform's parameters of a list form being opened (also the F7 picker).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private final FilterParameter listFilterParameter = new FilterParameter();
    private final FilterParameter treeFilterParameter = new FilterParameter();
    private boolean multiSelect;
    private boolean lookUp;
    private Object[] selectedRows;

    public FilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public FilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** the rows selected when the list opens */
    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }
}
