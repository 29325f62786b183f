package imsdk.test;

import static org.junit.Assert.assertEquals;

import imsdk.data.IMMyself;

import org.junit.Test;

public class BaseSmokeTest extends ImTestBase {
	@Test
	public void registerThenLogin() throws Exception {
		register("alice", "secret");
		IMMyself.logout();
		login("alice", "secret");
		assertEquals(IMMyself.LoginStatus.Logined, IMMyself.getLoginStatus());
	}
}
