/*
 * Base for the detail-screen tests. After every test it clears the AlibcTrade and ShareSDK test
 * state, so a reported order or share cannot leak into the next test.
 */
package com.bellerio.fangsgou.detail;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.bellerio.fangsgou.AppTestCase;

import org.junit.After;

import cn.sharesdk.framework.ShareSDK;

/** The trade and share stand-ins reset after each test. */
public abstract class DetailTestCase extends AppTestCase {
	@After
	public void resetStandIns() {
		AlibcTrade.resetForTest();
		ShareSDK.resetForTest();
	}
}
