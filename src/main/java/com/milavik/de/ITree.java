package com.milavik.de;

/**
 * A named node with a settable parent link that can be walked upward, plus an inner job stack
 * string.
 */
public interface ITree {
    public String getName();
    public ITree getParent();
    public void setParent(ITree tree);
    public String getInnerJobStack();
}
