/*
 * Pulls a one-time code out of an SMS delivered by the Play services SMS Retriever and
 * rebroadcasts it through BroadcastHelper. Other actions, missing extras and any status other than
 * success end the call quietly.
 */
package net.melsafen.jhub.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.melsafen.jhub.util.BroadcastHelper;

/**
 * SMS retriever receiver: hands the one-time code of a retrieved SMS to the sign-in screens as
 * "SET_OTP_CODE" with the extra "otpCode".
 */
public class SRReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The reads below depend on the extras, so a broadcast without them, or with another
        // action, is dropped here.
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || intent.getExtras() == null)
            return;
        Status status = (Status) intent.getExtras().get(SmsRetriever.EXTRA_STATUS);
        // A timeout or other non-success status carries no message, so nothing is sent.
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS)
            return;
        // String.valueOf turns a missing message into "null", which has no digits and so sends
        // nothing. The match is the first run of 4 to 8 digits, taken greedily: "code 123456"
        // gives "123456", and the 10-digit run "1234567890" gives "12345678".
        Matcher m = Pattern.compile("\\d{4,8}").matcher(String.valueOf(intent.getExtras().getString(SmsRetriever.EXTRA_SMS_MESSAGE)));
        if (m.find()) {
            Intent otp = new Intent("SET_OTP_CODE");
            otp.putExtra("otpCode", m.group());
            BroadcastHelper.sendBroadcast(otp);
        }
    }
}
