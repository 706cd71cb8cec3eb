/*
 * Handles every broadcast the push SDK receives inside a host app. onReceive loads PushConfig and
 * then branches on the intent action. Encoded PushRequest payloads on the shared broadcast action
 * are handled in one of several ways: forwarded to the service package (register and tag changes),
 * answered locally (suspend, resume and tag queries), copied into local state (sync of service
 * data and requests), shown as notifications, or treated as notification clicks. Alarm, configure,
 * boot, connectivity and package-removed broadcasts become invoke or control commands for the
 * service. PushConfig's service package decides which installed app hosts the single service; when
 * that app is removed, the remaining app with the highest priority is asked to take over.
 */
package com.obretor.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;

import com.obretor.plugin.IPushReceiver;

import java.net.URISyntaxException;
import java.util.Collection;

import unnamed.AppLogger;
import unnamed.MessageEncoder;
import unnamed.PacketBody;
import unnamed.PushMessage;
import unnamed.PushSender;
import unnamed.PushResult;
import unnamed.CrashReporter;
import unnamed.PushUtils;
import unnamed.NetworkType;
import unnamed.NetworkStatus;
import unnamed.StringCodec;

public class PushReceiverImpl implements IPushReceiver {
    
    /**
     * Resolves launcher activities limited to this package and returns the class name of the first
     * match that has activityInfo. Returns null when the package declares none, so an
     * open-launcher click then starts nothing.
     */
    private static String getLauncherActivity(final Context ctx) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(ctx.getPackageName());
        for (ResolveInfo rinfo : ctx.getPackageManager().queryIntentActivities(intent, 0)) {
            if (rinfo.activityInfo != null) {
                return rinfo.activityInfo.name;
            }
        }

