package com.lormevio.busevents;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.lormevio.common.BusProvider;
import com.lormevio.funds.LormevioFund;
import com.lormevio.funds.MessageTalkActivity;
import com.lormevio.push.data.MessageData;
import com.lormevio.util.AppUtils;

/**
 * 接收开启推送服务之后的各种消息
 *
 */
public class LormevioMessageReceiver extends BroadcastReceiver {

    private static final boolean debugLogging = LormevioFund.DEBUG;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.lormevio.push.ACTION_MSG_RECEVIED")) {
            Log.i("LormevioMessageReceiver","receive msg.");
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ComponentName cn = null;
            try {
                cn = am.getRunningTasks(1).get(0).topActivity;
                if(debugLogging) {
                    Log.i("LormevioMessageReceiver", "class name:" + cn.getClassName());
                    Log.d("LormevioMessageReceiver", "short class name:" + cn.getShortClassName());
                }
                MessageData data = (MessageData) intent.getSerializableExtra("PARAMS_SENDSTR");
                if(!cn.getClassName().contains(MessageTalkActivity.class.getName())
                        && null != data && !TextUtils.isEmpty(data.getContent())) {
                    Intent launchIntent = new Intent(context, MessageTalkActivity.class);
                    Notification notification = AppUtils.buildNotification(context,
                            PendingIntent.getActivity(context,0,launchIntent,PendingIntent.FLAG_UPDATE_CURRENT)
                            ,"客服消息",data.getContent());
                    if(data.getType() == 9){
                        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE))
                                .notify(9,notification);
                    }else{
                        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE))
                                .notify((int)data.getTimemillis(),notification);
                    }
                    BusProvider.getBus().post(new MessageEvent(1));
                }
            } catch (SecurityException e) {
                Log.e("LormevioMessageReceiver",e.toString());
            } catch (Exception e){
                Log.e("LormevioMessageReceiver",e.toString());
            }
        } else if(intent.getAction().equals("com.lormevio.push.ACTION_MSG_UNCONNECTED")){
            if (debugLogging) {
                Log.i("LormevioMessageReceiver", "not connected.");
            }
            AppUtils.sendInitialMessage(context,"");
        }
    }

}
