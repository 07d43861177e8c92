/*
 * Starts Play services SMS retrieval, either automatic retrieval or the user-consent flow, and
 * reports to the listener whether the start request succeeded or failed. Both start methods need a
 * non-null context, and each stores the new start task in the shared task field, replacing the
 * previous one.
 */
package ru.quavinia.android.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class SMSAutoHelper {

    /**
     * Class.toString() yields "class " followed by the fully qualified name, and that is what the
     * logs show.
     */
    private final String tag = SMSAutoHelper.class.toString();

    Context context;
    /**
     * Set only by the one-tap path. The automatic path uses a local client.
     */
    SmsRetrieverClient retrieverClient;
    SMSListener listener;
    /**
     * Holds the task of the most recent start call, whichever method made it.
     */
    Task<Void> task;

    public SMSAutoHelper(SMSListener listener, Context context)
    {
        this.listener = listener;
        this.context = context;
    }

    public interface SMSListener {
        void onSuccess();
        void onFailure(Exception e);
    }

    /**
     * With a null context it only logs, and the listener is never called.
     */
    public void startAutoSmsReceive() {
        Log.d(tag, "----------------> startAutoSmsReceive()");
        if (context != null) {
            SmsRetrieverClient client = SmsRetriever.getClient(context);
            task = client.startSmsRetriever();
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // Signals only that retrieval started. The listener must be non-null by the
                    // time the task completes.
                    listener.onSuccess();
                    Log.d(tag, "---------> Successfully started auto sms retriever");
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    listener.onFailure(e);
                    Log.e(tag, "---------> Failed to start auto sms retriever: e = " + e);
                }
            });
        } else {
            Log.e(tag, "-----------> getContext() is null !");
        }
    }

    public void startOneTapSmsReceive() {
        Log.d(tag, "----------------> startOneTapSmsReceive()");
        if (context != null) {
            retrieverClient = SmsRetriever.getClient(context);
            // Passing null as the sender means messages from any sender qualify for the consent
            // prompt.
            task = retrieverClient.startSmsUserConsent(null);
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    listener.onSuccess();
                    Log.d(tag, "---------> Successfully started one tap sms retriever");
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    listener.onFailure(e);
                    Log.e(tag, "---------> Failed to start one tap sms retriever: e = " + e);
                }
            });
        } else {
            Log.e(tag, "-----------> getContext() is null !");
        }
    }
}
