/*
 * Exposes group operations and group events to a caller that works with hex-string group IDs,
 * while the internal team layer uses numeric IDs. A static initializer subscribes observers to
 * NotificationCenter topics when the class is first loaded. Each observer checks the payload's
 * class and fields, then forwards the event to one of three static listeners if that listener has
 * been set. Action methods (create, dismiss, add, remove, quit, and send text, audio or bitmap)
 * return their start time in seconds at once, check their preconditions in a fixed order, and
 * report the outcome later through the caller's listener. Each failure message is stored in the
 * shared lastError field, which getLastError returns.
 */
package am.im.core;

import app.env.AppEnv;
import am.a.a.net.socket.Packet;
import am.codec.EncodingUtil;
import am.codec.NotificationCenter;
import app.action.BaseAction;
import app.group.task.GroupDismiss;
import app.group.task.GroupMemberChange;
import app.message.file.UploadMessageTask;
import app.team.command.TeamCreate;
import app.im.teammsg.TeamChatHistory;
import app.im.teammsg.TeamHistoryStore;
import app.im.recentgroups.RecentGroups;
import app.group.PrivateTeamInfo;
import app.im.team.message.TeamMessage;
import app.im.team.message.TeamMessageCache;
import app.im.user.message.UserMessage;
import app.image.ImageCache;
import app.image.ImageFile;
import app.animation.EmojiTextRenderer;
import app.chat.InputValidator;
import app.chat.MyselfManager;
import app.chat.VoiceRecorder;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.group.IMSDKGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the listeners, the bitmap throttle and the last error are shared by
 * all callers in the process. Setting a listener replaces the previous one for everyone.
 */
public final class GroupManager {
    /**
     * Receives lifecycle and membership events from the static observers. While it is null, those
     * observers still drop payloads of the wrong class but skip the field checks and forward
     * nothing.
     */
    private static IMMyselfGroup.OnGroupEventsListener groupEventsListener;
    /**
     * Gets onActionSuccess and onActionFailure only from the bitmap path and from the notify
     * helpers used by the audio path. Create, dismiss, member changes, quit and text sends report
     * only to the per-call listener.
     */
    private static IMMyselfGroup.OnGroupActionsListener groupActionsListener;
    /**
     * Receives incoming group text, custom messages, bitmaps, bitmap messages and download
     * progress. It is read at delivery time, so setting it after class load still takes effect.
     */
    private static IMMyselfGroup.OnGroupMessageListener groupMessageListener;
    /**
     * Wall-clock milliseconds of the last bitmap send that passed the throttle. The value 0 means
     * no send yet and turns the one-second check off.
     */
    private static long lastPhotoSendTime;
    /**
     * Text of the most recent failure from any method here. It is only overwritten by later
     * failures and is never reset when an action succeeds.
     */
    private static String lastError;

    static {
        // These observers are registered once, when the class is first used. They read the static
        // listener fields at the moment each notification arrives, not at registration time.
        NotificationCenter.getInstance().subscribe("GroupInitialized", new Observer() {
            @Override
            public void update(final Observable observable, final Object object) {

                // The payload is ignored here. This event carries no data and is forwarded
                // whenever a listener is set.
                if (groupEventsListener != null) {
                    groupEventsListener.onInitialized();
                }
                return;
            }
        });

        NotificationCenter.getInstance().subscribe("GroupDeletedByUser", new Observer() {
            @Override
            public void update(final Observable observable, final Object object) {

                // The class check runs before the listener check, so a wrong payload is logged
                // even when nobody listens.
                if (object instanceof TeamMessage == false) {
                    EmojiTextRenderer.logError();
                    return;
                }
                if (groupEventsListener != null) {
                    final TeamMessage msg = (TeamMessage) object;
                    // The same chain guards every TeamMessage event below: an exact message type,
                    // a valid user key, a non-zero teamId, a valid hex group ID and a non-zero
                    // time. Any failed step logs and drops the event without telling the listener.
                    if (msg.type != TeamMessage.TeamMessageType.IMSDKGroupDeleted) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (InputValidator.isValidCustomUserID(msg.userKey) == false) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (msg.teamId == 0L) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    // Internal team IDs become public group IDs through their hex form. For
                    // example, teamId 255 gives "ff", and a negative teamId is printed as
                    // unsigned, so -1 gives "ffffffffffffffff".
                    final String groupID = Long.toHexString(msg.teamId);
                    if (InputValidator.isValidGroupID(groupID) == false) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (msg.time == 0L) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    groupEventsListener.onGroupDeletedByUser(groupID, msg.userKey, msg.time);
                }
                return;
            }
        });

        // Name updates and custom info updates share the IMSDKGroupInfoUpdate type. Only the topic
        // name decides which callback runs.
        NotificationCenter.getInstance().subscribe("GroupNameUpdated", new Observer() {
            @Override
            public void update(final Observable observable, final Object object) {

                if (object instanceof TeamMessage == false) {
                    EmojiTextRenderer.logError();
                    return;
                }
                if (groupEventsListener != null) {
                    final TeamMessage msg = (TeamMessage) object;
                    if (msg.type != TeamMessage.TeamMessageType.IMSDKGroupInfoUpdate) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (InputValidator.isValidCustomUserID(msg.userKey) == false) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (msg.teamId == 0L) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    final String groupID = Long.toHexString(msg.teamId);
                    if (InputValidator.isValidGroupID(groupID) == false) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (msg.time == 0L) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    // The new name is read from IMSDKGroup's stored group info, not from the
                    // message. The listener therefore sees whatever is stored when the
                    // notification is delivered.
                    final IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
                    groupEventsListener.onGroupNameUpdated(groupID, groupInfo.getGroupName(), msg.time);
                }
                return;
            }
        });

        // The same checks as the name update apply here, but this forwards the group's custom info
        // string instead of its name.
        NotificationCenter.getInstance().subscribe("CustomGroupInfoUpdated", new Observer() {
            @Override
            public void update(final Observable observable, final Object object) {

                if (object instanceof TeamMessage == false) {
                    EmojiTextRenderer.logError();
                    return;
                }
                if (groupEventsListener != null) {
                    final TeamMessage msg = (TeamMessage) object;
                    if (msg.type != TeamMessage.TeamMessageType.IMSDKGroupInfoUpdate) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (InputValidator.isValidCustomUserID(msg.userKey) == false) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (msg.teamId == 0L) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    final String groupID = Long.toHexString(msg.teamId);
                    if (InputValidator.isValidGroupID(groupID) == false) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (msg.time == 0L) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    final IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
                    // The custom info is also read from the stored group info, not from the
                    // message body.
                    groupEventsListener.onCustomGroupInfoUpdated(groupID, groupInfo.getCustomGroupInfo(), msg.time);
                }
                return;
            }
        });

        NotificationCenter.getInstance().subscribe("GroupMemberUpdated", new Observer() {
            @Override
            public void update(final Observable observable, final Object object) {

                if (object instanceof TeamMessage == false) {
                    EmojiTextRenderer.logError();
                    return;
                }
                if (groupEventsListener != null) {
                    final TeamMessage msg = (TeamMessage) object;
                    // Three membership message types are accepted: a new user, a removed user and
                    // a quit. All three produce the same callback, so the listener cannot tell
                    // them apart from the arguments.
                    if (msg.type != TeamMessage.TeamMessageType.IMSDKGroupNewUser && msg.type != TeamMessage.TeamMessageType.IMSDKGroupUserRemoved && msg.type != TeamMessage.TeamMessageType.IMSDKGroupQuit) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (InputValidator.isValidCustomUserID(msg.userKey) == false) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (msg.teamId == 0L) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    final String groupID = Long.toHexString(msg.teamId);
                    if (InputValidator.isValidGroupID(groupID) == false) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (msg.time == 0L) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    final IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupID);
                    // The argument order differs from the other event callbacks: the full current
                    // member list comes first, then the group ID and the time.
                    groupEventsListener.onGroupMemberUpdated(groupInfo.getMemberList(), groupID, msg.time);
                }
                return;
            }
        });

