/*
 * Runs the push logic inside a host app's Service. onCreate takes a single-instance lock, and only
 * the lock holder sets up PushConfig, WorkerManager, the CommandHandler, the watchdog and crash
 * reporting; onStartCommand stops any other instance. INVOKE intents carry PushRequests (register,
 * tags, unregister, click, statistics) that are applied through the CommandHandler, then flushed,
 * after which the request store and service data are broadcast to every app. CONTROL intents start
 * the long link, alarms and PushWorker, or suspend, resume, wake or reconnect the worker. init
 * must run before onCreate, since every method uses the stored Service.
 */
package com.obretor.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.obretor.plugin.IPushService;

import java.util.HashSet;
import java.util.Set;

import unnamed.AppLogger;
import unnamed.ClickMessage;
import unnamed.PushWorker;
import unnamed.StatReporter;
import unnamed.TagBody;
import unnamed.WorkerManager;
import unnamed.LongLinkClient;
import unnamed.PushSender;
import unnamed.PushResult;
import unnamed.CrashReporter;
import unnamed.PushUtils;
import unnamed.ServiceHelper;
import unnamed.NetworkType;
import unnamed.NetworkStatus;
import unnamed.SingleInstanceLock;
import unnamed.StatResult;

public class PushServiceImpl implements IPushService {

    /**
     * Broadcasts RequestStore's dump under this package name. Receivers in other packages restore
     * it, so each app holds a copy of the pending requests.
     */
    public static void syncRequests(Context context) {
        PushRequest request = new PushRequest();
        request.action = "sync_requests";
        request.extra = RequestStore.dump();
        request.packageName = context.getPackageName();
        PushBroadcaster.broadcastToAll(context, request);
    }

    /**
     * Broadcasts PushConfig's service data the same way, and other apps load it with
     * loadServiceData.
     */
    public static void syncServiceData(Context context) {
        PushRequest request = new PushRequest();
        request.action = "sync_service_data";
        request.packageName = context.getPackageName();
        request.extra = PushConfig.getServiceData();
        PushBroadcaster.broadcastToAll(context, request);
    }

    /**
     * Non-null only in the instance that won the lock. onStartCommand and onDestroy treat null as
     * a duplicate instance.
     */
    private SingleInstanceLock instanceLock;
    private CommandHandler commandHandler;
    private LongLinkClient longLink;
    /**
     * Set once startPushWorker succeeds. It keeps startAlarmsAndWorker from scheduling alarms and
     * registering the screen receiver twice, and onDestroy resets it.
     */
    private boolean workerStarted = false;
    private PushWorker worker;
    private AlarmManager alarmManager;
    private Service service;
    
    /**
     * Installed in PushConfig only after the worker starts, and cleared in onDestroy.
     */
    PushListener listener = new PushListenerImpl(this);
    BroadcastReceiver screenReceiver = new ScreenReceiver(this);
    
