/*
 * Calls ShareSDK.resetForTest after every invite test, so no test starts with state left by
 * another.
 */
package com.bellerio.fangsgou.invite;

import com.bellerio.fangsgou.AppTestCase;

import org.junit.After;

import cn.sharesdk.framework.ShareSDK;

/** The share stand-in reset after each test. */
public abstract class InviteTestCase extends AppTestCase {
	@After
	public void resetShare() {
		ShareSDK.resetForTest();
	}
}
