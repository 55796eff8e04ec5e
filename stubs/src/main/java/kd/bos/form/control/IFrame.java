// Stand-in for the platform's iframe control.
package kd.bos.form.control;

public class IFrame extends Control {

    private String src;

    public void setSrc(String url) {
        this.src = url;
    }

    public String getSrc() {
        return src;
    }
}
