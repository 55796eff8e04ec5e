// Stand-in for the platform's base of all controls: a key on a view.
package kd.bos.form.control;

import kd.bos.host.FormView;

public class Control {

    protected String key;
    protected FormView view;

    /** called by the view that creates the control */
    public void init(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public FormView getView() {
        return view;
    }
}
