// Stand-in for the platform's custom (HTML) control: the data pushed to the client is kept for the view.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    private final List<Map<String, Object>> sent = new ArrayList<>();

    public void setData(Map<String, Object> data) {
        sent.add(data);
    }

    /** every data map pushed to the client, oldest first */
    public List<Map<String, Object>> getSentData() {
        return sent;
    }
}
