// Stand-in for the platform's HTML content control.
package kd.bos.form.control;

public class Html extends Control {

    private String content;

    public void setConent(String html) {
        this.content = html;
    }

    public String getContent() {
        return content;
    }
}
