package rentavia.tree;

import java.awt.Image;
import java.util.function.Predicate;

/**
 * A node of MyTreeView, linked as first child, next sibling and parent. Walks from a node go in
 * screen order, child before sibling, so they cover the node, everything below it and everything
 * after it.
 */
public class MyTreeNode {

    public int level;
    public String label;
    public int depth;
    public MyTreeNode parent;
    public MyTreeNode child;
    public MyTreeNode sibling;
    public int childCount;

    private Image image;
    private Image selectedImage;
    private String url;
    private String target;
    private boolean expanded = false;
    private boolean highlighted = false;
    private boolean visited = false;

    public MyTreeNode(int level, String label, Image image, Image selectedImage,
                      String url, String target, String contents) {
        this.level = level;
        this.label = label;
        this.image = image;
        this.selectedImage = selectedImage;
        this.url = url;
        this.target = target;
    }

    public String getUrl() {
        return url;
    }

    public String getTarget() {
        return target;
    }

    public String getText() {
        return label;
    }

    public int getDepth() {
        return depth;
    }

    public Image getIcon() {
        return highlighted ? selectedImage : image;
    }

    public void toggleHighlight() {
        highlighted = !highlighted;
    }

    public boolean isExpandable() {
        return child != null;
    }

    public boolean isExpanded() {
        return expanded && child != null;
    }

    public void toggle() {
        expanded = !expanded;
    }

    public void expand() {
        expanded = true;
    }

    /**
     * Called when a load ends: opens the node so that the level it heads shows.
     */
    public void finish() {
        expanded = true;
    }

    public void collapseAll() {
        expanded = false;
        if (child != null) {
            child.collapseAll();
        }
        if (sibling != null) {
            sibling.collapseAll();
        }
    }

    /**
     * Closes every node under this one that lies deeper than depth.
     */
    public void prune(int depth) {
        for (MyTreeNode node = child; node != null; node = node.sibling) {
            if (node.depth > depth) {
                node.expanded = false;
            }
            node.prune(depth);
        }
    }

    public void markVisited() {
        visited = true;
    }

    public boolean isSpecial() {
        return visited;
    }

    public void markUrl(String url) {
        if (url.equals(this.url)) {
            visited = true;
        }
        if (child != null) {
            child.markUrl(url);
        }
        if (sibling != null) {
            sibling.markUrl(url);
        }
    }

    public MyTreeNode find(String url) {
        return first(node -> url.equals(node.url));
    }

    /**
     * Matches url or label, case ignored.
     */
    public MyTreeNode findLoose(String s) {
        return first(node -> s.equalsIgnoreCase(node.url) || s.equalsIgnoreCase(node.label));
    }

    /**
     * The first node whose child is a placeholder for a sub-tree file not loaded yet.
     */
    public MyTreeNode firstPending() {
        return first(node -> node.child != null
                && (node.child.url.endsWith(".dat") || node.child.url.endsWith(".zip")));
    }

    private MyTreeNode first(Predicate<MyTreeNode> test) {
        if (test.test(this)) {
            return this;
        }
        MyTreeNode node = null;
        if (child != null) {
            node = child.first(test);
        }
        if (node == null && sibling != null) {
            node = sibling.first(test);
        }
        return node;
    }
}
