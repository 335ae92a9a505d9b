// Stand-in for RxJava's Observer under its obfuscated name: completed, error, next.
package rx;

public interface e_2 {
    void rX();

    void f(Throwable e);

    void A(Object value);
}
