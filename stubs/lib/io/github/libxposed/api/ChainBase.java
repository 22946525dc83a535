// Stands in for the libxposed API (not served); written from this module's callers only.
package io.github.libxposed.api;

// Java, so callers see thisObject as a platform type: they use it both as nullable and as non-null.
public class ChainBase {
    private final Object thisObject;

    ChainBase(Object thisObject) {
        this.thisObject = thisObject;
    }

    public Object getThisObject() {
        return thisObject;
    }
}
