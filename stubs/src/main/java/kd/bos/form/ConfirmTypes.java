// Stand-in for the platform's kind of confirm dialog.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
