/*
 * Bridges the service's broadcasts to java.util.Observable: the constructor registers a receiver
 * on the given context for BROADCAST_ACTION, and each intent carrying extras has its data extra
 * stored as the last value and pushed to every observer.
 */
package ru.beltabex.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Observable;

// Receives long polling broadcasts and passes their data to observers
public class LongPollingObservable extends Observable {

    /**
     * Must equal the action on the service's intent, or no broadcast reaches the receiver.
     */
    public static final String BROADCAST_ACTION = "ru.beltabex.backend.LongPollingObservable";

    public static final String VALUE_NEW_MESSAGE = "newmess";
    public static final String VALUE_NEW_SYMPATHY = "like_new";
    public static final String VALUE_NEW_MEETINGS = "look_new";

    public static final String EXP_DATA = "data";

    private Object mLastData = null;

    public boolean changedMeetings = false;
    public boolean changedSympahty = false;

    public LongPollingObservable(Context context) {
        IntentFilter filter = new IntentFilter(BROADCAST_ACTION);
        context.registerReceiver(mBroadcastReceiver, filter);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without extras are ignored and leave the last value unchanged.
            if (intent == null || intent.getExtras() == null) {
                return;
            }

            mLastData = intent.getExtras().get(EXP_DATA);

            // Observable only notifies after setChanged, so without it observers would receive
            // nothing.
            setChanged();
            notifyObservers(mLastData);
        }
    };

    public Object getLastData() {
        return mLastData;
    }

}
