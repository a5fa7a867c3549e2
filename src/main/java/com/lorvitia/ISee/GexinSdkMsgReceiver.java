/*
 * Receives broadcasts from a push SDK and branches on the integer "action" extra. For action 10001
 * it splits a comma-separated payload of KEY-value items into instance fields and forwards them as
 * extras to a newly started check_db activity. For 10002 it copies the received client id into
 * static fields of MCamView and of this class, then posts a notification whose text depends on
 * whether the id is null. Action 10006 only logs its result fields, and other actions are ignored.
 */
package com.lorvitia.ISee;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class GexinSdkMsgReceiver extends BroadcastReceiver {

    private static final String _TAG = "GexinSdkMsgReceiver";

    private static final String PREFERENCES = "com.yescam.YESCAM";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Static, so the id stored by the 10002 branch is kept beyond this receiver instance.
     */
    public static String client_id;
	/**
	 * Filled only from the payload keys CID, MSG, TE, TS and PB; a key missing from a payload
	 * leaves the field as it was on this instance.
	 */
	String push_camID;
	String msg;
	String triggerEvents;
	String camName;
	String timestamp;
	String playback;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        
        Log.d("GexinSdkDemo", "onReceive() action=" + bundle.getInt("action") );
        switch (bundle.getInt("action")) {
        case 10001:
            // 获取透传数据
            byte[] payload = bundle.getByteArray("payload");

            if (payload != null) {

                // The payload bytes are decoded with the platform default charset before
                // splitting. For example, "CID-123456789,MSG-motion" gives push_camID "123456789"
                // and msg "motion". Keys are matched case-sensitively, and unknown keys are
                // skipped.
                String[] data = new String(payload).split(",");

                for(int i = 0; i < data.length; i++){
					// Only the text between the first and second '-' is kept as the value; an
					// item with no value sets nothing.
					String[] data_split = data[i].split("-");
					if (data_split.length < 2) continue;
					if(data_split[0].equals("CID")) {
						push_camID = data_split[1];
					}
					if(data_split[0].equals("MSG")) {
						msg = data_split[1];
					}
					if(data_split[0].equals("TE")) {
						triggerEvents = data_split[1];
					}
					if(data_split[0].equals("TS")) {
						timestamp = data_split[1];
					}
					if(data_split[0].equals("PB")) {
						playback = data_split[1];
					}
				}

                // Every extra is put even when its field is null. Two keys are renamed on the way:
                // TE goes out as "trigger_string" and PB as "get_playback_time".
                Intent intent_1 = new Intent(context, check_db.class);
                Bundle bundle_1 = new Bundle();
				bundle_1.putSerializable("msg", msg);
				bundle_1.putSerializable("push_camID", push_camID);
				bundle_1.putSerializable("trigger_string", triggerEvents);
				bundle_1.putSerializable("camName", camName);
				bundle_1.putSerializable("get_playback_time", playback);
				bundle_1.putSerializable("timestamp", timestamp);
                intent_1.putExtras(bundle_1);
				// A receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed;
				// without it startActivity throws.
				intent_1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
										Intent.FLAG_ACTIVITY_NO_ANIMATION |
										Intent.FLAG_FROM_BACKGROUND);
				context.startActivity(intent_1);
				Log.d("GexinSdkDemo", "Got Payload:" + push_camID);
            }
            break;

        case 10002:
            // 获取ClientID(CID)

            String cid = bundle.getString("clientid");
			
            // The same id goes into three MCamView statics. IdPasswordSettings later reads
            // MCamView.registrationId when it saves a camera.
            MCamView.client_id = cid;
			MCamView.registerId = cid;
			MCamView.registrationId = cid;
			client_id = cid;

            // Runs even for a null cid; createNotification then picks the error strings.
            createNotification(context, cid);
            break;

        case 10006:
            String appid = bundle.getString("appid");
            String taskid = bundle.getString("taskid");
            String actionid = bundle.getString("actionid");
            String result = bundle.getString("result");
            // This local shadows the timestamp field, so the payload value stored there is not
            // touched.
            long timestamp = bundle.getLong("timestamp");

            Log.d("GexinSdkDemo", "appid:" + appid);
            Log.d("GexinSdkDemo", "taskid:" + taskid);
            Log.d("GexinSdkDemo", "actionid:" + actionid);
            Log.d("GexinSdkDemo", "result:" + result);
            Log.d("GexinSdkDemo", "timestamp:" + timestamp);
            break;

        default:
            break;
        }
    }

    /**
     * Posts with the fixed id 0, so each call replaces the previous registration notification. The
     * PendingIntent wraps an intent that carries only the client_id extra, with request code 0 and
     * no flags. FLAG_AUTO_CANCEL removes the notification once it is tapped.
     */
    public void createNotification(Context context, String client_id) {

        //取得系統的通知服務
        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

        //設定Notification的內容
        Notification notification = new Notification(R.drawable.ic_launcher,
                "Registration Notification", System.currentTimeMillis());

        //點選後自動清除通知
        notification.flags = notification.flags
                | Notification.FLAG_AUTO_CANCEL;

        //設定Notification的標題及內容
        Intent intent = new Intent();
        intent.putExtra("client_id", client_id);
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
        // A non-null id selects the supported and registered texts; null selects the not-supported
        // and error texts.
        if (client_id != null)
            notification.setLatestEventInfo(context,
                    context.getString(R.string.support_iget_ui),
                    context.getString(R.string.registered_ok), pi);
        else
            notification.setLatestEventInfo(context,
                    context.getString(R.string.not_support_iget_ui),
                    context.getString(R.string.registered_error), pi);
        //送出通知
        notificationMgr.notify(0, notification);
    }
}
