/*
 * Static facade for the current user's friend and blacklist relations. A static initializer
 * subscribes five observers to notification center events; each one forwards to the single
 * registered relations listener after checking that the payload is a UserMessage. Query methods
 * return an empty list or false until the relation module is ready. Action methods check, in
 * order, readiness, login and their inputs. An early failure is posted to the handler from AppEnv,
 * so the listener runs after the method has returned. Otherwise they start an action or send a
 * delete packet whose callbacks report the outcome. Each action returns a seconds timestamp taken
 * on entry, and every failure overwrites the shared lastError.
 */
package app.chat;

import am.codec.NotificationCenter;
import am.a.a.net.socket.Packet;
import app.env.AppEnv;
import app.action.BaseAction;
import app.message.file.FileSendAction;
import app.relation.BlacklistAction;
import app.relation.FriendRequestAction;
import app.user.UserManager;
import app.social.BlacklistManager;
import app.social.FriendsListManager;
import app.im.user.message.UserMessage;
import app.team.command.TeamAddMemberByList;
import app.team.command.TeamDelMemberByList;
import app.animation.EmojiTextRenderer;

import imsdk.data.IMMyself;
import imsdk.data.relations.IMMyselfUsersRelations;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public final class UsersRelationsApi {
    
    /**
     * Only one listener is held; setRelationsListener replaces it, and events that arrive while it
     * is null are dropped.
     */
    private static IMMyselfUsersRelations.OnUsersRelationsEventListener relationsListener;
    static {
        // relations event
        NotificationCenter.getInstance().subscribe(
                "UsersRelationsInitialzed",
                new Observer() {

                    @Override
                    public void update(Observable o, Object arg) {
                        if (null != relationsListener) {
                            relationsListener.onInitialized();
                        }
                    }
                });
        NotificationCenter.getInstance().subscribe(
                "ReceiveFriendRequest",
                new Observer() {

                    @Override
                    public void update(Observable o, Object arg) {
                        // A payload that is not a UserMessage is logged and not forwarded.
                        if (!(arg instanceof UserMessage)) {
                            EmojiTextRenderer.logError();
                            return;
                        }

                        if (null != relationsListener) {
                            UserMessage msg = (UserMessage) arg;
                            // The request's reason travels in the message's json field, so it is
                            // passed on as the reason text together with the sender key and time.
                            relationsListener.onReceiveFriendRequest(msg.userKey,
                                    msg.json, msg.time);
                        }
                    }
                });
        NotificationCenter.getInstance().subscribe(
                "ReceiveAgreeToFriendRequest",
                new Observer() {

                    @Override
                    public void update(Observable o, Object arg) {
                        if (!(arg instanceof UserMessage)) {
                            EmojiTextRenderer.logError();
                            return;
                        }

                        if (null != relationsListener) {
                            UserMessage msg = (UserMessage) arg;
                            relationsListener.onReceiveAgreeToFriendRequest(
                                    msg.userKey, msg.time);
                        }
                    }
                });
        NotificationCenter.getInstance().subscribe(
                "ReceiveRejectToFriendRequest",
                new Observer() {

                    @Override
                    public void update(Observable o, Object arg) {
                        if (!(arg instanceof UserMessage)) {
                            EmojiTextRenderer.logError();
                            return;
                        }

                        if (null != relationsListener) {
                            UserMessage msg = (UserMessage) arg;
                            relationsListener.onReceiveRejectToFriendRequest(
                                    msg.userKey, msg.json, msg.time);
                        }
                    }
                });
        NotificationCenter.getInstance().subscribe(
                "BuildFriendshipWithUser",
                new Observer() {

                    @Override
                    public void update(Observable o, Object arg) {
                        if (!(arg instanceof UserMessage)) {
                            EmojiTextRenderer.logError();
                            return;
                        }

                        if (null != relationsListener) {
                            UserMessage msg = (UserMessage) arg;
                            // The new friend is prepended to the local list before the callback,
                            // so the listener already sees it in getFriends; this update sits
                            // inside the listener check and is skipped when no listener is set.
                            FriendsListManager.getInstance().prependByName(msg.getOtherParty());
                            relationsListener.onBuildFriendshipWithUser(msg.getOtherParty(), msg.time);
                        }
                    }
                });

        // The field is declared below without an initializer, so this empty string is not
        // overwritten, and getLastError returns it before any failure.
        lastError = "";
    }
    /**
     * Passing null stops all event forwarding, since every observer checks for a null listener.
     */
    public static void setRelationsListener(
            IMMyselfUsersRelations.OnUsersRelationsEventListener relationsListener) {
        UsersRelationsApi.relationsListener = relationsListener;
    }

    public static boolean isInitialized() {
        return MyselfManager.getInstance().isRelationReady();
    }

    /**
     * When the module is not ready, an empty list is returned and only lastError tells it apart
     * from having no friends.
     */
    public static ArrayList getFriends() {
        if (!MyselfManager.getInstance().isRelationReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            return new ArrayList<>();
        }
        return FriendsListManager.getInstance().getNames();
    }

    public static ArrayList getBlacklist() {
        if (!MyselfManager.getInstance().isRelationReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            return new ArrayList<>();
        }
        return BlacklistManager.getInstance().getNames();
    }

    /**
     * Readiness is checked before the id, so lastError names the first check that failed; a valid
     * id that is not a friend returns false without touching lastError.
     */
    public static boolean isFriend(String customUserID) {
        if (!MyselfManager.getInstance().isRelationReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            return false;
        }
        if (!InputValidator.isValidCustomUserID(customUserID)) {
            lastError = InputValidator.getLastError();
            return false;
        }
        return FriendsListManager.getInstance().containsName(customUserID);
    }

    /**
     * Same order of checks as isFriend, applied to the blacklist.
     */
    public static boolean isInBlacklist(String customUserID) {
        if (!MyselfManager.getInstance().isRelationReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            return false;
        }
        if (!InputValidator.isValidCustomUserID(customUserID)) {
            lastError = InputValidator.getLastError();
            return false;
        }
        return BlacklistManager.getInstance().containsName(customUserID);
    }

    /**
     * Returns the entry time in seconds, which also becomes the message id, so two requests made
     * in the same second share an id; the returned value does not tell whether the request was
     * sent.
     */
    public static long sendFriendRequest(String reason, String customUserID,
      long timeout, final IMMyself.OnActionListener listener) {
        final long returnID = System.currentTimeMillis() / 1000;
        if (!MyselfManager.getInstance().isRelationReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return returnID;
        }
        // Readiness is tested before login, so a logged-out user whose relation module is not
        // ready gets the readiness message.
        if (!MyselfManager.getInstance().isLogined()) {
            lastError = "Counldn't send FriendRequest Before Login.";
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return returnID;
        }
        // A null reason is replaced by the empty string, so a missing reason is validated and sent
        // as empty text.
        if (null == reason) {
            reason = "";
        }
        if (!InputValidator.isValidShortText(reason)) {
            lastError = InputValidator.getLastError();
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return returnID;
        }
        if (!InputValidator.isValidCustomUserID(customUserID)) {
            lastError = InputValidator.getLastError();
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return returnID;
        }
        // Requests to the user's own id are refused before any network work.
        if (customUserID.equals(IMMyself.getCustomUserID())) {
            lastError = "Couldn't Send FriendRequest To Yourself.";
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return returnID;
        }
        // isFriend repeats the readiness and id checks, which have already passed here, so it
        // returns false only when the user is not a friend.
        if (isFriend(customUserID)) {
            lastError = "The User Is Already In Your FriendsList.";
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return returnID;
        }

        // Unlike the early failures, these callbacks call the listener directly, not through the
        // handler, on whatever thread the action reports from.
        FileSendAction action = new FileSendAction();
        action.failedListener = new BaseAction.FailedListener() {
            @Override
            public void onActionFailed(String reason) {
                if (null != listener) {
                    listener.onFailure(reason);
                }
            }
        };
        action.doneEndListener = new BaseAction.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (null != listener) {
                    listener.onSuccess();
                }
            }
        };

        UserMessage msg = new UserMessage();
        // The type marks the message as a friend request, and the reason goes into json, the field
        // that ReceiveFriendRequest reads back on the other side.
        msg.type = UserMessage.UserMessageType.IMSDKFriendRequest;
        msg.peerAccount = customUserID;
        msg.json = reason;
        msg.userKey = IMMyself.getCustomUserID();
        // The message id equals the value returned to the caller, so the caller can match the
        // request to its id.
        msg.msgId = returnID;

        action.message = msg;
        action.timeout = timeout;
        action.start();

        return returnID;
    }

    /**
     * Takes no timeout; the returned seconds timestamp is also handed to the action as its start
     * time.
     */
    public static long agreeToFriendRequest(String customUserID,
            final IMMyself.OnActionListener listener) {
        final long startTime = System.currentTimeMillis() / 1000;
        if (!MyselfManager.getInstance().isRelationReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }
        if (!MyselfManager.getInstance().isLogined()) {
            lastError = "Counldn't send FriendRequest Before Login.";
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }
        if (!InputValidator.isValidCustomUserID(customUserID)) {
            lastError = InputValidator.getLastError();
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }
        // Agreeing with oneself is refused before the action is built.
        if (customUserID.equals(IMMyself.getCustomUserID())) {
            lastError = "Couldn't Send AgreeToFriendRequest To Yourself.";
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }

        // This action reports failure through errorListener, not failedListener as the send
        // actions do, so both listener kinds have to be wired if the action class changes.
        FriendRequestAction action = new FriendRequestAction();
        action.errorListener = new BaseAction.ErrorListener() {
            @Override
            public void onError(String reason) {
                if (null != listener) {
                    listener.onFailure(reason);
                }
            }
        };
        action.doneEndListener = new BaseAction.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (null != listener) {
                    listener.onSuccess();
                }
            }
        };

        // The action gets the user id and start time directly; unlike sendFriendRequest, no
        // message object is built here.
        action.userId = customUserID;
        action.startTimeSeconds = startTime;
        action.start();

        return startTime;
    }

    /**
     * Mirrors sendFriendRequest, but the reason is checked with isValidReason and there is no
     * check that the user is already a friend.
     */
    public static long rejectFriendRequest(String reason, String customUserID,
      long timeout, final IMMyself.OnActionListener listener) {
        final long returnID = System.currentTimeMillis() / 1000;
        if (!MyselfManager.getInstance().isRelationReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return returnID;
        }
        if (!MyselfManager.getInstance().isLogined()) {
            lastError = "Counldn't send FriendRequest Before Login.";
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return returnID;
        }
        if (null == reason) {
            reason = "";
        }
        // Runs after null has been turned into the empty string, so an empty reason reaches this
        // check rather than a null one.
        if (!InputValidator.isValidReason(reason)) {
            lastError = InputValidator.getLastError();
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return returnID;
        }
        if (!InputValidator.isValidCustomUserID(customUserID)) {
            lastError = InputValidator.getLastError();
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return returnID;
        }
        if (customUserID.equals(IMMyself.getCustomUserID())) {
            lastError = "Couldn't Send RejectToFriendRequest To Yourself.";
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return returnID;
        }

        FileSendAction action = new FileSendAction();
        action.failedListener = new BaseAction.FailedListener() {
            @Override
            public void onActionFailed(String reason) {
                if (null != listener) {
                    listener.onFailure(reason);
                }
            }
        };
        action.doneEndListener = new BaseAction.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (null != listener) {
                    listener.onSuccess();
                }
            }
        };

        UserMessage msg = new UserMessage();
        // The reject type with the reason in json matches what the ReceiveRejectToFriendRequest
        // observer reads on the receiving side.
        msg.type = UserMessage.UserMessageType.IMSDKRejectToFriendRequest;
        msg.peerAccount = customUserID;
        msg.json = reason;
        msg.userKey = IMMyself.getCustomUserID();
        msg.msgId = returnID;

        action.message = msg;
        action.timeout = timeout;
        action.start();

        return returnID;
    }

    /**
     * Removes a friend by sending a delete packet for the Friends list instead of starting an
     * action; the result comes through the packet's fail and receive listeners.
     */
    public static long removeFriend(String customUserID, long timeout,
            final IMMyself.OnActionListener listener) {
        final long startTime = System.currentTimeMillis() / 1000;
        if (!MyselfManager.getInstance().isRelationReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }
        if (!MyselfManager.getInstance().isLogined()) {
            // This login message differs from the friend request text that the other methods
            // reuse.
            lastError = "Counldn't Remove User From FriendsList Before Login.";
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }
        if (!InputValidator.isValidCustomUserID(customUserID)) {
            lastError = InputValidator.getLastError();
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }
        // isFriend returns false for a non-friend without setting lastError, so the message is set
        // here.
        if (!isFriend(customUserID)) {
            lastError = "No In FriendsList.";
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }

        TeamDelMemberByList command = new TeamDelMemberByList();
        // The server command takes a numeric uid, looked up by user name.
        command.uid = UserManager.getInstance().getUidByName(customUserID);
        // Failures are mapped to text: a receive error with a body reports the body's JSON string,
        // one without a body reports the code, so errorCode 5 gives "Error Code: 5", and any other
        // reason gives "Network Error.".
        command.failListener = new Packet.FailListener() {
            @Override
            public void onCommonFailed(Packet.FailReason reason, long errorCode,
                    JSONObject body) {
                if (null != listener) {
                    if (reason == Packet.FailReason.RecvError) {
                        if (null == body) {
                            listener.onFailure("Error Code: " + errorCode);
                        } else {
                            listener.onFailure(body.toString());
                        }
                        return;
                    }
                    listener.onFailure("Network Error.");
                }
            }
        };
        command.recvListener = new Packet.RecvListener() {
            @Override
            public void onRecvEnd(JSONObject recvJson) {
                // The received JSON is ignored; any reply counts as success.
                if (null != listener) {
                    listener.onSuccess();
                }
            }
        };
        // The list type enum comes from the add command's class and is shared by the delete
        // command.
        command.listType = TeamAddMemberByList.ListType.Friends;
        // send() drops a packet whose timeout is 0 without any callback, so 0 keeps the default.
        if (timeout > 0) {
            command.setTimeout(timeout);
        }

        command.send();

        return startTime;
    }

    /**
     * No check is made on whether the user is already blacklisted or is a friend; the timeout is
     * passed to the action as given, including 0.
     */
    public static long moveToBlacklist(String customUserID, long timeout,
            final IMMyself.OnActionListener listener) {
        final long startTime = System.currentTimeMillis() / 1000;
        if (!MyselfManager.getInstance().isRelationReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }
        if (!MyselfManager.getInstance().isLogined()) {
            // The login failure here reuses the friend request message text.
            lastError = "Counldn't send FriendRequest Before Login.";
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }
        if (!InputValidator.isValidCustomUserID(customUserID)) {
            lastError = InputValidator.getLastError();
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }

        // BlacklistAction reports failure through failedListener, the same way the send actions
        // do.
        BlacklistAction action = new BlacklistAction();
        action.failedListener = new BaseAction.FailedListener() {
            @Override
            public void onActionFailed(String reason) {
                if (null != listener) {
                    listener.onFailure(reason);
                }
            }
        };
        action.doneEndListener = new BaseAction.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (null != listener) {
                    listener.onSuccess();
                }
            }
        };

        action.timeout = timeout;
        action.userId = customUserID;
        action.start();

        return startTime;
    }

    /**
     * Same flow as removeFriend, with the blacklist membership check and the BlackList list type.
     */
    public static long removeFromBlacklist(String customUserID, long timeout,
            final IMMyself.OnActionListener listener) {
        final long startTime = System.currentTimeMillis() / 1000;
        if (!MyselfManager.getInstance().isRelationReady()) {
            lastError = "IMMyselfUsersRelations Module Not Initialized Yet.";
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }
        if (!MyselfManager.getInstance().isLogined()) {
            lastError = "Counldn't send FriendRequest Before Login.";
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }
        if (!InputValidator.isValidCustomUserID(customUserID)) {
            lastError = InputValidator.getLastError();
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }
        // As with isFriend, a false result for a valid id sets no lastError, so the message is set
        // here.
        if (!isInBlacklist(customUserID)) {
            lastError = "No In Blacklist.";
            if (null != listener) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(lastError);
                    }
                });
            }
            return startTime;
        }

        TeamDelMemberByList command = new TeamDelMemberByList();
        command.uid = UserManager.getInstance().getUidByName(customUserID);
        // Error mapping is the same as in removeFriend: body text, then the code, then the network
        // message.
        command.failListener = new Packet.FailListener() {
            @Override
            public void onCommonFailed(Packet.FailReason reason, long errorCode,
                    JSONObject body) {
                if (null != listener) {
                    if (reason == Packet.FailReason.RecvError) {
                        if (null == body) {
                            listener.onFailure("Error Code: " + errorCode);
                        } else {
                            listener.onFailure(body.toString());
                        }
                        return;
                    }
                    listener.onFailure("Network Error.");
                }
            }
        };
        command.recvListener = new Packet.RecvListener() {
            @Override
            public void onRecvEnd(JSONObject recvJson) {
                if (null != listener) {
                    listener.onSuccess();
                }
            }
        };
        command.listType = TeamAddMemberByList.ListType.BlackList;
        // A timeout of 0 or less keeps the command's default, for the same reason as in
        // removeFriend.
        if (timeout > 0) {
            command.setTimeout(timeout);
        }

        command.send();

        return startTime;
    }
    
    /**
     * Returns the message from the most recent failing call anywhere in this class; successful
     * calls never clear it.
     */
    public static String getLastError() {
        return lastError;
    }
    private static String lastError;

}
