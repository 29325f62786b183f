/*
 * Fetches the ids of the logged-in user's teams, loads each team's details, then hands the id list
 * to MyselfManager. Step 1 requests the list for the current uid and rejects zero or duplicate
 * ids. Step 2 starts one TeamDetailLoader per id and tracks the unfinished ones in pendingTeamIds,
 * calling nextLevel when that set empties. A child's failure fails this loader with the child's
 * name.
 */
package app.team.task;

import app.action.BaseAction;
import app.chat.MyselfManager;
import app.team.command.TeamGetAll;
import am.a.a.net.socket.Packet;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TeamIdListLoader extends BaseAction {
    /**
     * Team ids from the server reply, in order and without duplicates; onDone passes this list to
     * MyselfManager.
     */
    private ArrayList teamIds = new ArrayList();
    /**
     * Ids whose detail loader has not yet reported done; step 2 requires it to be empty on entry.
     */
    private ArrayList pendingTeamIds = new ArrayList();

    public TeamIdListLoader() {
        this.maxLevel = 2;
    }

    @Override
    public final void onRun() {
        // Both lists are cleared so a rerun starts empty.
        this.teamIds.clear();
        this.pendingTeamIds.clear();
        if (!MyselfManager.getInstance().isLogined()) {
            failIMSDKError();
        } else if (MyselfManager.getInstance().getUid() == 0) {
            failIMSDKError();
        }
    }

    @Override
    public final void onLevel(int level) {
        switch (level) {
            case 1:
                TeamGetAll cmd = new TeamGetAll();
                cmd.failListener = new Packet.FailListener() {
                    @Override
                    public final void onCommonFailed(Packet.FailReason res, long errorCode, JSONObject response) {
                        TeamIdListLoader.this.onRequestError(res);
                    }
                };
                cmd.recvListener = new Packet.RecvListener() {
                    @Override
                    public final void onRecvEnd(JSONObject response) throws JSONException {
                        // If the uid from getStartUid differs from the current uid, the reply is
                        // ignored without failing or advancing.
                        if (TeamIdListLoader.this.getStartUid() != MyselfManager.getInstance().getUid()) {
                            return;
                        }
                        JSONArray teamIdList = response.getJSONArray("teamidlist");
                        for (int i = 0; i < teamIdList.length(); i++) {
                            long id = teamIdList.getLong(i);
                            // Zero and repeated ids are server errors; for [3, 5, 3] the loop adds
                            // 3 and 5, then fails on the second 3 and never reaches nextLevel.
                            if (id == 0) {
                                TeamIdListLoader.this.failServerError();
                                return;
                            } else if (TeamIdListLoader.this.teamIds.contains(new Long(id))) {
                                TeamIdListLoader.this.failServerError();
                                return;
                            } else {
                                TeamIdListLoader.this.teamIds.add(new Long(id));
                            }
                        }
                        TeamIdListLoader.this.nextLevel();
                    }
                };
                cmd.uid = MyselfManager.getInstance().getUid();
                cmd.send();
                return;
            case 2:
                // No teams means nothing to load, so step 2 advances immediately.
                if (this.teamIds.size() == 0) {
                    nextLevel();
                    return;
                } else if (this.pendingTeamIds.size() != 0) {
                    failIMSDKError();
                    return;
                } else {
                    // All ids are added before any child starts, so a child that finishes early
                    // cannot empty the set while later ids are still unadded.
                    this.pendingTeamIds.addAll(this.teamIds);
                    Iterator it = this.teamIds.iterator();
                    while (it.hasNext()) {
                        long teamId = ((Long) it.next()).longValue();
                        TeamDetailLoader loader = new TeamDetailLoader();
                        loader.failedListener = new BaseAction.FailedListener() {
                            @Override
                            public final void onActionFailed(String name) {
                                TeamIdListLoader.this.fail(name);
                            }
                        };
                        loader.doneEndListener = new BaseAction.DoneEndListener() {
                            @Override
                            public final void onActionDoneEnd() {
                                // Passing a Long selects remove(Object), which matches by value
                                // rather than by index; an id not in the set fails this loader,
                                // and the removal that empties the set calls nextLevel.
                                if (!TeamIdListLoader.this.pendingTeamIds.remove(new Long(loader.teamId))) {
                                    TeamIdListLoader.this.failIMSDKError();
                                } else if (TeamIdListLoader.this.pendingTeamIds.size() == 0) {
                                    TeamIdListLoader.this.nextLevel();
                                }
                            }
                        };
                        loader.teamId = teamId;
                        loader.start();
                    }
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public final void onDone() {
        // Passes the collected ids, possibly an empty list, to MyselfManager.
        MyselfManager.getInstance().setTeamIDs(this.teamIds);
    }
}
