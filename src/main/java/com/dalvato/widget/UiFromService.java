/*
 * Lets any thread show a toast on the thread that built this handler: makeText packs the text and
 * duration into a message, and dispatchMessage unpacks it there.
 */
package com.dalvato.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.app.AppConfig;

public class UiFromService extends Handler {

    private static final String TAG = "UiFromService - ";

    private static final int ACTION_TOAST_MAKETEXT = 1;

    private Context mContext;

    public UiFromService(Context a_Context) {
        // The no-argument Handler constructor binds to the calling thread's Looper, so build this
        // on the thread that should show toasts.
        super();
        mContext = a_Context;
    }

    @Override
    public void dispatchMessage(Message msg) {
        if (AppConfig.DEBUG) {
            Log.d("MOBILEBACKUP", TAG + "dispatchMessage");
        }
        switch (msg.what) {
        case ACTION_TOAST_MAKETEXT:
            if (AppConfig.DEBUG) {
                Log.d("MOBILEBACKUP", TAG + "ACTION_TOAST_MAKETEXT (CharSequence) msg.obj " + (CharSequence)msg.obj);
            }
            // arg1 carries the duration passed to makeText, such as Toast.LENGTH_SHORT.
            Toast.makeText(mContext, (CharSequence)msg.obj, msg.arg1).show();
            break;
        default:
            break;
        }
    }

    public void makeText(Context a_context, int ResId, int a_duration) {
        CharSequence lText = a_context.getResources().getString(ResId);

        makeText(a_context, lText, a_duration);
    }

    public void makeText(Context a_context, CharSequence a_text, int a_duration) {

        // Null contexts and null or empty text are dropped. a_context is only checked here; the
        // toast uses the constructor's context.
        if (a_context == null || TextUtils.isEmpty(a_text)) {
            if (AppConfig.DEBUG) {
                Log.e("MOBILEBACKUP_SRV", TAG + "makeText " + "a_text null");
            }
            return;
        }

        // Message.obtain takes a message from the pool rather than allocating one.
        Message msg = Message.obtain();
        msg.obj = a_text;
        msg.arg1 = a_duration;
        msg.what = ACTION_TOAST_MAKETEXT;

        sendMessage(msg);
    }

}