    private void handleWorkerCommand(final Intent intent) {
        boolean refreshService = false;

        PushRequest request = new PushRequest();
        // The INVOKE intent carries the serialized request under the same payload key the receiver
        // uses.
        request.deserialize(intent.getStringExtra("com.obretor.PAYLOAD"));

        AppLogger.log("obretor_push_service", "handle command: " + request.serialize());
        String command = request.action;
        boolean needForward = command.equals("register")
                || command.equals("add_tag")
                || command.equals("delete_tag")
                || command.equals("unregister")
                || command.equals("click")
                || command.equals("log_statistics")
                || command.equals("start");
        if (!needForward) {
            AppLogger.log("obretor_push_service",
                    "invalid command in handleWorkerCommand, command=" + request.action);
        } else {
            // Every accepted command first tries to start the link, so even a click on a cold
            // service connects. Once workerStarted is set this does nothing.
            startAlarmsAndWorker();
            if (request.action.equals("register")) {
                AppInfo info = (AppInfo) request.payload;
                // The "start" extra from the receiver marks the first registration, and this
                // package becomes the recorded host.
                if ("start".equals(request.extra)) {
                    PushConfig.setServicePackage(service.getPackageName());
                }
                // app already registered, send the result again
                if (PushConfig.getApp(info.packageName) != null) {
                    // An app already in PushConfig gets its stored appId again, and nothing is
                    // sent to the server.
                    PushSender.sendRegister(info.packageName, PushConfig.getApp(info.packageName).appId);
                } else {
                    commandHandler.register(info.toRegisterBody());
                    refreshService();
                }
                // When updateApp returns true, data is synced and startup is tried again. The
                // attempt at the top fails while the app list is empty, so the very first
                // registration can only start the worker here.
                if (PushConfig.updateApp(info)) {
                    syncServiceData(service);
                    // the first app lets the worker start
                    startAlarmsAndWorker();
                }
            } else if (request.action.equals("add_tag")) {
                TagBody tags = (TagBody) request.payload;
                // check whether app exist
                AppInfo info = PushConfig.getApp(request.packageName);
                if (info != null) {
                    // The appId stored for the sender's package overrides any appId in the
                    // payload.
                    tags.appId = info.appId;
                    // If addTags returns false, the app gets a failure result listing the
                    // requested tags; the message cites a limit of 16.
                    if (commandHandler.addTags(tags)) {
                        refreshService();
                    } else {
                        // report the failure to the app
                        AppInfo msa = PushConfig.getAppById(tags.appId);
                        if (msa != null) {
                            PushResult result = new PushResult();
                            result.action = "add_tag";
                            result.packageName = msa.packageName;
                            result.code = 2;
                            result.message = "It is not allowed to add more "
                                    + "than 16 tags";
                            Set<Short> list = new HashSet<Short>();
                            list.addAll(tags.tags);
                            result.value = PushUtils.serializeShortSet(list);
                            PushSender.sendResult(PushConfig.getContext(), result);
                        }
                    }
                } else {
                    PushSender.sendUnregisterError(service, request.packageName, request.action);
                }
            } else if (request.action.equals("delete_tag")) {
                TagBody tags = (TagBody) request.payload;
                // check whether app exist
                AppInfo info = PushConfig.getApp(request.packageName);
                if (info != null) {
                    tags.appId = info.appId;
                    // If deleteTags returns false, the app gets a failure result listing the tags
                    // it tried to remove.
                    if (commandHandler.deleteTags(tags)) {
                        refreshService();
                    } else {
                        // report the failure to the app
                        AppInfo msa = PushConfig.getAppById(tags.appId);
                        if (msa != null) {
                            PushResult result = new PushResult();
                            result.action = "delete_tag";
                            result.packageName = msa.packageName;
                            result.code = 3;
                            result.message = "All tags to remove do not exist";
                            Set<Short> list = new HashSet<Short>();
                            list.addAll(tags.tags);
                            result.value = PushUtils.serializeShortSet(list);
                            PushSender.sendResult(PushConfig.getContext(), result);
                        }
                    }
                } else {
                    PushSender.sendUnregisterError(service, request.packageName, request.action);
                }
            } else if (request.action.equals("unregister")) {
                // The package to remove is in extra; packageName is only the sender.
                AppInfo info = PushConfig.getApp(request.extra);
                if (info == null) {
                    AppLogger.log("obretor_push_service", "try to unregister unexisted app: "
                            + request.serialize());
                } else {
                    commandHandler.unregister(info.appId);
                    PushConfig.removeApp(request.extra);
                    syncServiceData(service);
                    refreshService();
                }
            } else if (request.action.equals("click")) {
                ClickMessage msg = (ClickMessage) request.payload;
                if (msg == null) {
                    AppLogger.log("obretor_push_service", "click invalid message: "
                            + request.serialize());
                } else {
                    commandHandler.click(msg);
                    refreshService();
                }
            } else if (request.action.equals("log_statistics")) {
                // Drains every stored stat record. Each record loaded is queued and then removed,
                // until loadNext returns false. The refresh runs only if at least one record was
                // queued.
                while (true) {
                    StatResult stat = new StatResult();
                    if (!StatReporter.loadNext(PushConfig.getContext(), stat)) {
                        break;
                    }
                    AppLogger.log("obretor_push_service",
                            "Add log stat, data is: " + stat.serialize());
                    commandHandler.addStat(stat);
                    StatReporter.removeCurrent(service);
                    refreshService = true;
                }
                if (refreshService) {
                    refreshService();
                }
            }
        }
    }

