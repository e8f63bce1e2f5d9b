package com.bellerio.fangsgou;

import android.os.Looper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.util.concurrent.Callable;

import stub.server.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs under Robolectric with the stand-in server up (once per JVM). */
@RunWith(AppTestCase.Runner.class)
public abstract class AppTestCase {
	/**
	 * Robolectric's runner, leaving the stand-in server (and org.json, which it shares with the
	 * tests) outside the sandboxes, so that every sandbox a @Config makes talks to one server.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("stub.server.").doNotAcquirePackage("org.json.").build();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	/** Lets requests a test left running answer within it, not in the next test. */
	@After
	public void drainRequests() throws Exception {
		for (int quiet = 0, i = 0; quiet < 2 && i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			quiet = StubServer.busy() == 0 ? quiet + 1 : 0;
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (loopj answers there), for 10 s at most. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("condition not met in time");
	}
}
