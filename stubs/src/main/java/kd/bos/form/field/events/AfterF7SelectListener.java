// Stand-in for the platform's listener called after rows are picked in an F7 picker.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent e);
}
