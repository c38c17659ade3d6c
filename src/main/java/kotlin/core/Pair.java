/*
 * An immutable holder of two values. component1 and component2 return the same values as the
 * getters. equals and hashCode both combine the two parts, and toString prints them as "(first,
 * second)".
 */
package kotlin.core;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

/**
 * Pair of two values with value semantics.
 */
public final class Pair<A, B> implements Serializable {
    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public final A getFirst() {
        return first;
    }

    public final B getSecond() {
        return second;
    }

    public final A component1() {
        return first;
    }

    public final B component2() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Matches any Pair, whatever its type arguments. Both parts are compared with
        // Intrinsics.areEqual.
        if (!(o instanceof Pair)) return false;

        Pair other = (Pair) o;
        if (!Intrinsics.areEqual(this.first, other.first))
            return false;
        if (!Intrinsics.areEqual(this.second, other.second))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A null part counts as 0. For example, part hashes of 1 and 2 give 1 × 31 + 2 = 33.
        int result = first == null ? 0 : first.hashCode();
        result = result * 31;
        result += second == null ? 0 : second.hashCode();
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        // Null parts print as "null", so Pair("a", null) prints "(a, null)".
        sb.append(first);
        sb.append(", ");
        sb.append(second);
        sb.append(")");
        return sb.toString();
    }
}