        NotificationCenter.getInstance().subscribe("AddedToGroup", new Observer() {
            @Override
            public void update(final Observable observable, final Object object) {

                // Added and removed notices arrive as UserMessage, not TeamMessage. The group ID
                // is the json field itself, already a string, rather than a converted teamId.
                if (object instanceof UserMessage == false) {
                    EmojiTextRenderer.logError();
                    return;
                }
                if (groupEventsListener != null) {
                    final UserMessage msg = (UserMessage) object;
                    if (msg.type != UserMessage.UserMessageType.IMSDKGroupNoticeBeAdded) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (InputValidator.isValidCustomUserID(msg.userKey) == false) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    // An empty json string is rejected before the group ID check, since it would
                    // be the group ID.
                    if (msg.json.length() == 0) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    final String groupID = msg.json;
                    if (InputValidator.isValidGroupID(groupID) == false) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (msg.time == 0L) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    // Unlike removal, the added callback passes no user key. Only the group and
                    // the time reach the listener.
                    groupEventsListener.onAddedToGroup(groupID, msg.time);
                }
                return;
            }
        });

        NotificationCenter.getInstance().subscribe("RemovedFromGroup", new Observer() {
            @Override
            public void update(final Observable observable, final Object object) {

                if (object instanceof UserMessage == false) {
                    EmojiTextRenderer.logError();
                    return;
                }
                if (groupEventsListener != null) {
                    final UserMessage msg = (UserMessage) object;
                    if (msg.type != UserMessage.UserMessageType.IMSDKGroupNoticeBeRemoved) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (InputValidator.isValidCustomUserID(msg.userKey) == false) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (msg.json.length() == 0) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    final String groupID = msg.json;
                    if (InputValidator.isValidGroupID(groupID) == false) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (msg.time == 0L) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    // The notice's user key is forwarded as the second argument, next to the group
                    // ID taken from json.
                    groupEventsListener.onRemovedFromGroup(groupID, msg.userKey, msg.time);
                }
                return;
            }
        });

        // Normal messages carry their text in the json field, and it is forwarded as is.
        NotificationCenter.getInstance().subscribe("IMReceiveTextFromGroup", new Observer() {
            @Override
            public void update(final Observable observable, final Object object) {

                if (object instanceof TeamMessage == false) {
                    EmojiTextRenderer.logError();
                    return;
                }
                if (groupMessageListener != null) {
                    final TeamMessage msg = (TeamMessage) object;
                    if (msg.type != TeamMessage.TeamMessageType.Normal) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (InputValidator.isValidCustomUserID(msg.userKey) == false) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (msg.teamId == 0L) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    final String groupID = Long.toHexString(msg.teamId);
                    if (InputValidator.isValidGroupID(groupID) == false) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (msg.time == 0L) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    // The hex group ID built above is passed, not msg.getGroupId().
                    groupMessageListener.onReceiveText(msg.json, msg.userKey, groupID, msg.time);
                }
                return;
            }
        });

        // Custom messages pass their raw json string through without parsing it.
        NotificationCenter.getInstance().subscribe("IMReceiveCustomMessageFromGroup", new Observer() {
            @Override
            public void update(final Observable observable, final Object object) {

                if (object instanceof TeamMessage == false) {
                    EmojiTextRenderer.logError();
                    return;
                }
                if (groupMessageListener != null) {
                    final TeamMessage msg = (TeamMessage) object;
                    if (msg.type != TeamMessage.TeamMessageType.Custom) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (InputValidator.isValidCustomUserID(msg.userKey) == false) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (msg.teamId == 0L) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    final String groupID = Long.toHexString(msg.teamId);
                    if (InputValidator.isValidGroupID(groupID) == false) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (msg.time == 0L) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    groupMessageListener.onReceiveCustomMessage(msg.json, msg.userKey, groupID, msg.time);
                }
                return;
            }
        });

