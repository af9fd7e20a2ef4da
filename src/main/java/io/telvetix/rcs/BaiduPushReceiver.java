/*
 * Turns Baidu push SDK callbacks into app events. The bind callback sends a local broadcast on the
 * "io.telvetix.rcs.tokenReceiver" action; it carries the channel id under the "token" key, plus
 * the error code, app id and user id. Message and notification-arrival callbacks share one JSON
 * parser, parse their text into a JsonObject and pass it to TelvetixApplication.processPayload.
 * The boolean argument tells those two sources apart.
 */
package io.telvetix.rcs;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.telvetix.rcs.misc.VLog;

import java.util.List;

/**
 * Receives Baidu push callbacks. The bind result is rebroadcast locally, message payloads go to
 * TelvetixApplication.processPayload, and the other callbacks are only logged.
 */
public class BaiduPushReceiver extends PushMessageReceiver {
	private static final String TAG="BaiduPushReceiver";
	
	/**
	 * One parser instance is reused by onMessage and onNotificationArrived rather than created per
	 * callback.
	 */
	private JsonParser parser = new JsonParser();
	
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		VLog.e(TAG, "onBind: "
				+ " errorCode=" + errorCode + " appid=" + appid
                + " userId=" + userId + " channelId=" + channelId
                + " requestId=" + requestId);

		// Listeners registered for this action receive the bind result; the channel id is stored
		// as "token", so consumers read it under that key.
		Intent intent = new Intent("io.telvetix.rcs.tokenReceiver");
        LocalBroadcastManager bm =
                LocalBroadcastManager.getInstance(context.getApplicationContext());
		// Extras are set whatever errorCode is, so receivers must check errorCode themselves
		// before using the token.
		intent.putExtra("token",channelId);
		intent.putExtra("errorCode",errorCode);
		intent.putExtra("appid",appid);
		intent.putExtra("userId",userId);

        bm.sendBroadcast(intent);
    }

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		VLog.e(TAG, "onUnbind errorCode=" + errorCode
                + " requestId=" + requestId);
	}

	@Override
    public void onSetTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags,
                          String requestId) {

        VLog.e(TAG, "onSetTags errorCode=" + errorCode
                + " successTags=" + sucessTags
                + " failTags=" + failTags
                + " requestId=" + requestId);
    }

    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags,
                          String requestId) {

        VLog.e(TAG, "onDelTags errorCode=" + errorCode
                + " successTags=" + sucessTags
                + " failTags=" + failTags
                + " requestId=" + requestId);
    }

    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                   String requestId) {

        VLog.e(TAG, "onListTags errorCode=" + errorCode
                + " tags=" + tags
                + " requestId=" + requestId);
    }

    @Override
    public void onMessage(Context context, String message,
                          String customContentString) {

    	VLog.e(TAG,"onMessage message="+message+" customContentString="+customContentString);

        // The message must be a JSON object holding a "custom_content" object, and only that inner
        // object is passed on. A non-object top level fails the cast, and a missing field makes
        // get return null, so the chained call throws.
        JsonObject ccs = (JsonObject) parser.parse(message);
        ccs = ccs.get("custom_content").getAsJsonObject();
        
        // Passing true marks a pass-through message; onNotificationArrived passes false for the
        // same handler.
        TelvetixApplication.processPayload(context, ccs, true);

    }

    @Override
    public void onNotificationClicked(Context context, String title,
                          String description, String customContentString) {
        VLog.e(TAG, "onNotificationClicked title=" + title
                + " description (body)=" + description
                + " customContentString=" + customContentString);
    }

    @Override
    public void onNotificationArrived(Context context, String title,
                          String description, String customContentString) {
        VLog.e(TAG, "onNotificationArrived title=" + title
                + " description (body) =" + description 
                + " customContentString=" + customContentString);
        
        // Here the custom content string is itself the payload object, with no "custom_content"
        // unwrapping as in onMessage.
        JsonObject ccs  = (JsonObject) parser.parse(customContentString);

        TelvetixApplication.processPayload(context, ccs, false);
    }
}
