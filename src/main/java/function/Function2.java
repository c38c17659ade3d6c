/*
 * Single-method callback that combines a P1 and a P2 into a result.
 */
package function;

public interface Function2<P1, P2, R> {
    R apply(P1 p1, P2 p2);
}