        // After the usual checks, the image is looked up in ImageCache by file ID and its Bitmap
        // is handed on.
        NotificationCenter.getInstance().subscribe("IMReceiveBitmapFromGroup", new Observer() {
            @Override
            public void update(final Observable observable, final Object object) {

                if (object instanceof TeamMessage == false) {
                    EmojiTextRenderer.logError();
                    return;
                }
                if (groupMessageListener != null) {
                    final TeamMessage msg = (TeamMessage) object;
                    if (msg.type != TeamMessage.TeamMessageType.Photo) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (InputValidator.isValidCustomUserID(msg.userKey) == false) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (msg.teamId == 0L) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    final String groupID = Long.toHexString(msg.teamId);
                    if (InputValidator.isValidGroupID(groupID) == false) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (msg.time == 0L) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    if (msg.type != TeamMessage.TeamMessageType.Photo) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    // The file ID is validated before the cache lookup, so a malformed ID never
                    // reaches ImageCache.
                    if (InputValidator.isValidFileID(msg.getFileId()) == false) {
                        EmojiTextRenderer.logError();
                        return;
                    }
                    final ImageFile imageFile = ImageCache.getInstance().getImage(msg.getFileId());
                    // The group ID here comes from msg.getGroupId(), not from the hex string built
                    // and validated above.
                    groupMessageListener.onReceiveBitmap(imageFile.getBitmap(), msg.userKey, msg.getGroupId(), msg.time);
                }
            }
        });
        // Unlike the observers above, this one checks only the payload class. No type, user, group
        // or time check runs before the forward.
        NotificationCenter.getInstance().subscribe("IMReceiveBitmapMessageFromGroup", new Observer() {
            @Override
            public void update(final Observable observable, final Object object) {

                if (object instanceof TeamMessage == false) {
                    EmojiTextRenderer.logError();
                    return;
                }
                if (groupMessageListener != null) {
                    final TeamMessage msg = (TeamMessage) object;
                    // The picture is named by its file id, the address its download fetches.
                    groupMessageListener.onReceiveBitmapMessage(msg.getFileId(), msg.userKey, msg.getGroupId(), msg.time);
                }
            }
        });
        // Progress events carry no field checks beyond the payload class.
        NotificationCenter.getInstance().subscribe("IMReceiveBitmapProgressFromGroup", new Observer() {
            @Override
            public void update(final Observable observable, final Object object) {

                if (object instanceof TeamMessage == false) {
                    EmojiTextRenderer.logError();
                    return;
                }
                if (groupMessageListener != null) {
                    final TeamMessage msg = (TeamMessage) object;
                    // The progress is a fraction, set by the download on the message body.
                    final double progress = msg.getJsonBody().optDouble("progress", 0);
                    // optDouble falls back to 0 when the body has no "progress" key or its value
                    // is not numeric.
                    groupMessageListener.onReceiveBitmapProgress(progress, msg.userKey, msg.getGroupId(), msg.time);
                }
            }
        });
        // The throttle and error state are reset after all subscriptions, as the last step of
        // class initialization.
        GroupManager.lastPhotoSendTime = 0L;
        GroupManager.lastError = "";
    }

    /**
     * Passing null turns off event forwarding. The observers stay subscribed and keep checking
     * payload classes.
     */
    public static void setGroupEventsListener(final IMMyselfGroup.OnGroupEventsListener listener) {
        GroupManager.groupEventsListener = listener;
    }

    /**
     * Only the bitmap send and the notify helpers read this listener.
     */
    public static void setGroupActionsListener(final IMMyselfGroup.OnGroupActionsListener listener) {
        GroupManager.groupActionsListener = listener;
    }

    /**
     * Replaces any earlier message listener. Null stops message delivery.
     */
    public static void setGroupMessageListener(final IMMyselfGroup.OnGroupMessageListener listener) {
        GroupManager.groupMessageListener = listener;
    }

    /**
     * Both MyselfManager login flags must be true. Several action methods below check only
     * isLoggedIn, so they can get past a state where this returns false.
     */
    public static boolean isGroupModuleReady() {
        if (MyselfManager.getInstance().isLogined() && MyselfManager.getInstance().isLoggedIn()) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the module is not ready or when any stored ID is zero, discarding the
     * whole list in that case. Returns an empty list when there are no groups. Otherwise entries
     * are lowercase hex strings in MyselfManager's order.
     */
    public static ArrayList getGroupIdList() {
        if (isGroupModuleReady() == false) {
            GroupManager.lastError = "group module not initialized yet.";
            return null;
        }
        final ArrayList groupIdList = new ArrayList();
        final ArrayList groupIds = MyselfManager.getInstance().getGroupIDs();
        // public group IDs are the hex form of the numeric team IDs
        for (final Iterator<Long> iterator = groupIds.iterator(); iterator.hasNext(); ) {
            final long groupId = iterator.next();
            // One zero ID fails the entire call rather than being skipped.
            if (groupId == 0L) {
                EmojiTextRenderer.logError();
                GroupManager.lastError = "IMSDK Error";
                return null;
            }
            groupIdList.add(Long.toHexString(groupId));
        }
        return groupIdList;
    }

    /**
     * Keeps a group only if its team owner uid equals our uid and its group info owner custom ID
     * equals IMMyself's custom user ID. Returns null when not ready, on a zero ID, or on any team
     * that is not of Group type.
     */
    public static ArrayList getOwnGroupIdList() {
        if (isGroupModuleReady() == false) {
            GroupManager.lastError = "group module not initialized yet.";
            return null;
        }
        final ArrayList list = new ArrayList();
        EmojiTextRenderer.logMessage("IMPrivateMyself.getInstance().getGroupIDList():" + MyselfManager.getInstance().getGroupIDs());
        // The ID list is fetched again here rather than reused from the log call above.
        for (final Iterator<Long> iterator = MyselfManager.getInstance().getGroupIDs().iterator(); iterator.hasNext(); ) {
            final long groupId = iterator.next();
            if (groupId == 0L) {
                EmojiTextRenderer.logError();
                GroupManager.lastError = "IMSDK Error";
                return null;
            }
            final PrivateTeamInfo teamInfo = app.group.GroupManager.getInstance().getGroup(groupId);
            // A single team of another type makes the whole list null. Callers such as createGroup
            // and quitGroup then refuse to act.
            if (teamInfo.teamType != PrivateTeamInfo.TeamType.Group) {
                EmojiTextRenderer.logError();
                GroupManager.lastError = "IMSDK Error";
                return null;
            }
            // A group with another owner is skipped quietly, which is the normal case for groups
            // we only joined.
            if (teamInfo.ownerUid != MyselfManager.getInstance().getUid()) {
                continue;
            }
            final IMGroupInfo groupInfo = app.group.GroupManager.getInstance().getGroupInfo(groupId);
            // Matching uid but a differing owner custom ID is logged and skipped, so the group is
            // not counted as ours.
            if (!groupInfo.getOwnerCustomUserID().equals(IMMyself.getCustomUserID())) {
                EmojiTextRenderer.logError();
                continue;
            }
            list.add(Long.toHexString(groupId));
        }
        EmojiTextRenderer.logMessage("IMPrivateMyself.getInstance().getOwnGroupIDList():" + list);
        return list;
    }

    /**
     * Parses the hex ID and looks it up in the numeric list. For example, "ff" becomes 255.
     * contains works by Long value through autoboxing.
     */
    public static boolean isInGroupList(final String groupId) {
        if (isGroupModuleReady() == false) {
            GroupManager.lastError = "group module not initialized yet.";
            return false;
        }
        if (InputValidator.isValidGroupID(groupId) == false) {
            GroupManager.lastError = InputValidator.getLastError();
            return false;
        }
        final long groupIdLong = EncodingUtil.parseHexLong(groupId);
        // This uses the raw numeric list, so letter case in the input does not matter here as long
        // as parseHexLong accepts it.
        return MyselfManager.getInstance().getGroupIDs().contains(groupIdLong);
    }

    /**
     * Checks the team owner uid first and then membership. Unlike getOwnGroupIdList, it does not
     * check the team type or compare the owner custom user ID.
     */
    public static boolean isOwnGroup(final String groupId) {
        if (isGroupModuleReady() == false) {
            GroupManager.lastError = "group module not initialized yet.";
            return false;
        }
        if (InputValidator.isValidGroupID(groupId) == false) {
            GroupManager.lastError = InputValidator.getLastError();
            return false;
        }
        final long groupIdLong = EncodingUtil.parseHexLong(groupId);
        PrivateTeamInfo teamInfo = app.group.GroupManager.getInstance().getGroup(groupIdLong);
        EmojiTextRenderer.logMessage("teamInfo.mOwnerUID:" + teamInfo.ownerUid);
        if (teamInfo.ownerUid != MyselfManager.getInstance().getUid()) {
            return false;
        }
        EmojiTextRenderer.logMessage("IMPrivateMyself.getInstance().getGroupIDList():" + MyselfManager.getInstance().getGroupIDs());
        // Ownership alone is not enough; the group must also still be in our ID list.
        return MyselfManager.getInstance().getGroupIDs().contains(groupIdLong);
    }

    /**
     * Creates a group named groupName and reports the new group ID to listener.onSuccess. The
     * returned value is the call time in whole seconds and does not identify the group.
     */
    public static long createGroup(final String groupName, final IMMyself.OnActionResultListener listener) {
        // Integer division truncates milliseconds to whole seconds. For example, 1,700,000,000,999
        // ms gives 1,700,000,000.
        final long timestamp = System.currentTimeMillis() / 1000L;
        if (isGroupModuleReady() == false) {
            GroupManager.lastError = "group module not initialized yet.";
            if (listener != null) {
                // Failures before any network work are posted to the main handler. The listener
                // therefore runs after this method has returned its timestamp.
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        // One owned group per user: creation is refused while getOwnGroupIdList has any entry, or
        // returns null.
        // This runs before the name check, so an invalid name is reported only when no group is
        // owned yet.
        final ArrayList ownGroupIds = getOwnGroupIdList();
        if (ownGroupIds == null || ownGroupIds.size() > 0) {
            GroupManager.lastError = "You have already found a group.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        // The name is validated only after the one-group check has passed.
        if (InputValidator.isValidGroupName(groupName) == false) {
            GroupManager.lastError = InputValidator.getLastError();
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        final TeamCreate teamCreate = new TeamCreate();
        // Network callbacks call the listener directly, not through the handler. For a RecvError,
        // the message is the JSON body text or "Error code:" plus the code: code 42 with a null
        // body gives "Error code:42". Any other reason gives "Network error".
        teamCreate.failListener = new Packet.FailListener() {
            @Override
            public void onCommonFailed(final Packet.FailReason reason, final long errorCode, final JSONObject object) {
                if (listener != null) {
                    if (reason == Packet.FailReason.RecvError) {
                        String errorMessage = (object != null ? object.toString() : ("Error code:" + errorCode));
                        listener.onFailure(errorMessage);
                    } else {
                        listener.onFailure("Network error");
                    }
                }
            }
        };
        teamCreate.recvListener = new Packet.RecvListener() {
            @Override
            public void onRecvEnd(final JSONObject jsonObject) throws JSONException {
                // "teamid" must be present. getLong throws JSONException otherwise, and this
                // method's signature lets that exception propagate.
                final long groupIdLong = jsonObject.getLong("teamid");
                final PrivateTeamInfo teamInfo = app.group.GroupManager.getInstance().getGroup(groupIdLong);
                // If any of these checks fail, the method logs and returns without calling the
                // listener, so the caller gets neither success nor failure.
                if (teamInfo.teamType != PrivateTeamInfo.TeamType.Group) {
                    EmojiTextRenderer.logError();
                    return;
                }
                if (teamInfo.getIds().size() == 0) {
                    EmojiTextRenderer.logError();
                    return;
                }
                if (teamInfo.uid == 0L) {
                    EmojiTextRenderer.logError();
                    return;
                }
                // The team update is announced before the group info checks, so observers refresh
                // even if a later check stops the success callback.
                NotificationCenter.getInstance().postEmpty("TeamUpdated:" + teamInfo.groupId);
                final IMGroupInfo groupInfo = app.group.GroupManager.getInstance().getGroupInfo(groupIdLong);
                if (groupInfo == null) {
                    EmojiTextRenderer.logError();
                    return;
                }
                if (groupInfo.getMemberList().size() == 0) {
                    EmojiTextRenderer.logError();
                    return;
                }
                if (listener != null) {
                    // The reported ID is the one IMGroupInfo holds for the new team, not a
                    // conversion done in this method.
                    listener.onSuccess(groupInfo.getGroupID());
                }
            }
        };
        // Type and name must be set before send(). The listeners above are already in place so no
        // reply can be missed.
        teamCreate.teamType = PrivateTeamInfo.TeamType.Group;
        teamCreate.teamName = groupName;
        teamCreate.send();
        return timestamp;
    }

    /**
     * Only the owner may dismiss. The checks run in this order: readiness, ID validity, ownership.
     * Each pre-network failure is posted to the main handler.
     */
    public static long dismissGroup(final String groupId, final IMMyself.OnActionListener listener) {
        final long timestamp = System.currentTimeMillis() / 1000L;
        if (isGroupModuleReady() == false) {
            GroupManager.lastError = "group module not initialized yet.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        if (InputValidator.isValidGroupID(groupId) == false) {
            GroupManager.lastError = InputValidator.getLastError();
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        // isOwnGroup repeats the readiness and ID checks, which always pass at this point, and
        // then tests the owner uid and membership.
        if (isOwnGroup(groupId) == false) {
            GroupManager.lastError = "It is not your own group";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        final long groupIdLong = EncodingUtil.parseHexLong(groupId);
        // A parsed ID of zero ends the call without any listener callback.
        if (groupIdLong == 0L) {
            EmojiTextRenderer.logError();
            return timestamp;
        }
        final GroupDismiss groupDismiss = new GroupDismiss();
        // The dismiss action's callbacks reach the listener directly on whatever thread the action
        // uses to report.
        groupDismiss.failedListener = new BaseAction.FailedListener() {
            @Override
            public void onActionFailed(final String reason) {
                if (listener != null) {
                    listener.onFailure(reason);
                }
            }
        };
        groupDismiss.doneEndListener = new BaseAction.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        groupDismiss.groupId = groupIdLong;
        groupDismiss.start();
        return timestamp;
    }

    /**
     * Only the group owner may add members, and only someone not already in the group. This checks
     * isLoggedIn alone, but getOwnGroupIdList below returns null when the full readiness check
     * fails, which ends in the "not a group in my list" error.
     */
    public static long addGroupMember(final String userId, final String groupId, final IMMyself.OnActionListener listener) {
        final long timestamp = System.currentTimeMillis() / 1000L;
        if (MyselfManager.getInstance().isLoggedIn() == false) {
            GroupManager.lastError = "group module not initialized yet.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        if (InputValidator.isValidCustomUserID(userId) == false) {
            GroupManager.lastError = InputValidator.getLastError();
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        if (InputValidator.isValidGroupID(groupId) == false) {
            GroupManager.lastError = InputValidator.getLastError();
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        final ArrayList ownGroupIds = getOwnGroupIdList();
        // Entries are lowercase hex strings from Long.toHexString, so this is an exact string
        // match against that form.
        if (ownGroupIds == null || ownGroupIds.contains(groupId) == false) {
            GroupManager.lastError = "It is not a group in my list";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        final long groupIdLong = EncodingUtil.parseHexLong(groupId);
        // Zero and negative parsed IDs end the call silently. dismissGroup rejects only zero.
        if (groupIdLong <= 0L) {
            EmojiTextRenderer.logError();
            return timestamp;
        }
        final IMGroupInfo groupInfo = app.group.GroupManager.getInstance().getGroupInfo(groupIdLong);
        // An empty member list is logged and ends the call with no listener callback.
        if (groupInfo.getMemberList().size() <= 0) {
            EmojiTextRenderer.logError();
            return timestamp;
        }
        // Adding an existing member fails early instead of sending a request.
        if (groupInfo.getMemberList().contains(userId)) {
            GroupManager.lastError = "Group already contain this member.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        final GroupMemberChange memberChange = new GroupMemberChange();
        memberChange.failedListener = new BaseAction.FailedListener() {
            @Override
            public void onActionFailed(final String reason) {
                if (listener != null) {
                    listener.onFailure(reason);
                }
            }
        };
        memberChange.doneEndListener = new BaseAction.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        // isRemoval is not set for an add. Removal and quit set it to true.
        memberChange.userId = userId;
        memberChange.groupId = groupIdLong;
        memberChange.start();
        return timestamp;
    }

    /**
     * Removal rules in order: logged in, valid IDs, group in our list, group owned by us, user is
     * a member, user is not ourselves. Each failure posts onFailure to the main handler.
     */
    public static long removeGroupMember(final String userId, final String groupId, final IMMyself.OnActionListener listener) {
        final long timestamp = System.currentTimeMillis() / 1000L;
        if (MyselfManager.getInstance().isLoggedIn() == false) {
            GroupManager.lastError = "group module not initialized yet.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        if (InputValidator.isValidCustomUserID(userId) == false) {
            GroupManager.lastError = InputValidator.getLastError();
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        if (InputValidator.isValidGroupID(groupId) == false) {
            GroupManager.lastError = InputValidator.getLastError();
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        // Our group list is checked before our owned list. A group we are not in gets the
        // membership message, while a group we are in but do not own gets the ownership message.
        final ArrayList groupIds = getGroupIdList();
        if (groupIds == null || groupIds.contains(groupId) == false) {
            GroupManager.lastError = "It is not a group in my list";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        final ArrayList ownGroupIds = getOwnGroupIdList();
        if (ownGroupIds == null || ownGroupIds.contains(groupId) == false) {
            GroupManager.lastError = "It is not my own Group.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        final long groupIdLong = EncodingUtil.parseHexLong(groupId);
        if (groupIdLong <= 0L) {
            EmojiTextRenderer.logError();
            return timestamp;
        }
        final IMGroupInfo groupInfo = app.group.GroupManager.getInstance().getGroupInfo(groupIdLong);
        // As in addGroupMember, an empty member list is logged and gets no callback.
        if (groupInfo.getMemberList().size() == 0) {
            EmojiTextRenderer.logError();
            return timestamp;
        }
        if (!groupInfo.getMemberList().contains(userId)) {
            GroupManager.lastError = "The user is not a member of Group.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        // At this point we are the owner, so this blocks the owner from removing themself.
        // quitGroup refuses owners as well.
        if (userId.equals(IMMyself.getCustomUserID())) {
            GroupManager.lastError = "Couldn't remove yourself.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        final GroupMemberChange memberChange = new GroupMemberChange();
        memberChange.failedListener = new BaseAction.FailedListener() {
            @Override
            public void onActionFailed(final String reason) {
                if (listener != null) {
                    listener.onFailure(reason);
                }
            }
        };
        memberChange.doneEndListener = new BaseAction.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        memberChange.groupId = groupIdLong;
        memberChange.userId = userId;
        // The removal flag turns the member change into a removal of userId.
        memberChange.isRemoval = true;
        memberChange.start();
        return timestamp;
    }

    /**
     * Sends text to a group we belong to. The message is persisted and the history observers
     * notified before upload. It joins the history's message list only after the upload succeeds,
     * and the observers are notified again then.
     */
    public static long sendTextToGroup(final String normalText, final String groupId, final IMMyself.OnActionListener listener) {
        final long timestamp = System.currentTimeMillis() / 1000L;
        if (MyselfManager.getInstance().isLoggedIn() == false) {
            GroupManager.lastError = "group module not initialized yet.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        if (InputValidator.isValidText(normalText) == false) {
            GroupManager.lastError = InputValidator.getLastError();
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        if (InputValidator.isValidGroupID(groupId) == false) {
            GroupManager.lastError = InputValidator.getLastError();
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        // On failure, the current hex list is logged to help compare it against the requested ID.
        if (isInGroupList(groupId) == false) {
            EmojiTextRenderer.logMessage(String.valueOf(getGroupIdList()));
            GroupManager.lastError = "It is not a group in my list.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        final long groupIdLong = EncodingUtil.parseHexLong(groupId);
        // A zero ID ends the call without a callback, after the membership check has already
        // passed.
        if (groupIdLong == 0L) {
            EmojiTextRenderer.logError();
            return timestamp;
        }
        final IMGroupInfo groupInfo = app.group.GroupManager.getInstance().getGroupInfo(groupIdLong);
        // Besides our ID list, our own custom user ID must be in the group's member list. When it
        // is not, the team's ID list and the member list are both logged.
        if (!groupInfo.getMemberList().contains(IMMyself.getCustomUserID())) {
            PrivateTeamInfo teamInfo = app.group.GroupManager.getInstance().getGroup(groupIdLong);
            EmojiTextRenderer.logMessage(teamInfo.getIds().toString());
            EmojiTextRenderer.logMessage(groupInfo.getMemberList().toString());
            GroupManager.lastError = "It is not a group in my list.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        // The message is obtained by group and send time in seconds, and that time also becomes
        // the history's lastUpdate.
        final TeamMessage teamMessage = TeamMessageCache.getInstance().obtainByMsgId(groupIdLong, timestamp);
        teamMessage.type = TeamMessage.TeamMessageType.Normal;
        teamMessage.teamId = groupIdLong;
        teamMessage.json = normalText;
        // Saving before upload keeps the message even if the upload later fails.
        teamMessage.save();
        final TeamChatHistory groupChatHistory = TeamHistoryStore.getInstance().getChatHistory(groupIdLong);
        groupChatHistory.lastUpdate = timestamp;
        groupChatHistory.save();
        // This first change notification carries the message as its payload. The one after upload
        // carries none.
        NotificationCenter.getInstance().post(groupChatHistory.getChangeAction(), teamMessage);
        // The group is moved to the front of the recent list and saved, and the change is
        // announced before the upload starts.
        RecentGroups.getInstance().prependTeamId(groupId);
        RecentGroups.getInstance().save();
        NotificationCenter.getInstance().postEmpty("IMMyRecentGroupsDataChanged");
        final UploadMessageTask uploadMessageTask = new UploadMessageTask();
        uploadMessageTask.doneEndListener = new BaseAction.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                // Only a finished upload marks the message as sent. The history is saved and
                // announced again before the caller hears of success.
                groupChatHistory.markAsSent(teamMessage);
                groupChatHistory.save();
                NotificationCenter.getInstance().postEmpty(groupChatHistory.getChangeAction());
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        // On upload error, only the listener is told. The saved message stays unmarked and the
        // history gets no further notification.
        uploadMessageTask.errorListener = new BaseAction.ErrorListener() {
            @Override
            public void onError(final String reason) {
                if (listener != null) {
                    listener.onFailure(reason);
                }
            }
        };
        uploadMessageTask.message = teamMessage;
        uploadMessageTask.start();
        return timestamp;
    }

    /**
     * Only the group ID is checked, with no login or membership test. VoiceRecorder is expected to
     * keep the group for the later sendAudioToGroup call. A false result sets no lastError here.
     */
    public static boolean startGroupRecording(final String groupId) {
        if (InputValidator.isValidGroupID(groupId) == false) {
            return false;
        }
        return VoiceRecorder.getInstance().startGroupRecording(groupId);
    }

    /**
     * Stops the recording begun by startGroupRecording, passing shouldSend through. Results go
     * through notifyActionSuccess and notifyActionError, which deliver nothing off the main
     * thread. If stopRecording returns false, the listener gets "IMSDK Error" synchronously,
     * before this method returns.
     */
    public static long sendAudioToGroup(final boolean shouldSend, final long timeoutSeconds, final IMMyself.OnActionListener listener) {
        final long timestamp = System.currentTimeMillis() / 1000L;
        // The send time in seconds is passed to the recorder and also used in every action
        // callback. onRecordSuccess does nothing, so only the send outcome or a failure reaches
        // the listener.
        final boolean success = VoiceRecorder.getInstance().stopRecording(shouldSend, timeoutSeconds, new VoiceRecorder.RecordCallback() {
            @Override
            public void onRecordSuccess() {
            }

            @Override
            public void onSendSuccess() {
                notifyActionSuccess(listener, "SendAudioToGroup", timestamp);
            }

            @Override
            public void onRecordFailure(final String reason) {
                // The recorder's reason is not forwarded. notifyActionError reports
                // InputValidator's last error instead.
                notifyActionError(listener, "SendAudioToGroup", timestamp);
            }

            @Override
            public void onSendFailure(String reason) {
                notifyActionError(listener, "SendAudioToGroup", timestamp);
            }
        }, timestamp);
        if (success == false && listener != null) {
            listener.onFailure("IMSDK Error");
        }
        return timestamp;
    }

    /**
     * Sends a bitmap to a group with no login or membership check. Failures before the upload are
     * reported synchronously to both the listener and the actions listener, under the action name
     * "sendBitmap". Upload results use "SendBitmap".
     */
    public static long sendBitmapToGroup(final Bitmap bitmap, final String groupId, final long timeout, final IMMyself.OnActionProgressListener listener) {
        final long timestamp = System.currentTimeMillis() / 1000L;
        if (InputValidator.isValidGroupID(groupId) == false) {
            if (listener != null) {
                listener.onFailure(InputValidator.getLastError());
            }
            if (GroupManager.groupActionsListener != null) {
                GroupManager.groupActionsListener.onActionFailure("sendBitmap", InputValidator.getLastError(), timestamp);
            }
            return timestamp;
        }
        // at most one bitmap per second
        if (GroupManager.lastPhotoSendTime != 0L && System.currentTimeMillis() - GroupManager.lastPhotoSendTime < 1000L) {
            if (listener != null) {
                // The same literal message goes to both callbacks, and lastError is left
                // unchanged.
                listener.onFailure("\u53d1\u9001\u9891\u7387\u592a\u5feb");
            }
            if (GroupManager.groupActionsListener != null) {
                GroupManager.groupActionsListener.onActionFailure("sendBitmap", "\u53d1\u9001\u9891\u7387\u592a\u5feb", timestamp);
            }
            return timestamp;
        }
        // The time is recorded before caching and uploading, so a send that later fails still
        // starts a new one-second window. For example, a send accepted at 10,000 ms makes a call
        // at 10,600 ms fail (difference 600), while a call at 11,000 ms passes.
        GroupManager.lastPhotoSendTime = System.currentTimeMillis();
        // The bitmap is cached and saved first. The message body refers to it by cache key, with
        // the cached bitmap's width and height.
        final ImageFile imageFile = ImageCache.getInstance().cacheBitmap(bitmap);
        imageFile.save();
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fileID", imageFile.key);
            jsonObject.put("width", imageFile.getBitmap().getWidth());
            jsonObject.put("height", imageFile.getBitmap().getHeight());
        } catch (JSONException e) {
            e.printStackTrace();
            EmojiTextRenderer.logError();
            if (listener != null) {
                listener.onFailure("IMSDK Error");
            }
            if (GroupManager.groupActionsListener != null) {
                GroupManager.groupActionsListener.onActionFailure("sendBitmap", "IMSDK Error", timestamp);
            }
            return timestamp;
        }
        // No zero or membership check follows the parse, unlike the text path.
        final long groupIdLong = EncodingUtil.parseHexLong(groupId);
        final TeamMessage teamMessage = TeamMessageCache.getInstance().obtainByMsgId(groupIdLong, timestamp);
        teamMessage.teamId = groupIdLong;
        teamMessage.json = jsonObject.toString();
        teamMessage.type = TeamMessage.TeamMessageType.Photo;
        teamMessage.save();
        final TeamChatHistory groupChatHistory = TeamHistoryStore.getInstance().getChatHistory(teamMessage.teamId);
        // lastUpdate takes the message's msgId here, whereas the text path uses the timestamp
        // directly. This notification has no message payload.
        groupChatHistory.lastUpdate = teamMessage.msgId;
        groupChatHistory.save();
        NotificationCenter.getInstance().postEmpty(groupChatHistory.getChangeAction());
        RecentGroups.getInstance().prependTeamId(groupId);
        RecentGroups.getInstance().save();
        NotificationCenter.getInstance().postEmpty("IMMyRecentGroupsDataChanged");
        final UploadMessageTask uploadMessageTask = new UploadMessageTask();
        uploadMessageTask.doneEndListener = new BaseAction.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                groupChatHistory.markAsSent(teamMessage);
                groupChatHistory.save();
                NotificationCenter.getInstance().postEmpty(groupChatHistory.getChangeAction());
                if (listener != null) {
                    listener.onSuccess();
                }
                if (GroupManager.groupActionsListener != null) {
                    GroupManager.groupActionsListener.onActionSuccess("SendBitmap", timestamp);
                }
            }
        };
        uploadMessageTask.progressListener = new BaseAction.ProgressListener() {
            @Override
            public void onActionPartiallyDone(final double percentage) {
                if (listener != null) {
                    // The task's percentage is divided by 100 before it reaches the listener, so
                    // 50 becomes 0.5.
                    listener.onProgress(percentage / 100.0);
                }
            }
        };
        uploadMessageTask.errorListener = new BaseAction.ErrorListener() {
            @Override
            public void onError(final String reason) {
                if (listener != null) {
                    listener.onFailure(reason);
                }
                if (GroupManager.groupActionsListener != null) {
                    GroupManager.groupActionsListener.onActionFailure("SendBitmap", reason, timestamp);
                }
            }
        };
        uploadMessageTask.message = teamMessage;
        // A timeout of zero or less leaves the task's own timeout value in place.
        if (timeout > 0L) {
            uploadMessageTask.timeout = timeout;
        }
        // The task's start time is the same seconds value this method returns and passes to the
        // actions listener.
        uploadMessageTask.startTimeSeconds = timestamp;
        uploadMessageTask.start();
        return timestamp;
    }

    /**
     * Leaves a group we joined but do not own. Only the login failure is posted to the handler;
     * the later checks call the listener synchronously, before this method returns.
     */
    public static long quitGroup(final String groupId, final IMMyself.OnActionListener listener) {
        final long timestamp = System.currentTimeMillis() / 1000L;
        if (MyselfManager.getInstance().isLoggedIn() == false) {
            GroupManager.lastError = "group module not initialized yet.";
            if (listener != null) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(GroupManager.lastError);
                    }
                });
            }
            return timestamp;
        }
        if (InputValidator.isValidGroupID(groupId) == false) {
            GroupManager.lastError = InputValidator.getLastError();
            if (listener != null) {
                listener.onFailure(GroupManager.lastError);
            }
            return timestamp;
        }
        // Owners cannot quit. This is checked before membership, so an owner gets this message
        // even though the group is in the list; so does anyone while getOwnGroupIdList returns null.
        final ArrayList ownGroupIds = getOwnGroupIdList();
        if (ownGroupIds == null || ownGroupIds.contains(groupId)) {
            GroupManager.lastError = "Couldn't quit your owner Group.";
            if (listener != null) {
                listener.onFailure(GroupManager.lastError);
            }
            return timestamp;
        }
        // Ownership has already been ruled out, so this step only checks that the group is in our
        // list.
        final ArrayList groupIds = getGroupIdList();
        if (groupIds == null || groupIds.contains(groupId) == false) {
            GroupManager.lastError = "It is not a group in my list.";
            if (listener != null) {
                listener.onFailure(GroupManager.lastError);
            }
            return timestamp;
        }
        // Unlike the other methods, which look up group info by numeric ID through the app's group
        // manager, this looks it up by hex string through IMSDKGroup. A null result ends the call
        // with no callback.
        final IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(groupId);
        if (groupInfo == null) {
            EmojiTextRenderer.logError();
            return timestamp;
        }
        // Being in our ID list is not enough; our custom user ID must also be in the group's
        // member list.
        if (!groupInfo.getMemberList().contains(IMMyself.getCustomUserID())) {
            GroupManager.lastError = "It is not a group in my list.";
            if (listener != null) {
                listener.onFailure(GroupManager.lastError);
            }
            return timestamp;
        }
        final long groupIdLong = EncodingUtil.parseHexLong(groupId);
        // A non-positive ID ends the call silently, after all the membership checks have passed.
        if (groupIdLong <= 0L) {
            EmojiTextRenderer.logError();
            return timestamp;
        }
        final GroupMemberChange memberChange = new GroupMemberChange();
        memberChange.failedListener = new BaseAction.FailedListener() {
            @Override
            public void onActionFailed(final String reason) {
                if (listener != null) {
                    listener.onFailure(reason);
                }
            }
        };
        memberChange.doneEndListener = new BaseAction.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        };
        memberChange.groupId = groupIdLong;
        // Quitting is a member removal of ourselves. Our custom user ID is the user, and the
        // removal flag is set as in removeGroupMember.
        memberChange.userId = IMMyself.getCustomUserID();
        memberChange.isRemoval = true;
        memberChange.start();
        return timestamp;
    }

    /**
     * Reflects the latest failure from any method, including failures from unrelated calls,
     * because lastError is shared.
     */
    public static String getLastError() {
        return GroupManager.lastError;
    }

    /**
     * Delivers success only on the main thread. Off the main thread, it logs and drops both the
     * listener call and the actions-listener call. When both run, the listener is called first.
     */
    protected static void notifyActionSuccess(final IMMyself.OnActionListener listener, final String action, final long timestamp) {
        if (AppEnv.isMainThread() == false) {
            EmojiTextRenderer.logError();
            return;
        }
        if (listener != null) {
            listener.onSuccess();
        }
        if (GroupManager.groupActionsListener != null) {
            GroupManager.groupActionsListener.onActionSuccess(action, timestamp);
        }
    }

    /**
     * The reason comes from InputValidator's last error, not from GroupManager.lastError or from
     * the failing recorder callback.
     */
    protected static void notifyActionError(final IMMyself.OnActionListener listener, final String action, final long startTime) {
        final String errorMessage = InputValidator.getLastError();
        notifyActionFailure(listener, action, startTime, errorMessage);
    }

    /**
     * Like notifyActionSuccess, this drops both callbacks off the main thread. Otherwise the
     * listener gets the reason first, then the actions listener gets the action name, reason and
     * start time.
     */
    private static void notifyActionFailure(final IMMyself.OnActionListener listener, final String action, final long startTime, final String reason) {
        if (AppEnv.isMainThread() == false) {
            EmojiTextRenderer.logError();
            return;
        }
        if (listener != null) {
            listener.onFailure(reason);
        }
        if (GroupManager.groupActionsListener != null) {
            GroupManager.groupActionsListener.onActionFailure(action, reason, startTime);
        }
    }
}
