package com.nortedor.nortedor;

/**
 * Action codes stored as integers in the rules table's actionid column. Renumbering them changes
 * the meaning of stored rules.
 */
public class TraversalRule {

    /** Traverse, parse and store. */
    public final static int FollowHtml = 0;

    /** Do not traverse, store. */
    public final static int Leaf = 1;

    /** Do not traverse, do not store. */
    public final static int Avoid = 2;

    /** Traverse, store if HTML. */
    public final static int Follow = 3;

    /** Do not traverse, store if HTML. */
    public final static int LeafHtml = 4;

    protected TraversalRule() {
    }
}