        return null;
    }

    /**
     * True only when a service package is recorded and equals name. While no host is recorded,
     * every package counts as not the service, so the host-only branches below do nothing.
     */
    private static boolean isServicePackage(final String name) {
        if (PushConfig.getServicePackage() == null) {
            return false;
        } else {
            return PushConfig.getServicePackage().equals(name);
        }
    }

    /**
     * Returns the registered package with the strictly highest priority, other than exceptPackage.
     * largestPriority starts at 0, so apps with priority 0 or less are never chosen, and on a tie
     * the first one met wins. For example, priorities {A:3, B:5, C:5} with A excepted give B.
     * Returns null when no app qualifies. Every entry is cast to AppInfo.
     */
    private static String findLargestOtherPackage(final String exceptPackage) {
        Collection<PacketBody> list = PushConfig.getApps();
        int largestPriority = 0;
        String packageName = null;
        for (PacketBody packet : list) {
            AppInfo info = (AppInfo) packet;
            if (info.priority > largestPriority && !info.packageName.equals(exceptPackage)) {
                largestPriority = info.priority;
                packageName = info.packageName;
            }
        }
        return packageName;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The receiver may run in a fresh process, so PushConfig must be loaded before any branch
        // reads the service package or the app list.
        PushConfig.init(context);

        String action = intent.getAction();
        AppLogger.log("obretor_receiver", "Receiver received action: "
                + action);
        if (action.equals("com.obretor.action.BROADCAST")) {
            // The payload is a serialized PushRequest, and its action string selects the branch
            // below.
            String payload = intent
                    .getStringExtra("com.obretor.PAYLOAD");
            if (payload != null) {
                PushRequest request = new PushRequest();
                request.deserialize(payload);
                AppLogger.log("obretor_receiver",
                        "Receiver received intent: " + request.serialize()
                                + " Current package: " + context.getPackageName());
                
                String command = request.action;
                // These three commands change registration or tags on the server, so they go to
                // the service process instead of being handled here.
                boolean needForward = command.equals("register")
                        || command.equals("add_tag")
                        || command.equals("delete_tag");
                if (needForward) {
                    // network is disconnected 
                    if (NetworkType.getStatus(context) == NetworkStatus.NOT_CONNECTED) {
                        // With no network the caller gets an error at once, and nothing is
                        // forwarded.
                        PushSender.sendNetworkError(context, request.packageName, request.action);
                    } else {
                        // register action
                        if (request.action.equals("register")) {
                            // If no host is recorded yet, this app becomes the host. The request
                            // goes to its own package with extra "start", which the service reads
                            // to record itself as the service package. Otherwise the request goes
                            // to the recorded host with extra cleared.
                            boolean starting = false;
                            if (PushConfig.getServicePackage() == null) {
                                starting = true;
                            }
                            
                            String servicePackage = starting ? context.getPackageName()
                                    : PushConfig.getServicePackage();
                            request.extra = starting ? "start" : null;
                            PushBroadcaster.sendToService(context, request, servicePackage);
                            // The broadcast can reach several packages, so only the app whose own
                            // AppInfo is in the payload stores it as the local app.
                            if (context.getPackageName().equals(((AppInfo) request.payload).packageName)) {
                                PushConfig.setLocalApp((AppInfo) request.payload);
                            }
                        } else {
                            // Tag changes need a known host, so calling them before registration
                            // has recorded one throws.
                            if (PushConfig.getServicePackage() == null) {
                                throw new RuntimeException("Service package error, make sure calling "
                                        + "other api afeter register successfully!");
                            }
                            // Only the receiver running in the host package forwards the request,
                            // so the service gets it once even when several apps receive the
                            // broadcast.
                            if (context.getPackageName().equals(PushConfig.getServicePackage())) {
                                PushBroadcaster.sendToCurrentService(context, request);
                            }
                        }
                    }
                } else {
                    // These queries are answered in the requesting app's own process from
                    // PushConfig, without involving the service.
                    boolean canProcess = request.packageName
                            .equals(context.getPackageName())
                            && (command.equals("list_tag") || command.equals("is_suspended")
                                    || command.equals("suspend_push") || command.equals("resume_push"));
                    // === MSA COMMANDS === //
                    if (canProcess) {
                        if (context.getPackageName().equals(request.packageName)) {
                            // check whether app is registered
                            AppInfo msa = PushConfig.getApp(request.packageName);
                            // A package missing from PushConfig gets an unregistered error instead
                            // of a result, whatever the command.
                            if (msa == null) {
                                PushSender.sendUnregisterError(context, request.packageName, request.action);
                            } else if (request.action.equals("suspend_push")) {
                                PushConfig.suspendPush(request.packageName);
                                PushResult result = new PushResult();
                                result.action = "suspend_push";
                                result.packageName = request.packageName;
                                PushSender.sendResult(context, result);
                            } else if (request.action.equals("resume_push")) {
                                PushConfig.resumePush(request.packageName);
                                PushResult result = new PushResult();
                                result.action = "resume_push";
                                result.packageName = request.packageName;
                                PushSender.sendResult(context, result);
                            } else if (request.action.equals("is_suspended")) {
                                PushResult result = new PushResult();
                                result.action = "is_suspended";
                                result.packageName = request.packageName;
                                // The answer travels as the string "true" or "false" in
                                // result.value.
                                result.value = PushConfig.isSuspended(request.packageName)
                                        ? "true" : "false";
                                PushSender.sendResult(context, result);
                            } else if (request.action.equals("list_tag")) {
                                PushResult result = new PushResult();
                                result.action = "list_tag";
                                result.packageName = request.packageName;
                                // The tag set is sent in the string form produced by
                                // PushUtils.serializeShortSet.
                                result.value = PushUtils.serializeShortSet(
                                        PushConfig.getTags(request.packageName));
                                PushSender.sendResult(context, result);
                            }
                        }
                    } else {
                        // === SERVICE COMMANDS === //
                        boolean serviceCommand = request.action.equals("sync_service_data")
                                || request.action.equals("sync_requests");
                        if (serviceCommand) {
                            // only process forwarded intent
                            if (!context.getPackageName().equals(request.packageName)) {
                                if (request.action.equals("sync_service_data")) {
                                    if (request.extra != null) {
                                        PushConfig.loadServiceData(request.extra);
                                    }
                                } else if (request.action.equals("sync_requests")) {
                                    if (request.extra != null) {
                                        RequestStore.restore(request.extra);
                                    }
                                }
                            }
                        } else {
                            if (request.action.equals("push")) {
                                PushMessage message = (PushMessage) request.payload;
                                AppLogger.log("obretor", "show notification: " + message.serialize());
                                MessageEncoder encoder = new MessageEncoder();
                                encoder.parse(message.payload);
                                // A message with no text is passed to the app as a plain message,
                                // and no notification is shown.
                                if (encoder.text == null) {
                                    PushSender.sendMessage(context, message);
                                    return;
                                }
                                
                                ApplicationInfo app = context.getApplicationInfo();
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                                builder.setSmallIcon(app.icon);
                                builder.setTicker(encoder.text);
                                builder.setWhen(System.currentTimeMillis());
                                // An empty or null title falls back to the app's label.
                                builder.setContentTitle(TextUtils.isEmpty(encoder.title) ? context
                                        .getApplicationInfo()
                                        .loadLabel(context.getPackageManager())
                                        .toString() : encoder.title);
                                builder.setContentText(encoder.text);
                                builder.setAutoCancel(true);
                                // The sound and vibrate flags are combined: both true gives
                                // DEFAULT_SOUND|DEFAULT_VIBRATE, and both false gives 0, so no
                                // defaults apply.
                                int defaults = encoder.sound ? Notification.DEFAULT_SOUND : 0;
                                defaults |= (encoder.vibrate ? Notification.DEFAULT_VIBRATE : 0);
                                builder.setDefaults(defaults);
                                builder.setOngoing(encoder.ongoing);
                                
                                // Tapping does not open anything directly. It sends an
                                // intercept_push request, encrypted with PushUtils, back to this
                                // package's receiver, which then starts the target and reports the
                                // click.
                                Intent newIntent = new Intent("com.obretor.action.BROADCAST");
                                PushRequest newRequest = new PushRequest();
                                newRequest.action = "intercept_push";
                                newRequest.payload = message;
                                newRequest.packageName = context.getPackageName();
                                newIntent.setPackage(context.getPackageName());
                                newIntent.putExtra("com.obretor.PAYLOAD", PushUtils.encryptToString(newRequest.serialize()));
                                // The message id, cast to int, is the request code. With
                                // FLAG_CANCEL_CURRENT, a later message with the same id replaces
                                // the earlier pending intent, while different ids keep separate
                                // ones.
                                builder.setContentIntent(PendingIntent.getBroadcast(
                                        context, (int) message.id, newIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                                
                                NotificationManager nm = (NotificationManager) context
                                        .getSystemService(Context.NOTIFICATION_SERVICE);
                                // The same int id is the notification id, so a later message with
                                // the same id replaces the shown notification. When a tag is
                                // given, ids are counted separately under that tag.
                                if (encoder.tag == null) {
                                    nm.notify((int) message.id, builder.build());
                                } else {
                                    nm.notify(encoder.tag, (int) message.id, builder.build());
                                }
                            } else if (request.action.equals("relocate_service")) {
                                // extra holds the removed package only on a real uninstall, as set
                                // by the package-removed branch. The request is rewritten into an
                                // unregister whose extra still names that package and is sent to
                                // this app's own service, which looks the app up by extra.
                                if (request.extra != null) {
                                    // unregister for previous service package
                                    request.action = "unregister";
                                    request.packageName = context.getPackageName();
                                    request.payload = null;
                                    PushBroadcaster.sendToService(context, request, context.getPackageName());
                                }
                            } else if (request.action.equals("intercept_push")
                                    && request.packageName.equals(context.getPackageName())) {
                                PushMessage message = (PushMessage) request.payload;
                                MessageEncoder encoder = new MessageEncoder();
                                encoder.parse(message.payload);
                                Intent targetIntent = null;
                                // Targets are tried in order: launcher, then url as ACTION_VIEW,
                                // then a non-empty intent URI. If none yields an intent, no
                                // activity starts but the click is still reported.
                                if (encoder.openLauncher) {
                                    String launcher = getLauncherActivity(context);
                                    if (launcher != null) {
                                        targetIntent = new Intent();
                                        targetIntent.setClassName(context.getPackageName(), launcher);
                                        targetIntent.setAction(Intent.ACTION_MAIN);
                                        targetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    }
                                } else if (encoder.url != null) {
                                    targetIntent = new Intent(Intent.ACTION_VIEW);
                                    targetIntent.setData(Uri.parse(encoder.url));
                                } else if (!TextUtils.isEmpty(encoder.intentUri)) {
                                    try {
                                        targetIntent = Intent.parseUri(encoder.intentUri, 0);
                                        // Clearing the selector and the URI grant flags keeps an
                                        // intent parsed from message data from being redirected by
                                        // a selector or from granting read or write access to
                                        // URIs.
                                        targetIntent.setSelector(null);
                                        targetIntent.setFlags(targetIntent.getFlags()
                                                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                                    } catch (URISyntaxException e) {
                                        // A malformed intent URI leaves targetIntent null.
                                        e.printStackTrace();
                                    }
                                }
                                
                                // start target activity
                                if (targetIntent != null) {
                                    try {
                                        // A receiver context has no activity task, so NEW_TASK is
                                        // required. A failed start is only logged, and the click
                                        // is still reported.
                                        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(targetIntent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                
                                // The click is reported to the app, and then the same request,
                                // renamed to click, goes to the service through
                                // sendToCurrentService.
                                PushSender.sendNotificationClick(context, request.packageName, message.payload);
                                request.action = "click";
                                request.packageName = context.getPackageName();
                                PushBroadcaster.sendToCurrentService(context, request);
                            }
                        }
                    }
                }
            }
        } else if (action.equals("com.obretor.action.STAT_ALARM")) {
            // Alarms scheduled by the service are turned back into invoke or control commands for
            // it.
            PushBroadcaster.sendInvokeCommand(context, "log_statistics");
        } else if (action.equals("com.obretor.action.WAKEUP_ALARM")) {
            PushBroadcaster.sendControlCommand(context, "wake_up_alarm");
        } else if (action.equals("com.obretor.action.RETRY_CONNECT_ALARM")) {
            PushBroadcaster.sendControlCommand(context, "retry_connect");
        } else if (action.equals("com.obretor.action.KILL_ALARM")) {
            // kill the current process
            Process.killProcess(Process.myPid());
        } else if (action.equals("com.obretor.action.CONFIGURE")) {
            // The configure extra is parsed first. Its command and param fields are Base64 text
            // that StringCodec then decodes.
            String rawConfig = intent.getStringExtra("configure");
            AppLogger.log("obretor_receiver", "config is: " + rawConfig);
            if (rawConfig != null) {
                ConfigCommand cmd = new ConfigCommand();
                cmd.parse(rawConfig);
                cmd.command = StringCodec.decode(Base64.decode(cmd.command, Base64.DEFAULT));
                cmd.param = StringCodec.decode(Base64.decode(cmd.param, Base64.DEFAULT));
                AppLogger.log("obretor_receiver", "Cmd is: " + cmd.command + " Param is: " + cmd.param);
                
                // enable log
                if ("enable_log".equals(cmd.command)) {
                    // Logging and crash reporting are switched together, and any param other than
                    // "true" disables both.
                    if ("true".equals(cmd.param)) {
                        AppLogger.log("obretor_receiver", "log enabled");
                        AppLogger.setEnabled(true);
                        CrashReporter.getInstance().setEnabled(true);
                    } else {
                        AppLogger.log("obretor_receiver", "log disabled");
                        AppLogger.setEnabled(false);
                        CrashReporter.getInstance().setEnabled(false);
                    }
                    // Only the receiver in the host package asks its service to restart the
                    // watchdog.
                    if (isServicePackage(context.getPackageName())) {
                        PushBroadcaster.sendControlCommand(context, "restart_watchdog");
                    }
                } else if ("send_stat".equals(cmd.command)) {
                    if (isServicePackage(context.getPackageName())) {
                        PushBroadcaster.sendInvokeCommand(context, "log_statistics");
                    }
                }
            }
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // After boot the service is started through the same invoke path that registration
            // uses.
            PushBroadcaster.sendInvokeCommand(context, "start");
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Only the host reacts: it suspends the worker when the network is disconnected and
            // resumes it for any other status.
            if (isServicePackage(context.getPackageName())) {
                if (NetworkType.getStatus(context) == NetworkStatus.NOT_CONNECTED) {
                    PushBroadcaster.sendControlCommand(context, "suspend_worker");
                } else {
                    PushBroadcaster.sendControlCommand(context, "resume_worker");
                }
            }
        } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            // EXTRA_REPLACING is true when the package is being updated rather than uninstalled.
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            String packageName = intent.getData().getSchemeSpecificPart();
            // relocate service package if service was removed
            if (isServicePackage(packageName)) {
                // If the removed package hosted the service, the recorded host is cleared and the
                // highest-priority other app is told to relocate. extra is set only on an
                // uninstall, so an update does not unregister the app. When no app qualifies,
                // nothing changes.
                String anotherPackage = findLargestOtherPackage(packageName);
                if (anotherPackage != null) {
                    PushConfig.setServicePackage(null);
                    PushRequest req = new PushRequest();
                    // hand the service over to another registered app
                    req.action = "relocate_service";
                    if (!replacing) {
                        req.extra = packageName;
                    }
                    req.packageName = context.getPackageName();
                    PushBroadcaster.broadcastToPackage(context, req, anotherPackage);
                }
            }
            if (!replacing) {
                // if some msa was removed,
                // we need to tell service and service will
                // delete targeted msa from list
                if (isServicePackage(context.getPackageName())) {
                    // On an uninstall the host asks its service to unregister the removed package,
                    // which is named in extra, not in packageName.
                    PushRequest req = new PushRequest();
                    req.action = "unregister";
                    req.packageName = context.getPackageName();
                    req.extra = packageName;
                    PushBroadcaster.sendToCurrentService(context, req);
                }
            }
        } else {
            AppLogger.log("obretor_receiver", "Received unknown action:" + action);
        }
    }
    
}
