/*
 * Loads one team's details for the id in teamId in two steps. Step 1 sends a team-info request and
 * a member-list request at once; the member reply collects uids and moves to step 2, which asks
 * for user info only for members whose name UserManager returns as empty. Two flags, infoReady and
 * membersReady, let the info reply and the member/name path finish in either order: whichever sets
 * its flag second calls done(). onDone copies the JSON fields into the PrivateTeamInfo from
 * GroupManager, replaces its member list, saves it and posts a notification keyed by the team id.
 */
package app.team.task;

import app.action.BaseAction;
import app.chat.MyselfManager;
import app.group.GroupManager;
import app.group.PrivateTeamInfo;
import app.user.UserManager;
import app.team.command.TeamGetInfo;
import app.team.command.TeamGetMembers;
import app.user.command.UserGetInfo;
import app.animation.EmojiTextRenderer;
import am.codec.EncodingUtil;
import am.codec.NotificationCenter;
import am.a.a.net.socket.Packet;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TeamDetailLoader extends BaseAction {
    /**
     * Holds the single entry of the info reply for onDone to read; infoReady is set only after it
     * is stored and checked, so done() never runs without it.
     */
    private JSONObject teamInfo;
    /**
     * Must be positive when the loader runs, or onRun fails it; callers set it between
     * construction and start, as TeamIdListLoader does.
     */
    public long teamId = 0;
    /**
     * Set by the info reply once its teamid matches; done() is called only when both this flag and
     * membersReady are true.
     */
    private boolean infoReady = false;
    private boolean membersReady = false;
    /**
     * Boxed Long uids from the member reply, in reply order; cleared at the start of each member
     * reply so a repeated reply does not duplicate entries.
     */
    private ArrayList memberIds = new ArrayList();

    public TeamDetailLoader() {
        // Two steps: case 1 sends the info and member requests, case 2 resolves member names.
        this.maxLevel = 2;
    }

    @Override
    public final void onRun() {
        // A zero or negative id cannot be requested, so the action fails before any step runs.
        if (this.teamId <= 0) {
            failIMSDKError();
        }
    }

    @Override
    public final void onLevel(int level) {
        switch (level) {
            case 1:
                TeamGetInfo cmd = new TeamGetInfo();
                cmd.failListener = new Packet.FailListener() {
                    @Override
                    public final void onCommonFailed(Packet.FailReason res, long errorCode, JSONObject response) {
                        TeamDetailLoader.this.onRequestError(res);
                    }
                };
                cmd.recvListener = new Packet.RecvListener() {
                    @Override
                    public final void onRecvEnd(JSONObject response) throws JSONException {
                        JSONArray teamInfoList = response.getJSONArray("teaminfolist");
                        // For an empty list the id is dropped from the user's team ids and saved
                        // only when removeTeamID reports a removal; neither flag is set on this
                        // path.
                        if (teamInfoList.length() == 0) {
                            if (MyselfManager.getInstance().removeTeamID(TeamDetailLoader.this.teamId)) {
                                MyselfManager.getInstance().save();
                                return;
                            }
                            return;
                        } else if (teamInfoList.length() != 1) {
                            TeamDetailLoader.this.failIMSDKError();
                        } else {
                            TeamDetailLoader.this.teamInfo = (JSONObject) teamInfoList.get(0);
                            if (!(TeamDetailLoader.this.teamInfo instanceof JSONObject)) {
                                TeamDetailLoader.this.failIMSDKError();
                                return;
                            }
                            long teamId = TeamDetailLoader.this.teamInfo.getLong("teamid");
                            // A zero teamid is a server error and a different nonzero one an SDK
                            // error; only an exact match marks the info ready.
                            if (teamId == 0) {
                                TeamDetailLoader.this.failServerError();
                            } else if (teamId != TeamDetailLoader.this.teamId) {
                                TeamDetailLoader.this.failIMSDKError();
                            } else {
                                TeamDetailLoader.this.infoReady = true;
                                // If the member path finished first, this reply is the second and
                                // completes the action.
                                if (TeamDetailLoader.this.membersReady) {
                                    TeamDetailLoader.this.done();
                                }
                            }
                        }
                    }
                };
                cmd.addTeamId(this.teamId);
                cmd.send();
                // Sent right after the info request without waiting, so the two replies may arrive
                // in either order.
                TeamGetMembers membersCmd = new TeamGetMembers();
                membersCmd.failListener = new Packet.FailListener() {
                    @Override
                    public final void onCommonFailed(Packet.FailReason res, long errorCode, JSONObject response) {
                        TeamDetailLoader.this.onRequestError(res);
                    }
                };
                membersCmd.recvListener = new Packet.RecvListener() {
                    @Override
                    public final void onRecvEnd(JSONObject response) throws JSONException {
                        TeamDetailLoader.this.memberIds.clear();
                        JSONArray memberArray = response.getJSONArray("members");
                        for (int i = 0; i < memberArray.length(); i++) {
                            long uid = memberArray.getLong(i);
                            // A zero uid logs an error and returns before nextLevel, so step 2 is
                            // not reached from this reply.
                            if (uid == 0) {
                                EmojiTextRenderer.logError();
                                return;
                            }
                            TeamDetailLoader.this.memberIds.add(new Long(uid));
                        }
                        // Only the member reply advances the level; the info reply never does.
                        TeamDetailLoader.this.nextLevel();
                    }
                };
                membersCmd.teamId = this.teamId;
                membersCmd.send();
                return;
            case 2:
                // An empty member list needs no name lookup, so the member side counts as ready at
                // once.
                if (this.memberIds.size() == 0) {
                    this.membersReady = true;
                    if (this.infoReady) {
                        done();
                        return;
                    }
                    return;
                }
                // Collects only uids with an empty cached name; for members 5, 7 and 9 where only
                // 7 is unnamed, the request carries 7 alone.
                UserGetInfo namesCmd = new UserGetInfo();
                boolean usefulRequest = false;
                Iterator it = this.memberIds.iterator();
                while (it.hasNext()) {
                    long uid = ((Long) it.next()).longValue();
                    if (uid == 0) {
                        EmojiTextRenderer.logError();
                    } else if (UserManager.getInstance().getNameByUid(uid).length() == 0) {
                        namesCmd.addUid(uid);
                        usefulRequest = true;
                    }
                }
                // When every member already has a name nothing is sent and the member side
                // completes as in the empty case.
                if (!usefulRequest) {
                    this.membersReady = true;
                    if (this.infoReady) {
                        done();
                        return;
                    }
                    return;
                }
                namesCmd.addProperty("cid");
                namesCmd.failListener = new Packet.FailListener() {
                    @Override
                    public final void onCommonFailed(Packet.FailReason res, long errorCode, JSONObject response) {
                        TeamDetailLoader.this.onRequestError(res);
                    }
                };
                namesCmd.recvListener = new Packet.RecvListener() {
                    @Override
                    public final void onRecvEnd(JSONObject response) {
                        // The reply body is not read here; any successful reply marks the member
                        // side ready.
                        TeamDetailLoader.this.membersReady = true;
                        if (TeamDetailLoader.this.infoReady) {
                            TeamDetailLoader.this.done();
                        }
                    }
                };
                namesCmd.send();
                return;
            default:
                return;
        }
    }

    @Override
    public final void onDone() {
        // The team object comes from GroupManager for this id; its groupId must be nonzero and
        // equal the reply's teamid before any field is copied.
        PrivateTeamInfo team = GroupManager.getInstance().getGroup(this.teamId);
        try {
            if (team.groupId == 0) {
                EmojiTextRenderer.logError();
            } else {
                long id = this.teamInfo.getLong("teamid");
                if (id == 0) {
                    EmojiTextRenderer.logError();
                } else if (id != team.groupId) {
                    EmojiTextRenderer.logError();
                } else {
                    team.teamType = PrivateTeamInfo.TeamType.fromValue(this.teamInfo.getInt("teamtype"));
                    team.teamName = this.teamInfo.getString("teamname");
                    team.uid = this.teamInfo.getLong("uid");
                    // A zero owner uid logs an error and skips the remaining fields; otherwise the
                    // same uid is also stored as ownerUid.
                    if (team.uid == 0) {
                        EmojiTextRenderer.logError();
                    } else {
                        team.ownerUid = team.uid;
                        team.coreInfo = this.teamInfo.getString("coreinfo");
                        // Only non-empty strings are base64-decoded; an empty coreinfo or exinfo
                        // is stored unchanged.
                        if (team.coreInfo.length() > 0) {
                            team.coreInfo = EncodingUtil.base64Decode(team.coreInfo);
                        }
                        team.exInfo = this.teamInfo.getString("exinfo");
                        if (team.exInfo.length() > 0) {
                            team.exInfo = EncodingUtil.base64Decode(team.exInfo);
                        }
                        team.maxCount = this.teamInfo.getLong("maxcount");
                        if (team.maxCount == 0) {
                            EmojiTextRenderer.logError();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            EmojiTextRenderer.logError();
            return;
        }
        // The id and owner checks above only log, so members are still replaced and saved after
        // them; only a JSON error or an empty member list stops the update.
        int memberCount = this.memberIds.size();
        if (memberCount == 0) {
            EmojiTextRenderer.logError();
            return;
        }
        team.replaceAll(this.memberIds);
        team.save();
        // The notification name carries the team id, so team 42 posts TeamUpdated:42.
        NotificationCenter.getInstance().postEmpty("TeamUpdated:" + this.teamId);
    }
}
