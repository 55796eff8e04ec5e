// Stand-in for the platform's view of a list with a left tree.
package kd.bos.list;

public interface ITreeListView {

    ITreeModel getTreeModel();

    ITreeView getTreeView();
}