    static void postLocationTask(PushServiceImpl impl, String location) {
        // A null or empty location does nothing. Otherwise LocationTask runs on a newly started
        // HandlerThread, off the caller's thread.
        if (!TextUtils.isEmpty(location)) {
            HandlerThread thread = new HandlerThread("push_location");
            thread.start();
            new Handler(thread.getLooper()).post(new LocationTask(impl, location));
        }
    }
    
    private boolean startPushWorker() {
        boolean success = false;
        AppLogger.log("obretor_push_service", "start push worker invoked");
        // Returns true only with a network connection and at least one registered app. In that
        // case a new LongLinkClient is handed to WorkerManager along with the commandHandler. A
        // false result leaves workerStarted false, so later commands try again.
        if (NetworkStatus.NOT_CONNECTED == NetworkType.getStatus(service)) {
            AppLogger.log("obretor_push_service",
                    "network disconnected, won't start push worker");
            success = false;
        } else if (PushConfig.getApps().size() == 0) {
            AppLogger.log("obretor_push_service",
                    "app list empty, won't start push worker");
            success = false;
        } else {
            // create long link
            longLink = new LongLinkClient("push.service.example");
            WorkerManager.start(longLink, commandHandler);
            success = true;
        }

        return success;
    }
    
    final void startWorker() {
        // Any existing worker is shut down first, so at most one PushWorker runs.
        stopWorker();
        worker = new PushWorker(service);
        worker.start();
    }

    final void stopWorker() {
        if (worker != null) {
            worker.shutdown();
            worker = null;
        }
    }
    
