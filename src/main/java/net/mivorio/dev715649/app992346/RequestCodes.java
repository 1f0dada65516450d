package net.mivorio.dev715649.app992346;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call. The count starts from the clock, so
 * codes of an earlier run of the app are not handed out again either.
 */
public final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000 & 0x3fffffff));

	private RequestCodes() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
