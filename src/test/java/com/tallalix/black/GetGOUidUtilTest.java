/*
 * Checks that GetGOUidUtil.getLauncherUid reads the raw "uid" resource of an installed GO
 * launcher, and that each newly installed launcher of higher priority takes over:
 * com.gau.go.launcherex first, then com.launcher, then com.gau.go.launcherex.os.
 */
package com.tallalix.black;

import static com.tallalix.black.TestSupport.installLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetGOUidUtilTest {

	@Test
	public void uidIsReadFromOsThenAriThenOldLauncher() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With no GO launcher installed there is no uid, so the result is null.
		assertNull(GetGOUidUtil.getLauncherUid(app));
		installLauncher("com.gau.go.launcherex", "GO Launcher EX", true, 200, "old");
		assertEquals("old", GetGOUidUtil.getLauncherUid(app));
		// The uid is stored with a leading space and a trailing newline, and the expected "ari"
		// shows that the value is trimmed.
		installLauncher("com.launcher", "GO ARI", true, 200, " ari\n");
		assertEquals("ari", GetGOUidUtil.getLauncherUid(app));
		installLauncher("com.gau.go.launcherex.os", "GO OS", true, 200, "os");
		assertEquals("os", GetGOUidUtil.getLauncherUid(app));
	}
}
