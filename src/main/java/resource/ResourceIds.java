/*
 * Groups integer resource identifiers as constants that other code references by name.
 */
package resource;

public final class ResourceIds {
    public static final int attr7f04002c = 2130968620;
    public static final int attr7f04010f = 2130968847;
    public static final int attr7f040195 = 2130968981;
}
