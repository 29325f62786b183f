/*
 * Checks that init refuses a malformed app key with a reason, and that init with a second valid
 * key drops the stored login and chat data of the first.
 */
package imsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.chat.ChatInfo;
import app.env.AppEnv;
import imsdk.data.IMMyself;
import imsdk.data.IMSDK;

import java.io.File;

import org.junit.Test;

public class InitTest extends ImTestBase {
	@Test
	public void badKeyIsRefusedWithReason() {
		assertFalse(IMMyself.init(context, "tooShortKey", null));
		assertEquals("非法appKey", IMSDK.getLastError());
	}

	@Test
	public void secondKeyWipesTheFirstKeysData() throws Exception {
		register("alice", "secret");
		idle(300);
		assertTrue(ChatInfo.getInstance().size != 0);

		// Puts "otherKey" in place of the first 8 characters and keeps the length at 24, so
		// testkey00000000000000001 becomes otherKey0000000000000001.
		String second = "otherKey" + appKey.substring(8);
		assertTrue(IMMyself.init(context, second, null));
		assertEquals(second, IMMyself.getAppKey());
		// the stored login of the first key (user id, setup id, user map) is gone
		assertEquals("", IMMyself.getCustomUserID());
		assertEquals(0, ChatInfo.getInstance().size);
		assertFalse(new File(AppEnv.getCacheDir(), "IUM").exists());
	}
}
