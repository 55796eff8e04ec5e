// Stand-in for one option of a transfer picker.
package kd.bos.form.transfer;

public class TransferNode {

    private String id;
    private String text;
    private Boolean disabled;

    public TransferNode() {
    }

    public TransferNode(String id, String text, Boolean disabled) {
        this.id = id;
        this.text = text;
        this.disabled = disabled;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }
}
