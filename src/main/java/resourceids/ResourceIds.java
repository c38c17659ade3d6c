/*
 * Holds one integer constant, assigned once in a static initializer.
 */
package resourceids;

public final class ResourceIds{

    public static final int resourceId;

    static{
        resourceId = 2131297088;
    }
}
