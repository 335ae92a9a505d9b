// Stand-in for RxJava's Subscription under its obfuscated name: holds the real rx.Subscription.
package rx;

public class f_2 {
    public final Subscription subscription;

    f_2(Subscription subscription) {
        this.subscription = subscription;
    }
}
