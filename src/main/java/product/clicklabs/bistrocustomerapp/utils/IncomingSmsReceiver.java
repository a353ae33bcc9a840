/*
 * Receives SMS broadcasts and passes each message's sender and body to whichever SMSSetter is
 * stored in the static field.
 */
package product.clicklabs.bistrocustomerapp.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import product.clicklabs.bistrocustomerapp.interfaces.SMSSetter;

/**
 * Hands each incoming SMS (sender, body) to the screen waiting for the OTP.
 */
public class IncomingSmsReceiver extends BroadcastReceiver {

    /**
     * While this is null, onReceive returns before reading the intent, so messages that arrive
     * then are dropped.
     */
    public static SMSSetter smsSetter;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (smsSetter == null) {
            return;
        }
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) {
            return;
        }
        // A multi-part broadcast yields several messages, so the setter is called once per
        // non-null part, not once for the joined text.
        for (SmsMessage message : messages) {
            if (message != null) {
                smsSetter.setMessage(message.getDisplayOriginatingAddress(), message.getDisplayMessageBody());
            }
        }
    }
}
