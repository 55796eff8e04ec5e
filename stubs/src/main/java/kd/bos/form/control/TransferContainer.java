// Stand-in for the platform's two-list transfer picker: the options offered and the ones the user moved across.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.transfer.TransferNode;

public class TransferContainer extends Control {

    private List<TransferNode> nodes = new ArrayList<>();
    private List<String> selectedIds = new ArrayList<>();
    private List<Object> selectedData;

    public void setTransferListData(List<TransferNode> nodes, List<String> selectedIds) {
        this.nodes = new ArrayList<>(nodes);
        this.selectedIds = selectedIds == null ? new ArrayList<>() : new ArrayList<>(selectedIds);
    }

    public List<TransferNode> getNodes() {
        return nodes;
    }

    public List<String> getSelectedIds() {
        return selectedIds;
    }

    /** what the user moved to the right: maps with id and text; null until the user changes it */
    public List<Object> getSelectedData() {
        return selectedData;
    }

    public void setSelectedData(List<Object> selectedData) {
        this.selectedData = selectedData;
    }
}
