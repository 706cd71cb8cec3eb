/*
 * Turns the service's register, tag, unregister, click and stat calls into pending RequestStore
 * packets, and handles what the server sends back. These methods only queue; nothing here writes
 * to the link. The tag calls first change the tag set kept in PushConfig, so the local set and the
 * queued request change together. handle drops the answered packet by seq and, for an AddApp
 * answer, stores the new app id and passes it on, while push forwards a server message to its app
 * as a broadcast.
 */
package com.obretor.push;

import java.util.Set;

import unnamed.AddAppBody;
import unnamed.AppLogger;
import unnamed.BaseResponse;
import unnamed.ClickMessage;
import unnamed.MessageType;
import unnamed.PushMessage;
import unnamed.PushSender;
import unnamed.StatResult;
import unnamed.TagBody;

/**
 * Queues the service's requests for the push server and handles what the server sends back.
 */
public final class CommandHandler {

    private static CommandHandler instance;

    /**
     * A lazily created single instance; every caller shares RequestStore and PushConfig through
     * it.
     */
    public static CommandHandler getInstance() {
        if (instance == null) {
            instance = new CommandHandler();
        }
        return instance;
    }

    void register(AddAppBody body) {
        RequestStore.add(MessageType.AddAppRequest, body);
    }

    /**
     * Returns false, and stores and queues nothing, when the union would exceed 16 tags: with 14
     * stored and 3 new distinct ones the union is 17. Tags already stored don't count twice,
     * because the set merges them.
     */
    boolean addTags(TagBody tags) {
        String packageName = PushConfig.getAppById(tags.appId).packageName;
        Set<Short> all = PushConfig.getTags(packageName);
        all.addAll(tags.tags);
        if (all.size() > 16) {
            return false;
        }
        PushConfig.setTags(packageName, all);
        RequestStore.add(MessageType.AddTagRequest, tags);
        return true;
    }

    /**
     * Returns false when none of the given tags was stored, since removeAll then reports no
     * change; otherwise it stores the rest and queues the delete.
     */
    boolean deleteTags(TagBody tags) {
        String packageName = PushConfig.getAppById(tags.appId).packageName;
        Set<Short> all = PushConfig.getTags(packageName);
        if (!all.removeAll(tags.tags)) {
            return false;
        }
        PushConfig.setTags(packageName, all);
        RequestStore.add(MessageType.DeleteTagRequest, tags);
        return true;
    }

    void unregister(long appId) {
        AddAppBody body = new AddAppBody();
        body.appId = appId;
        RequestStore.add(MessageType.UnregisterRequest, body);
    }

    void click(ClickMessage message) {
        RequestStore.add(MessageType.ClickMessageRequest, message);
    }

    void addStat(StatResult stat) {
        RequestStore.add(MessageType.StatRequest, stat);
    }

    public void handle(BaseResponse response) {
        // Removing by seq first stops the answered request from being sent again, whatever the
        // answer's code.
        RequestStore.remove(response.seq);
        AppLogger.log("obretor_push_service", "response " + response.getType() + ", code " + response.code);
        if (response.body instanceof AddAppBody) {
            AddAppBody body = (AddAppBody) response.body;
            // The answer is matched to an app by package name; an answer for an app that isn't
            // stored locally is ignored.
            AppInfo app = PushConfig.getApp(body.packageName);
            if (app != null) {
                app.appId = body.appId;
                PushConfig.updateApp(app);
                PushServiceImpl.syncServiceData(PushConfig.getContext());
                PushSender.sendRegister(app.packageName, app.appId);
            }
        }
    }

    public void push(PushMessage message) {
        AppInfo app = PushConfig.getAppById(message.appId);
        // Messages for unknown ids or for suspended packages are dropped without notice.
        if (app != null && !PushConfig.isSuspended(app.packageName)) {
            message.target = app.packageName;
            PushRequest request = new PushRequest();
            request.action = "push";
            // The request names this service's own package as sender, while broadcastToPackage
            // limits delivery to the target app.
            request.packageName = PushConfig.getContext().getPackageName();
            request.payload = message;
            PushBroadcaster.broadcastToPackage(PushConfig.getContext(), request, app.packageName);
        }
    }
}
