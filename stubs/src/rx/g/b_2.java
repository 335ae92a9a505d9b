// Stand-in for RxJava's CompositeSubscription under its obfuscated name: hands on to rx.subscriptions.CompositeSubscription.
package rx.g;

import rx.f_2;
import rx.subscriptions.CompositeSubscription;

public class b_2 {
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /** add */
    public void a(f_2 subscription) {
        subscriptions.add(subscription.subscription);
    }

    /** clear: unsubscribes all, stays usable */
    public void vC() {
        subscriptions.clear();
    }
}
