// Stand-in for RxJava's Observable under its obfuscated name: hands on to rx.Observable of RxJava 1.3.8.
package rx;

public class a_2 {
    /** On-subscribe: B gets the subscriber as an e_2 and calls A (next), f (error), rX (completed). */
    public interface a_3 {
        void B(Object subscriber);
    }

    final Observable<Object> observable;

    a_2(Observable<Object> observable) {
        this.observable = observable;
    }

    /** Creates an observable that runs onSubscribe for each subscriber. */
    public static a_2 a(final a_3 onSubscribe) {
        return new a_2(Observable.unsafeCreate(subscriber -> onSubscribe.B(new e_2() {
            @Override
            public void rX() {
                subscriber.onCompleted();
            }

            @Override
            public void f(Throwable e) {
                subscriber.onError(e);
            }

            @Override
            public void A(Object value) {
                subscriber.onNext(value);
            }
        })));
    }

    /** subscribeOn */
    public a_2 b(Scheduler scheduler) {
        return new a_2(observable.subscribeOn(scheduler));
    }

    /** observeOn */
    public a_2 a(Scheduler scheduler) {
        return new a_2(observable.observeOn(scheduler));
    }

    /** Subscribes observer to observable. */
    public static f_2 a(final e_2 observer, a_2 observable) {
        return new f_2(observable.observable.subscribe(new Observer<Object>() {
            @Override
            public void onCompleted() {
                observer.rX();
            }

            @Override
            public void onError(Throwable e) {
                observer.f(e);
            }

            @Override
            public void onNext(Object value) {
                observer.A(value);
            }
        }));
    }
}
