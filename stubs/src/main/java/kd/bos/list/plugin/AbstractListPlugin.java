// Stand-in for the platform's base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    protected ListSelectedRowCollection getSelectedRows() {
        return ((IListView)getView()).getSelectedRows();
    }

    public void setFilter(SetFilterEvent e) {
    }
}
