/*
 * A tree node for the vehicle menu. Creating a node with a parent appends it to that parent's
 * children, so the tree is built by construction alone and sibling order is creation order.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the vehicle menu: the root, a brand, or a package that knows its package id.
 */
public class DiagnosticPackageMenuNode {
    private final DiagnosticPackageMenuNode parent;
    private final String packageId;
    private final List<DiagnosticPackageMenuNode> children = new ArrayList<DiagnosticPackageMenuNode>();

    public DiagnosticPackageMenuNode(DiagnosticPackageMenuNode parent, String packageId) {
        this.parent = parent;
        this.packageId = packageId;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public DiagnosticPackageMenuNode getParent() { return parent; }
    public String getPackageId() { return packageId; }
    /**
     * This returns the live list, not a copy, so removing entries through it changes the tree
     * itself.
     */
    public List<DiagnosticPackageMenuNode> getChildren() { return children; }
}
