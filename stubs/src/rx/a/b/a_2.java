// Stand-in for RxAndroid's AndroidSchedulers under its obfuscated name: a scheduler on Android's main looper.
package rx.a.b;

import android.os.Handler;
import android.os.Looper;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public class a_2 {
    /** mainThread */
    public static Scheduler vI() {
        return Schedulers.from(runnable -> new Handler(Looper.getMainLooper()).post(runnable));
    }
}
