/*
 * Receives incoming SMS broadcasts, joins the message parts into one body and passes it on as an
 * "sms" request through Client.call on the Client.IO executor. goAsync keeps the broadcast alive
 * until the background call finishes, and any exception is reported through Client.failure with a
 * tag built from the exception class name.
 */
package com.garvaro.repose;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import org.json.JSONObject;

public final class Sms extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            // A single null part drops the whole message rather than forwarding a partial body.
            if (message == null || message.getMessageBody() == null) return;
            body.append(message.getMessageBody());
            // Checked after each append, so reading stops as soon as the joined parts exceed 4096
            // characters.
            if (body.length() > 4096) return;
        }
        PendingResult result = goAsync();
        Client.IO.execute(() -> {
            try {
                Client.call(new JSONObject().put("op", "sms")
                        .put("message", body.toString()));
            } catch (Exception e) {
                Client.failure(context, "sms_" + e.getClass().getSimpleName());
            } finally {
                // Runs in finally so the broadcast is released even when the call or the failure
                // report throws.
                result.finish();
            }
        });
    }
}