    private void startAlarmsAndWorker() {
        if (!workerStarted) {
            workerStarted = startPushWorker();
            if (workerStarted) {
                startWorker();
                
                // start alarm that wake up push worker periodly
                if (alarmManager == null) {
                    alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
                }
                Intent intent = PushBroadcaster.createActionIntent(service, "com.obretor.action.WAKEUP_ALARM");
                // Both alarms use request code 0 but different actions, so they are distinct
                // PendingIntents. Cancelling before setRepeating replaces any earlier schedule.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        service, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                // The first wake-up is 300000 ms (five minutes) from now, and it then repeats
                // every five minutes.
                long startTime = System.currentTimeMillis() + 300000L;
                alarmManager.cancel(pendingIntent);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime,
                        300000L, pendingIntent);
                
                if (alarmManager == null) {
                    alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
                }
                intent = PushBroadcaster.createActionIntent(service, "com.obretor.action.STAT_ALARM");
                pendingIntent = PendingIntent.getBroadcast(
                        service, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                // The statistics alarm repeats daily, starting at a time taken from
                // PushUtils.nextRandomTime.
                startTime = PushUtils.nextRandomTime(7);
                alarmManager.cancel(pendingIntent);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime,
                        AlarmManager.INTERVAL_DAY, pendingIntent);
                
                // listen to screen on/off
                service.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
                // The receiver is registered under two filters, screen on and screen off.
                // onDestroy unregisters it only when workerStarted is true.
                service.registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                PushConfig.setListener(listener);
            }
        }
    }
    
    private void refreshService() {
        // Queued commands are flushed first, and then the updated request store is broadcast to
        // the other apps.
        WorkerManager.flush();
        syncRequests(service);
    }

    @Override
    public void init(Service service) {
        this.service = service;
    }

    @Override
    public void onCreate() {
        AppLogger.log("obretor_push_service", "service onCreate called!");
        
        // make sure only one instance of push service is running
        instanceLock = new SingleInstanceLock();
        // A duplicate instance keeps instanceLock null, skips all setup and hands off to
        // ServiceHelper.
        if (!instanceLock.acquire()) {
            instanceLock = null;
            AppLogger.log("obretor_push_service", "singleton lock occupied by other instance");
            
            ServiceHelper.handleDuplicate(service);
            return;
        } else {
            // first instance: initialize storage, worker manager and command handler
            PushConfig.init(service);
            WorkerManager.init();
            commandHandler = CommandHandler.getInstance();
            // start watchdog
            String serviceName = service.getPackageName() + "/"
                    + service.getClass().getName();
            // The watchdog targets this service by package/class with the CONTROL action. A
            // payload-less CONTROL intent starts alarms and the worker.
            ServiceHelper.startWatchdog(service, serviceName, "com.obretor.action.CONTROL");
            
            CrashReporter.getInstance().install();
        }
    }

    @Override
    public void onDestroy() {
        // Only the lock owner tears down the link, the worker and the listener; a duplicate only
        // logs.
        if (instanceLock != null) {
            instanceLock.release();
            instanceLock = null;
            AppLogger.log("obretor_push_service", "singleton lock released");
            
            // close all connections related to server
            WorkerManager.stop();
            stopWorker();
            PushConfig.setListener(null);
            if (workerStarted) {
                try {
                    service.unregisterReceiver(screenReceiver);
                } catch (Exception e) {
                    // ignore
                }
            }
            workerStarted = false;
            AppLogger.log("obretor_push_service", "stop push service");
        }
        
        AppLogger.log("obretor_push_service", "service onDestroy called.");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

       /*
        * //----- statistics -----start-------------------------------------
        */
       if(intent != null && "com.obretor.action.CONTROL".equals(intent.getAction())){
           // This block only logs network and long-link status for CONTROL intents and changes no
           // state.
           AppLogger.log("obretor_statistics", "obretor_statistics-onStartCommand");

           //network status
           boolean networkStatus = NetworkType.getStatus(service) != NetworkStatus.NOT_CONNECTED;
           AppLogger.log("obretor_statistics", "obretor_statistics-network status=" + (networkStatus? "connected" : "disconnect"));

           //long link status
           boolean longLinkStatus = (longLink !=null) && longLink.isConnected();
           AppLogger.log("obretor_statistics", "obretor_statistics-long link status=" + (longLinkStatus? "connected" : "disconnect"));
       }

       /*
        * //----- statistics -----end---------------------------------------
        */

        PushUtils.enableDisabledComponents(service);

        // A duplicate instance stops itself and returns START_NOT_STICKY so it is not restarted.
        if (instanceLock == null) {
            AppLogger.log("obretor_push_service",
                    "stop self as there is another service running");
            service.stopSelf();
            return Service.START_NOT_STICKY;
        }

        if (intent != null) {
            AppLogger.log("obretor_push_service", "handle service intent: "
                    + intent.getAction());
            String action = intent.getAction();
            if (action.equals("com.obretor.action.INVOKE")) {
                // handle worker command, like register/unregister/click
                handleWorkerCommand(intent);
            } else if (action.equals("com.obretor.action.CONTROL")) {
                String command = intent.getStringExtra("com.obretor.PAYLOAD");
                // A CONTROL intent with no payload, such as the watchdog sends, only starts alarms
                // and the worker.
                if (command == null) {
                    // if no payload
                    // start alarms and worker
                    startAlarmsAndWorker();
                } else {
                    PushRequest request = new PushRequest();
                    request.deserialize(command);
                    AppLogger.log("obretor_push_service", "handle control command:" + request.serialize());
                    
                    // handle specific worker command
                    if (request.action.equals("suspend_worker")) {
                        WorkerManager.stop();
                    } else if (request.action.equals("resume_worker")) {
                        // A new link is started only when the manager is not running;
                        // workerStarted is left unchanged.
                        if (!WorkerManager.isRunning()) {
                            startPushWorker();
                        }
                    } else if (request.action.equals("wake_up_alarm")) {
                        WorkerManager.wakeUp(service);
                    } else if (request.action.equals("retry_connect")) {
                        WorkerManager.retryConnect();
                    } else if (request.action.equals("restart_watchdog")) {
                        // restart watchdog service
                        String serviceName = service.getPackageName() + "/"
                                + service.getClass().getName();
                        ServiceHelper.startWatchdog(service, serviceName, "com.obretor.action.CONTROL");
                    }
                }
            }
        }

        // START_STICKY asks the system to recreate the service that holds the lock after it is
        // killed.
        return Service.START_STICKY;
    }

}
