/*
 * Takes push intents on the IntentService worker thread and parses their "message" extra as JSON
 * into SonGcmData. Messages with a non-blank action are handed to PushMessageHandler on a
 * background executor. Everything else is dropped; only a parsed message without an action is
 * logged.
 */
package net.melsafen.jhub.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.json.SonGcmData;
import net.melsafen.jpdf.AsyncTask;

public class UpdateNotifyService extends IntentService {

    private static LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("ManagePushMessage");

    public UpdateNotifyService() {
        super(UpdateNotifyService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // Intents without extras or without "message" return silently, without the error log
        // below.
        if (extras == null || extras.isEmpty() || !intent.hasExtra("message"))
            return;

        final SonGcmData sonGcmData = JSonService.gson().fromJson(intent.getStringExtra("message"),
                SonGcmData.class);

        // An action made only of spaces counts as missing.
        if (sonGcmData != null && sonGcmData.getAction() != null && sonGcmData.getAction().trim().length() != 0) {
            AsyncTask.execute(new PushMessageHandler(getBaseContext(), sonGcmData));
        } else {
            log.error("null action. ignored.");
        }
    }
}
