/*
 * Loads the next page of nearby users around the point stored by LocationNearbyTask. onRun checks
 * login and sets the around-users state to Paging. Step 1 requests the page number derived from
 * how many names are already held, and step 2 repeats name lookups for ids without a name, with at
 * most three requests. onDone appends the page and sets ReachEnd or Normal depending on its size,
 * and onFailed sets Paging back to Normal; both act only if the state is still Paging.
 */
package app.nearby;

import am.a.a.net.socket.Packet;

import app.action.BaseAction;
import app.location.AroundUserLocation;
import app.user.command.UserGetInfo;
import app.chat.AroundUsersManager;
import app.chat.MyselfManager;
import app.user.PrivateUserInfo;
import app.user.UserManager;

import imsdk.data.IMMyself;
import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NearbyUsersTask extends BaseAction
{
    public NearbyUsersTask()
    {
        // Level 1 requests the page and level 2 fills in missing names.
        maxLevel = 2;
    }

    @Override
    public final void onBegin()
    {

    }

    @Override
    public final void onRun()
    {
        if (MyselfManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined)
        {
            // Without login the task fails and the around-users state is left unchanged.
            failIMSDKError();
            return;
        }

        AroundUsersManager.getInstance().state = IMMyselfAround.State.Paging;
    }

    @Override
    public final void onLevel(int level)
    {
        switch (level)
        {
            default:
                break;

            case 1: // request user locations
            {
                // The page number is the ceiling of the name count over 28: 0 names gives page 0,
                // 28 gives 55 / 28 = 1, and 30 gives 57 / 28 = 2.
                AroundUserLocation packet = new AroundUserLocation();
                // Reuses the longitude and latitude saved by LocationNearbyTask, so every page
                // refers to the same point.
                packet.xPos = AroundUsersManager.getInstance().longitude;
                packet.yPos = AroundUsersManager.getInstance().latitude;
                // The next page follows the 28-entry pages already in the list.
                packet.page = (AroundUsersManager.getInstance().getNames().size() + 27) / 28;
                packet.failListener = new Packet.FailListener()
                {
                    @Override
                    public final void onCommonFailed(Packet.FailReason reason, long errorCode, JSONObject msg)
                    {
                        onRequestError(reason);
                    }
                };
                packet.recvListener = new Packet.RecvListener()
                {
                    @Override
                    public final void onRecvEnd(JSONObject msg) throws JSONException
                    {
                        // Ids are added before moving to level 2, so it sees the whole page.
                        parseUserLocations(msg);
                        nextLevel();
                    }
                };

                packet.send();
                break;
            }

            case 2:
            {
                // fetch info of users whose name is not known yet
                ++retryCount;
                // At most three name requests go out; on the fourth pass the task fails.
                if (retryCount > 3)
                {
                    failIMSDKError();
                    break;
                }

                UserGetInfo packet = new UserGetInfo();
                packet.addProperty("cid");
                packet.failListener = new Packet.FailListener()
                {
                    @Override
                    public final void onCommonFailed(Packet.FailReason reason, long errorCode, JSONObject msg)
                    {
                        onRequestError(reason);
                    }
                };
                packet.recvListener = new Packet.RecvListener()
                {
                    @Override
                    public final void onRecvEnd(JSONObject msg)
                    {
                        // Replies that arrive after the task ended are ignored; otherwise level 2
                        // runs again to recheck the names.
                        if (isOver())
                            return;
                        enterLevel(2);
                    }
                };

                boolean needSend = false;

                // Zero ids are not skipped here, because parseUserLocations stops at a zero uid
                // before adding it.
                for (Long uid : userIds)
                {
                    String name = UserManager.getInstance().getNameByUid(uid);
                    if (name.length() == 0)
                    {
                        packet.addUid(uid);
                        needSend = true;
                    }
                }

                if (needSend)
                    packet.send();
                else
                    done();

                break;
            }
        }
    }

    @Override
    public final void onDone()
    {
        // If the state changed while this page loaded, the page is dropped instead of appended.
        if (AroundUsersManager.getInstance().state == IMMyselfAround.State.Paging)
        {
            AroundUsersManager.getInstance().addAll(userIds);

            // A page with fewer than 28 ids is the last one and sets ReachEnd, for example 12 ids. A
            // full page of 28 returns to Normal.
            if (userIds.size() < 28)
            {
                AroundUsersManager.getInstance().state = IMMyselfAround.State.ReachEnd;
            }
            else
            {
                AroundUsersManager.getInstance().state = IMMyselfAround.State.Normal;
            }

            AroundUsersManager.getInstance().save();
        }
    }

    @Override
    public final void onFailed(String errMsg)
    {
        if (AroundUsersManager.getInstance().state == IMMyselfAround.State.Paging)
        {
            AroundUsersManager.getInstance().state = IMMyselfAround.State.Normal;
        }
    }

    /**
     * Ids are appended without checking for an earlier reply, and the current user goes to the
     * front of this page's list.
     */
    private void parseUserLocations(JSONObject msg) throws JSONException
    {
        JSONArray userlocations = msg.getJSONArray("userlocations");
        for (int i = 0; i < userlocations.length(); ++i)
        {
            JSONObject location = (JSONObject) userlocations.get(i);
            long uid = location.getLong("uid");
            if (uid == 0)
            {
                failServerError();
                return;
            }

            PrivateUserInfo user = UserManager.getInstance().getUser(uid);
            user.longitude = location.getDouble("xpos");
            user.latitude = location.getDouble("ypos");

            user.save();

            if (uid == MyselfManager.getInstance().getUid())
            {
                userIds.add(0, uid);
            }
            else
            {
                userIds.add(uid);
            }
        }
    }

    private ArrayList<Long> userIds = new ArrayList<Long>();
    /**
     * Number of level 2 passes; it is never reset within the task.
     */
    private int retryCount;
}
