/*
 * Sends SMS messages for JS and reports each send outcome as a device event, whose name JS reads
 * from the smsSendEvent constant. JS should call registerSMSSenderReceiver before send, so that a
 * receiver is listening for the SMS_SENT broadcasts the system fires for each message part, and
 * call unRegisterSMSSenderReceiver when it is done. send checks the SEND_SMS permission first.
 * Without the permission it only asks the current activity for it and emits no event.
 */
package com.galbenex.custom_module;

import static android.app.PendingIntent.FLAG_IMMUTABLE;
import static android.app.PendingIntent.FLAG_UPDATE_CURRENT;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DamoaSMSSender extends ReactContextBaseJavaModule {
    private Context context;
    /**
     * Non-null exactly while the receiver is registered; the null checks turn repeated register or
     * unregister calls into no-ops.
     */
    private BroadcastReceiver receiver;

    /**
     * Request code sent along with the SEND_SMS permission request.
     */
    private static int DAMOA_PERMISSIONS_REQUEST_SEND_SMS = 0x201;
    private static final String DAMOA_SMS_SEND_RESULT = "DAMOA_SMS_SEND_RESULT";

    public DamoaSMSSender(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // Exposes the event name so that JS subscribes to the same string this class emits.
        constants.put("smsSendEvent", this.DAMOA_SMS_SEND_RESULT);
        return constants;
    }

    @ReactMethod
    private void registerSMSSenderReceiver() {
        if(receiver != null) return;

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WritableMap params = new WritableNativeMap();
                // The system sets the result code on the sent broadcast. RESULT_OK becomes send:
                // true, and any error code becomes send: false.
                params.putBoolean("send", getResultCode() == Activity.RESULT_OK);
                sendEvent(getReactApplicationContext(), DAMOA_SMS_SEND_RESULT, params);
            }
        };
        // Listens for the custom action used in send's PendingIntent, so the two strings must
        // match.
        this.context.registerReceiver(receiver, new IntentFilter("SMS_SENT"));
    }

    @ReactMethod
    private void unRegisterSMSSenderReceiver() {
        if(receiver == null) return;

        this.context.unregisterReceiver(receiver);
        receiver = null;
    }

    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    @ReactMethod
    private void send(String phoneNumber, String content) {
        int permissionCheck = ActivityCompat.checkSelfPermission(this.context, Manifest.permission.SEND_SMS);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // 문자발송 권한이 있는 경우
            try {
                Intent sentIntent = new Intent("SMS_SENT");
                // Request code 0 with FLAG_UPDATE_CURRENT means every send reuses one
                // PendingIntent.
                PendingIntent sendIndent = PendingIntent.getBroadcast(this.context, 0, sentIntent, FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE);

                SmsManager smsManager = SmsManager.getDefault();
                ArrayList<PendingIntent> sentIndentList = new ArrayList<>();
                // divideMessage splits long text into parts, and the loop lists the same
                // PendingIntent once per part. A three-part message can therefore produce three
                // result events.
                ArrayList<String> dividedBodyList = smsManager.divideMessage(content);
                for (int i = 0; i < dividedBodyList.size(); i++) {
                    sentIndentList.add(sendIndent);
                }
                smsManager.sendMultipartTextMessage(phoneNumber, null, dividedBodyList, sentIndentList, null);
            } catch (Exception e) {
                e.printStackTrace();
                WritableMap params = new WritableNativeMap();
                params.putBoolean("send", false);
                // A failure before the message is handed to the system is reported through the
                // same event with send: false, so JS always sees one result shape.
                sendEvent(getReactApplicationContext(), DAMOA_SMS_SEND_RESULT, params);
            }
        } else {
            // 문자발송 권한 요청
            if(getCurrentActivity() != null)
                getCurrentActivity().requestPermissions(new String[] { Manifest.permission.SEND_SMS }, this.DAMOA_PERMISSIONS_REQUEST_SEND_SMS);
        }
    }

    @NonNull
    @Override
    public String getName() {
        return "DamoaSMSSender";
    }
}
