// Stand-in for the platform's rich-text editor control.
package kd.bos.form.control;

public class RichTextEditor extends Control {

    private String text;

    public void setText(String html) {
        this.text = html;
    }

    public String getText() {
        return text;
    }
}
