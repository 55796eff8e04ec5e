// Stand-in for the data of a list's left tree.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {

    TreeNode getRoot();

    void setRoot(TreeNode root);

    List<QFilter> getTreeFilter();
}
