/*
 * Runs a three-step refresh of the nearby-users list. onRun checks login and a LocationManager,
 * then marks the around-users state Updating. Step 1 obtains a location fix, from either a
 * one-shot listener or a delayed timeout, whichever moves on from level 1 first. Step 2 sends an
 * AroundUserLocation request for page 0 at that point and stores the point in AroundUsersManager.
 * Step 3 fetches info for users whose names are unknown, and onDone then replaces the stored list
 * with the collected ids.
 */
package app.nearby;

import app.env.AppEnv;
import am.a.a.net.socket.Packet;

import app.action.BaseAction;
import app.location.AroundUserLocation;
import app.user.command.UserGetInfo;
import app.chat.AroundUsersManager;
import app.chat.MyselfManager;
import app.user.PrivateUserInfo;
import app.user.UserManager;
import app.animation.EmojiTextRenderer;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import imsdk.data.IMMyself;
import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocationNearbyTask extends BaseAction
{
    public LocationNearbyTask()
    {
        // Levels 1 to 3 map to the three cases of onLevel: locate, query nearby users, then fill
        // in missing names.
        maxLevel = 3;
    }

    @Override
    public final void onRun()
    {
        // Each check that fails ends the task through failIMSDKError before the state is touched,
        // so the state becomes Updating only when login, context and location service are all
        // present.
        if (MyselfManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined)
        {
            failIMSDKError();
            return;
        }

        if (AppEnv.getContext() == null)
        {
            failIMSDKError();
            return;
        }
        // Kept in a field because the listener, the timeout runnable and step 2 all use it after
        // onRun returns.
        locationManager = (LocationManager) AppEnv.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
        {
            failIMSDKError();
            return;
        }

        AroundUsersManager.getInstance().state = IMMyselfAround.State.Updating;
    }

    @Override
    public final void onLevel(int level)
    {
        switch (level)
        {
            case 1: // get location
            {
                // Fine accuracy with high power and cost allowed favours a GPS-grade provider;
                // altitude, bearing and speed are not needed.
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setAltitudeRequired(false);
                criteria.setCostAllowed(true);
                criteria.setPowerRequirement(Criteria.POWER_HIGH);
                criteria.setBearingRequired(false);
                criteria.setSpeedRequired(false);

                // Only enabled providers are considered; on null the GPS setting decides between
                // the GPS and network providers.
                String provider = locationManager.getBestProvider(criteria, true);
                if (provider == null)
                {
                    if (isGpsEnabled(AppEnv.getContext()))
                    {
                        provider = LocationManager.GPS_PROVIDER;
                    }
                    else
                    {
                        provider = LocationManager.NETWORK_PROVIDER;
                    }
                }

                // Seeds lastLocation with a cached fix, so step 2 may have a value even if no
                // update arrives before the timeout.
                lastLocation = locationManager.getLastKnownLocation(provider);

                final LocationListener listener = new LocationListener()
                {
                    @Override
                    public final void onStatusChanged(String provider, int status, Bundle extras)
                    {
                        EmojiTextRenderer.logMessage("onStatusChanged");
                    }

                    @Override
                    public final void onProviderEnabled(String provider)
                    {
                        EmojiTextRenderer.logMessage("onProviderEnabled");
                    }

                    @Override
                    public final void onProviderDisabled(String provider)
                    {
                        EmojiTextRenderer.logMessage("onProviderDisabled");
                    }

                    @Override
                    public final void onLocationChanged(Location location)
                    {
                        EmojiTextRenderer.logMessage("onLocationChanged");
                        // removeUpdates drops every registration of this listener, including both
                        // providers it may be registered with, so only the first fix is taken.
                        locationManager.removeUpdates(this);
                        lastLocation = location;
                        // This callback and the timeout runnable both advance only while still at
                        // level 1, so whichever runs second does nothing.
                        if (getLevel() == 1)
                        {
                            nextLevel();
                        }
                    }
                };

                // Network updates are always requested, with a 3000 ms minimum interval and 0 m
                // distance. The chosen provider is added at 2000 ms only when it differs, so one
                // provider never gets the listener twice.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, listener);
                if (!provider.equals(LocationManager.NETWORK_PROVIDER))
                {
                    locationManager.requestLocationUpdates(provider, 2000, 0, listener);
                }

                // Timeout path: if no fix has moved the task on yet, stop listening and continue
                // with whatever lastLocation holds, which may be the cached fix or null.
                AppEnv.postDelayed(10, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (getLevel() == 1)
                        {
                            locationManager.removeUpdates(listener);
                            nextLevel();
                        }
                    }
                });

                break;
            }

            case 2: // request nearby users around the location
            {
                EmojiTextRenderer.logMessage("Step2");
                // Falls back through cached fixes when neither the seed nor a live update gave a
                // location.
                if (lastLocation == null)
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (lastLocation == null)
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (lastLocation == null)
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (lastLocation == null)
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (lastLocation == null)
                {
                    List<String> providers = locationManager.getProviders(true);

                    // take the first enabled provider that knows a location
                    for (String pro : providers)
                    {
                        Location l = locationManager.getLastKnownLocation(pro);

                        if (l == null)
                            continue;

                        if (lastLocation == null || l.getAccuracy() < lastLocation.getAccuracy())
                        {
                            lastLocation = l;
                            break;
                        }
                    }
                }

                // Without a location from any provider, the task fails with a fixed message and no
                // request is sent.
                if (lastLocation == null)
                {
                    fail("\u65e0\u6cd5\u83b7\u53d6\u7ecf\u7eac\u5ea6\u4fe1\u606f");
                    break;
                }

                // xPos carries longitude and yPos latitude, and page 0 is the first page around
                // this point.
                AroundUserLocation packet = new AroundUserLocation();
                packet.xPos = lastLocation.getLongitude();
                packet.yPos = lastLocation.getLatitude();
                packet.page = 0;
                // Kept for the following pages, which NearbyUsersTask requests around the same point.
                AroundUsersManager.getInstance().longitude = packet.xPos;
                AroundUsersManager.getInstance().latitude = packet.yPos;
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
                        // Ids are collected before advancing, so step 3 sees the full list.
                        parseUserLocations(msg);
                        nextLevel();
                    }
                };

                packet.send();
                break;
            }

            case 3:
            {
                // fetch info of users whose name is not known yet
                ++retryCount;
                // Each pass through level 3 counts, so at most three name requests go out; on the
                // fourth entry the task fails, for example when names are still empty after three
                // replies.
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
                        // A reply that arrives after the task ended is ignored; otherwise level 3
                        // runs again to recheck which names are still empty.
                        if (isOver())
                            return;
                        enterLevel(3);
                    }
                };

                boolean needSend = false;

                for (Long uid : userIds)
                {
                    // A zero id is logged and skipped rather than queried.
                    if (uid == 0)
                    {
                        EmojiTextRenderer.logError();
                        continue;
                    }
                    String name = UserManager.getInstance().getNameByUid(uid);
                    // An empty name marks a user whose info has not been fetched; getNameByUid
                    // must not return null here.
                    if (name.length() == 0)
                    {
                        packet.addUid(uid);
                        needSend = true;
                    }
                }

                // When every name is already known, the task completes without a request.
                if (needSend)
                    packet.send();
                else
                    done();

                break;
            }
        }
    }

    @Override
    public final void onBegin()
    {

    }

    @Override
    public final void onDone()
    {
        // The stored list is replaced, not extended: it is cleared first, then filled with the ids
        // in reply order with the current user first, then marked Normal and saved.
        AroundUsersManager.getInstance().clear();

        for (Long uid : userIds)
        {
            AroundUsersManager.getInstance().add(uid);
        }

        AroundUsersManager.getInstance().state = IMMyselfAround.State.Normal;
        AroundUsersManager.getInstance().save();
    }

    @Override
    public final void onFailed(String errMsg)
    {

    }

    private void parseUserLocations(JSONObject msg) throws JSONException
    {
        // A non-empty list means a reply was already parsed into this task, so a second reply
        // fails the task instead of duplicating ids.
        if (userIds.size() != 0)
        {
            failIMSDKError();
            return;
        }

        JSONArray userlocations = msg.getJSONArray("userlocations");
        for (int i = 0; i < userlocations.length(); ++i)
        {
            JSONObject location = (JSONObject) userlocations.get(i);
            long uid = location.getLong("uid");
            // A zero uid aborts parsing with a server error; entries before it have already been
            // saved and added.
            if (uid == 0)
            {
                failServerError();
                return;
            }

            // Each user's coordinates are written and saved before the id is recorded.
            PrivateUserInfo user = UserManager.getInstance().getUser(uid);
            user.longitude = location.getDouble("xpos");
            user.latitude = location.getDouble("ypos");

            user.save();

            // The current user, if present in the reply, is put at the front of the list.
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

    private static boolean isGpsEnabled(Context context)
    {
        // Reads the system setting for GPS, not whether a fix is actually available.
        return Settings.Secure.isLocationProviderEnabled(context.getContentResolver(), LocationManager.GPS_PROVIDER);
    }

    /**
     * Shared by the step 1 listener, the timeout runnable and step 2.
     */
    private Location lastLocation;
    private LocationManager locationManager;
    /**
     * Ids from the location reply in order, used by step 3 and onDone.
     */
    private ArrayList<Long> userIds = new ArrayList<Long>();
    /**
     * Number of level 3 passes; it is never reset within the task.
     */
    private int retryCount;
}
