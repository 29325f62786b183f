/*
 * Refreshes the local friends list and blacklist from the server. Level 1 sends two
 * TeamGetMemberByList requests together and uses the friendsFetched and blacklistFetched flags, so
 * that whichever reply arrives second calls nextLevel(). Level 2 collects uids that have no known
 * name and requests their "cid" property. It then re-enters itself after each reply, so it
 * completes only when no uid lacks a name. onDone hands both uid lists to their managers and saves
 * each manager whose replaceAll returns true.
 */
package app.relation;

import app.action.BaseAction;
import app.chat.MyselfManager;
import app.social.BlacklistManager;
import app.social.FriendsListManager;
import app.user.UserManager;
import app.team.command.TeamAddMemberByList;
import app.team.command.TeamGetMemberByList;
import app.user.command.UserGetInfo;

import am.a.a.net.socket.Packet.FailListener;
import am.a.a.net.socket.Packet.FailReason;
import am.a.a.net.socket.Packet.RecvListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FriendSyncAction extends BaseAction {
    /**
     * 是否获取好友列表成功
     */
    private boolean friendsFetched;

    /**
     * 是否获取黑名单列表成功
     */
    private boolean blacklistFetched;

    /**
     * 好友列表
     */
    private ArrayList friendUids;

    /**
     * 黑名单列表
     */
    private ArrayList blacklistUids;

    /**
     * 构造函数
     */
    public FriendSyncAction() {
        this.friendsFetched = false;
        this.blacklistFetched = false;
        // The lists are raw ArrayLists that hold Long values; the level 1 replies fill them, and
        // level 2 casts the values back.
        this.friendUids = new ArrayList();
        this.blacklistUids = new ArrayList();
    }

    @Override
    public final void onRun() {
        // 检查当前用户是否已登录
        if (!MyselfManager.getInstance().isLogined()) {
            failIMSDKError();
            return;
        }
    }

    @Override
    public final void onDone() {
        // The fetched lists are passed on as they are, so an empty list from the server reaches
        // replaceAll too.
        if (FriendsListManager.getInstance().replaceAll(friendUids)) {
            FriendsListManager.getInstance().save();
        }

        if (BlacklistManager.getInstance().replaceAll(blacklistUids)) {
            BlacklistManager.getInstance().save();
        }
    }

    @Override
    public final void onLevel(int level) {
        switch (level) {
            // 1.获取好友和黑名单列表
            case 1: {
                TeamGetMemberByList reqGetFriends = new TeamGetMemberByList();
                reqGetFriends.failListener = new FailListener() {
                    @Override
                    public void onCommonFailed(FailReason r, long errorCode, JSONObject body) {
                        onRequestError(r);
                    }
                };
                reqGetFriends.recvListener = new RecvListener() {
                    @Override
                    public void onRecvEnd(JSONObject body) throws JSONException {
                        // A non-empty list means a reply for this list has already arrived, so a
                        // second reply fails the action instead of appending duplicate uids.
                        if (friendUids.size() != 0) {
                            failIMSDKError();
                            return;
                        }
                        // getJSONArray and getLong throw JSONException when the key is missing or
                        // an entry is not a number, and the listener signature declares that
                        // exception.
                        JSONArray uidlist = body.getJSONArray("uidlist");
                        for (int i = 0; i < uidlist.length(); i++) {
                            friendUids.add(uidlist.getLong(i));
                        }
                        // The later reply sees the other flag already set and advances; for
                        // example, a blacklist reply first sets blacklistFetched, and the friends
                        // reply then calls nextLevel().
                        if (blacklistFetched) {
                            nextLevel();
                        } else {
                            friendsFetched = true;
                        }
                    }
                };
                reqGetFriends.listType = TeamAddMemberByList.ListType.Friends;
                reqGetFriends.send();

                TeamGetMemberByList reqGetBlacklist = new TeamGetMemberByList();
                reqGetBlacklist.failListener = new FailListener() {
                    @Override
                    public void onCommonFailed(FailReason r, long errorCode, JSONObject body) {
                        onRequestError(r);
                    }
                };
                reqGetBlacklist.recvListener = new RecvListener() {
                    @Override
                    public void onRecvEnd(JSONObject body) throws JSONException {
                        if (blacklistUids.size() != 0) {
                            failIMSDKError();
                            return;
                        }
                        JSONArray uidlist = body.getJSONArray("uidlist");
                        for (int i = 0; i < uidlist.length(); i++) {
                            blacklistUids.add(uidlist.getLong(i));
                        }
                        if (friendsFetched) {
                            nextLevel();
                        } else {
                            blacklistFetched = true;
                        }
                    }
                };
                reqGetBlacklist.listType = TeamAddMemberByList.ListType.BlackList;
                reqGetBlacklist.send();
                break;
            }
            case 2: {
                UserGetInfo reqUpdateUsers = new UserGetInfo();
                // Set when at least one uid lacks a name and has been added to the request.
                boolean hasVoidInfo = false;
                for (Object item : friendUids) {
                    long uid = (Long)item;
                    // A zero uid in either fetched list fails the whole sync.
                    if (uid == 0) {
                        failIMSDKError();
                        return;
                    }
                    String name = UserManager.getInstance().getNameByUid(uid);
                    if (name.length() == 0) {
                        hasVoidInfo = true;
                        reqUpdateUsers.addUid(uid);
                    }
                }
                // The blacklist is scanned only once every friend has a name, so friends are
                // requested first and blacklisted users on a later pass of this level.
                if (!hasVoidInfo) {
                    for (Object item : blacklistUids) {
                        long uid = (Long)item;
                        if (uid == 0) {
                            failIMSDKError();
                            return;
                        }
                        String name = UserManager.getInstance().getNameByUid(uid);
                        if (name.length() == 0) {
                            reqUpdateUsers.addUid(uid);
                            hasVoidInfo = true;
                        }
                    }
                }
                // When every uid has a name, no request is sent and the sync completes.
                if (!hasVoidInfo) {
                    done();
                    break;
                }
                // 请求缺少信息的用户的cid
                reqUpdateUsers.addProperty("cid");
                reqUpdateUsers.failListener = new FailListener() {
                    @Override
                    public void onCommonFailed(FailReason r, long errorCode, JSONObject body) {
                        onRequestError(r);
                    }
                };
                reqUpdateUsers.recvListener = new RecvListener() {
                    @Override
                    public void onRecvEnd(JSONObject body) {
                        // Re-runs this level instead of calling nextLevel(), so the names are
                        // checked again; any uid whose name is still empty is requested again.
                        enterLevel(2);
                    }
                };
                reqUpdateUsers.send();
                break;
            }
        }
    }
}
