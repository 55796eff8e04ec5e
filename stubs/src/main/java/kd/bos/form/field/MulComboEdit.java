// Stand-in for the platform's multi-select combo field control.
package kd.bos.form.field;

public class MulComboEdit extends ComboEdit {
}
