// Stand-in for the tree control of a list.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public interface ITreeView {

    void deleteAllNodes();

    void addNode(TreeNode node);

    void focusNode(TreeNode node);

    void treeNodeClick(String parentId, String nodeId);
}
