/*
 * A Component holding other Components in an ArrayList filled, in order, from the constructor's
 * varargs; DEFAULT wraps Components.DEFAULT.
 */
package app.composite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class CompositeList implements Component {
    public static final Component DEFAULT = new CompositeList(app.components.Components.DEFAULT);
    private final Collection<Component> items;

    public CompositeList(Component... components) {
        items = new ArrayList<>(components.length);
        items.addAll(Arrays.asList(components));
    }
}
