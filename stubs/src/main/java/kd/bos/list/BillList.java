// Stand-in for the platform's list control of a list form.
package kd.bos.list;

import kd.bos.form.control.Control;

public class BillList extends Control {

    private final FilterParameter filterParameter = new FilterParameter();

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void refreshData() {
        view.refresh();
    }

    public void refresh() {
        view.refresh();
    }

    public void clearSelection() {
        view.clearSelection();
    }
}
