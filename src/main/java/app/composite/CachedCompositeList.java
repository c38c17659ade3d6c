/*
 * Extends CompositeList with a per-instance map from integer keys to label strings.
 */
package app.composite;

import java.util.HashMap;

public class CachedCompositeList extends CompositeList {
    private final HashMap<Integer, String> labels = new HashMap<>();

    public CachedCompositeList(Component... components) {
        super(components);
    }
}
