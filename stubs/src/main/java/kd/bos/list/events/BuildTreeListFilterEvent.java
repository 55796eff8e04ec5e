// Stand-in for the platform's argument of buildTreeListFilter.
package kd.bos.list.events;

import java.util.EventObject;

public class BuildTreeListFilterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public BuildTreeListFilterEvent(Object source) {
        super(source);
    }
}
