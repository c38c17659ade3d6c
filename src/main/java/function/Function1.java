/*
 * Single-method callback that maps one P1 argument to a result.
 */
package function;

public interface Function1<P1, R> {
    R apply(P1 p1);
}
