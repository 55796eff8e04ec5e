// Stand-in for the platform's filter-condition grid: its entity, fields and condition.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;

public class FilterGrid extends Control {

    private String entityNumber;
    private List<String> filterFieldKeys = new ArrayList<>();
    private FilterCondition condition = new FilterCondition();
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setFilterFieldKeys(List<String> keys) {
        this.filterFieldKeys = new ArrayList<>(keys);
    }

    public List<String> getFilterFieldKeys() {
        return filterFieldKeys;
    }

    public void SetValue(FilterCondition condition) {
        this.condition = condition == null ? new FilterCondition() : condition;
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(condition);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener l) {
        f7Listeners.add(l);
    }

    public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    public void addClickListener(IFormPlugin l) {
        view.addClickListener(l, key);
    }
}
