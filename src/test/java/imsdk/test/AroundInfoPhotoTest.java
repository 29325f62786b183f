/*
 * Drives the nearby-users, custom-user-info and main-photo parts of the SDK against the local test
 * servers, with each test registering and logging in its users through the base class. Small
 * listener classes keep the last callback's values in volatile fields, and waitFor polls them
 * until a result arrives. The nearby test fakes the device position through Robolectric's location
 * shadow.
 */
package imsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.IMUserLocation;
import imsdk.data.around.IMMyselfAround;
import imsdk.data.customuserinfo.IMMyselfCustomUserInfo;
import imsdk.data.customuserinfo.IMSDKCustomUserInfo;
import imsdk.data.mainphoto.IMMyselfMainPhoto;
import imsdk.data.mainphoto.IMSDKMainPhoto;
import imserver.ImServer;
import imserver.SocialModule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

/** Nearby users, custom user info and main photo against the server stand-ins. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AroundInfoPhotoTest extends ImTestBase {
	/**
	 * My position; the nearby test places the other users east of it.
	 */
	private static final double LONGITUDE = 116.4;
	private static final double LATITUDE = 39.9;

	/** A listener of nearby results: the ids of onSuccess, or the failure. */
	private static class AroundResult implements IMMyselfAround.OnIMSDKAroundActionListener {
		/**
		 * Volatile so that the polling test sees the values the callbacks write.
		 */
		volatile ArrayList ids;
		volatile String error;

		@Override
		public void onSuccess(ArrayList userIDs) {
			ids = userIDs;
		}

		@Override
		public void onFailure(String errorMessage) {
			error = errorMessage;
		}

		/**
		 * True once either callback has run. The end-of-list check relies on this, because its ids
		 * stay null and only the error ends the wait.
		 */
		boolean over() {
			return ids != null || error != null;
		}
	}

	/** A listener of photo requests. */
	private static class PhotoResult implements IMSDKMainPhoto.OnBitmapRequestProgressListener {
		volatile Bitmap bitmap;
		volatile byte[] data;
		volatile String error;
		volatile boolean success;

		@Override
		public void onProgress(double progressRate) {
		}

		@Override
		public void onSuccess(Bitmap bitmap, byte[] data) {
			this.bitmap = bitmap;
			this.data = data;
			success = true;
		}

		@Override
		public void onFailure(String desc) {
			error = desc;
		}

		/**
		 * Waits for onSuccess or onFailure and returns this, so a test can chain await().error.
		 */
		PhotoResult await() throws Exception {
			waitFor("a photo", () -> success || error != null);
			return this;
		}
	}

	@Test
	public void nearbyUsersComePageByPageUntilTheEnd() throws Exception {
		register("me", "secret");
		SocialModule social = SocialModule.of(server);
		// 30 users east of me, user i at i thousandths of a degree
		for (int i = 1; i <= 30; i++) {
			// Example: near1 sits 0.001 degrees east and near30 sits 0.030 east, so nearest-first
			// order matches i.
			ImServer.User user = server.addUser(appKey, "near" + i, "pw");
			social.locate(user.uid, LONGITUDE + i * 0.001, LATITUDE);
		}
		// a user of another app key is never listed
		social.locate(server.addUser("otherkey0000000000000000", "stranger", "pw").uid, LONGITUDE, LATITUDE);

		Application application = (Application) context.getApplicationContext();
		// Grants both location permissions and enables the network provider, so the device can
		// report the position here.
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		final ShadowLocationManager device = shadowOf(locationManager);
		device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		final Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLongitude(LONGITUDE);
		here.setLatitude(LATITUDE);
		here.setTime(System.currentTimeMillis());

		final AroundResult first = new AroundResult();
		IMMyselfAround.update(first);
		// the device reports its position once the SDK listens for it
		waitFor("nearby users", () -> {
			// Simulating on every poll means a position reaches whichever listener is registered
			// by then.
			device.simulateLocation(here);
			return first.over();
		});
		assertNull(first.error, first.error);
		// First page: me plus near1 to near27, 28 entries, with me at index 0 and the others
		// nearest first; the stranger under the other key is absent.
		assertEquals(28, first.ids.size());
		assertEquals("me", first.ids.get(0));
		assertEquals("near1", first.ids.get(1));
		assertEquals("near27", first.ids.get(27));
		assertEquals(first.ids, IMMyselfAround.getAllUsers());
		assertEquals(IMMyselfAround.State.Normal, IMMyselfAround.getState());

		ArrayList locations = IMMyselfAround.getAllUserLocations();
		assertEquals(28, locations.size());
		// Index 2 is near2 because me is at 0, and its longitude is LONGITUDE plus 0.002.
		IMUserLocation near2 = (IMUserLocation) locations.get(2);
		assertEquals("near2", near2.getCustomUserID());
		assertEquals(LONGITUDE + 0.002, near2.getLongitude(), 1e-6);
		assertEquals(LATITUDE, near2.getLatitude(), 1e-6);

		final AroundResult second = new AroundResult();
		IMMyselfAround.nextPage(second);
		waitFor("the next page", () -> second.over());
		assertNull(second.error, second.error);
		// Second page: near28 to near30, 3 entries, which brings the total to 28 + 3 = 31 and the
		// state to ReachEnd.
		assertEquals(3, second.ids.size());
		assertEquals("near28", second.ids.get(0));
		assertEquals(31, IMMyselfAround.getAllUsers().size());
		assertEquals(IMMyselfAround.State.ReachEnd, IMMyselfAround.getState());

		final AroundResult end = new AroundResult();
		IMMyselfAround.nextPage(end);
		waitFor("the end", () -> end.over());
		// Past the end the request fails instead of returning an empty list.
		assertNull(end.ids);
	}

	@Test
	public void updateWithoutAPositionFails() throws Exception {
		register("me", "secret");
		shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		AroundResult result = new AroundResult();
		IMMyselfAround.update(result);
		// After 200 ms the request is still waiting. The next step moves the main looper clock
		// eleven seconds, one past the SDK's limit, without any real time passing.
		idle(200);
		assertEquals(IMMyselfAround.State.Updating, IMMyselfAround.getState());
		// the device gives no position within the SDK's 10 seconds
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		waitFor("the failure", () -> result.over());
		assertNull(result.ids);
		assertEquals(IMMyselfAround.State.Normal, IMMyselfAround.getState());
	}

	@Test
	public void customUserInfoIsCommittedAndReadByOthers() throws Exception {
		register("alice", "secret");
		Result commit = new Result();
		// Commits as alice, then logs in as bob to read the value, which shows it is stored on the
		// server and not only locally.
		IMMyselfCustomUserInfo.commit("likes tea", commit);
		assertEquals("ok", commit.await());
		assertEquals("likes tea", IMMyself.getCustomUserInfo());

		IMMyself.logout();
		register("bob", "secret");
		Result request = new Result();
		IMSDKCustomUserInfo.requestCustomUserInfo("alice", request);
		assertEquals("ok", request.await());
		assertEquals("likes tea", IMSDKCustomUserInfo.getCustomUserInfo("alice"));
	}

	@Test
	public void customUserInfoChecks() throws Exception {
		register("alice", "secret");
		// over 40 characters: refused before anything is sent
		Result tooLong = new Result();
		// The string is 41 characters long, one over the limit.
		IMMyselfCustomUserInfo.commit("12345678901234567890123456789012345678901", tooLong);
		assertTrue(tooLong.value, tooLong.value.startsWith("fail:"));
		assertEquals("", server.user(appKey, "alice").exInfo);

		Result unknown = new Result();
		IMSDKCustomUserInfo.requestCustomUserInfo("nobody", unknown);
		assertTrue(unknown.await(), unknown.value.startsWith("fail:"));
		// A failed request leaves the cached info for that name empty.
		assertEquals("", IMSDKCustomUserInfo.getCustomUserInfo("nobody"));
	}

	@Test
	public void mainPhotoIsUploadedAndFetchedWholeAndSized() throws Exception {
		register("alice", "secret");
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// A CopyOnWriteArrayList lets the test read the list while callbacks add to it.
		final List<Double> progress = new CopyOnWriteArrayList<Double>();
		final String[] outcome = new String[1];
		IMMyselfMainPhoto.upload(photo, new IMSDK.OnActionProgressListener() {
			@Override
			public void onSuccess() {
				outcome[0] = "ok";
			}

			@Override
			public void onProgress(double progressRate) {
				progress.add(progressRate);
			}

			@Override
			public void onFailure(String error) {
				outcome[0] = "fail:" + error;
			}
		});
		waitFor("the upload", () -> outcome[0] != null);
		assertEquals("ok", outcome[0]);
		assertTrue(progress.size() > 0);
		for (double rate : progress) {
			assertTrue("progress " + rate, rate >= 0 && rate <= 1);
		}
		assertEquals(1.0, progress.get(progress.size() - 1), 1e-9);

		IMMyself.logout();
		register("bob", "secret");
		PhotoResult whole = new PhotoResult();
		// A size of 0 returns the photo as uploaded, 64 by 48.
		IMSDKMainPhoto.request("alice", 0, whole);
		assertNull(whole.await().error, whole.error);
		assertEquals(64, whole.bitmap.getWidth());
		assertEquals(48, whole.bitmap.getHeight());
		assertTrue(whole.data.length > 0);

		PhotoResult sized = new PhotoResult();
		// Asking for 32 by 24, half of each side, returns a bitmap of exactly that size.
		IMSDKMainPhoto.request("alice", 32, 24, sized);
		assertNull(sized.await().error, sized.error);
		assertNotNull(sized.bitmap);
		assertEquals(32, sized.bitmap.getWidth());
		assertEquals(24, sized.bitmap.getHeight());

		// Both requests left copies in the local cache, one under the name and one under the name
		// plus size.
		IMSDKMainPhoto cache = new IMSDKMainPhoto();
		assertEquals(64, cache.getLocalData("alice").getWidth());
		assertEquals(32, cache.getLocalData("alice", 32, 24).getWidth());
	}

	@Test
	public void photoOfAnUnknownUserFails() throws Exception {
		register("bob", "secret");
		PhotoResult result = new PhotoResult();
		IMSDKMainPhoto.request("nobody", 0, result);
		assertNotNull(result.await().error);
		// A failed request caches nothing for that user.
		assertNull(new IMSDKMainPhoto().getLocalData("nobody"));
	}
}
