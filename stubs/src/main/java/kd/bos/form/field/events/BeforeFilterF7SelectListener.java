// Stand-in for the platform's listener called before an F7 opens inside a filter grid.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent e);
}
