/*
 * Turns the broadcast intents that match a filter into an RxJava Observable. Each subscription
 * registers its own receiver on the given context and emits every matching intent on the thread
 * that delivers broadcasts. It unregisters when disposed, and the stream never completes on its
 * own.
 */
package ru.quavinia.android.utils.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.reactivex.Observable;

public class RxReceivers {

    /**
     * Registers a receiver on subscribe and unregisters it on dispose. A sticky broadcast, such as
     * CONNECTIVITY_ACTION, is delivered at once after registering.
     */
    public static Observable<Intent> fromIntentFilter(IntentFilter filter, Context context) {
        return Observable.create(emitter -> {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    emitter.onNext(intent);
                }
            };
            context.registerReceiver(receiver, filter);
            // Dispose runs this cancellable, so each subscriber unregisters only the receiver it
            // created.
            emitter.setCancellable(() -> context.unregisterReceiver(receiver));
        });
    }
}
