/*
 * Delivers push payloads and command results to client apps as broadcasts, each limited by
 * setPackage to one target package. sendMessage and sendNotificationClick build their own intents.
 * The error and register helpers fill a PushResult and route it through sendResult, which maps its
 * fields onto extras. Each path throws a RuntimeException when no target package is set.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.obretor.push.PushConfig;

public class PushSender {

	public static void sendMessage(Context context, PushMessage pushMessage){
		if (pushMessage.target == null)
			throw new RuntimeException("no target to send");
		// This check runs only when assertions are enabled at runtime.
		assert pushMessage.payload != null;

		Intent intent = new Intent("com.obretor.action.MESSAGE");
        intent.setPackage(pushMessage.target);
        intent.putExtra("com.obretor.MESSAGE", pushMessage.payload);
        // The addition extra is set only when present, so receivers must treat it as optional.
        if (pushMessage.addition != null)
            intent.putExtra("com.obretor.ADDITION", pushMessage.addition);
        context.sendBroadcast(intent);
	}
	
	public static void sendResult(Context context, PushResult pushResult){
		Intent resultIntent = new Intent("com.obretor.action.RESULT");
		if (pushResult.packageName == null)
			throw new RuntimeException("no target to send");
		resultIntent.setPackage(pushResult.packageName);
		resultIntent.putExtra("com.obretor.COMMAND", pushResult.action);
		resultIntent.putExtra("com.obretor.CODE", pushResult.code);
		if (pushResult.message != null)
			resultIntent.putExtra("com.obretor.ERROR", pushResult.message);
		if (pushResult.value != null)
			resultIntent.putExtra("com.obretor.ADDITION", pushResult.value);
		
		context.sendBroadcast(resultIntent);
	}

	public static void sendNetworkError(Context context, String appPackage, String command){
		PushResult pushResult = new PushResult();
		pushResult.action = command;
		pushResult.packageName = appPackage;
		// Code 1 marks a network failure and sendUnregisterError uses 4, while sendRegister leaves
		// the code unset.
		pushResult.code = 1;
		pushResult.message = "Network not available";
		PushSender.sendResult(context, pushResult);
	}
	
	public static void sendRegister(String appPackage, long appId){
		// An appId of zero counts as not registered, so nothing is broadcast at all.
		if (appId != 0){
			PushResult pushResult = new PushResult();
			pushResult.action = "register";
			pushResult.packageName = appPackage;
			pushResult.value = String.valueOf(appId);
			// Uses the stored context, unlike the other senders, which take one as an argument.
			PushSender.sendResult(PushConfig.getContext(), pushResult);
		}
	}

	public static void sendUnregisterError(Context context, String appPackage, String command){
		PushResult pushResult = new PushResult();
		pushResult.action = command;
		pushResult.packageName = appPackage;
		pushResult.code = 4;
		pushResult.message = "Unregister error";
		PushSender.sendResult(context, pushResult);
	}
	
	public static void sendNotificationClick(Context context, String appPackage, String encodedMessage) {
		Intent intent = new Intent("com.obretor.action.notification.CLICK");
        if (appPackage == null)
            throw new RuntimeException("no target to send");
		// The already encoded message text is wrapped again by MessageEncoder before being sent
		// under the message extra.
		MessageEncoder encoder = new MessageEncoder();
		encoder.setContent(encodedMessage);
        intent.setPackage(appPackage);
        intent.putExtra("com.obretor.MESSAGE", encoder.encode());
        context.sendBroadcast(intent);
	}
}
