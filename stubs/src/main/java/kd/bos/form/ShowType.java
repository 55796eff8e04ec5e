// Stand-in for the platform's show mode.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer, NonModal
}
