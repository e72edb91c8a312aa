package com.garrofen.mukninsyaikh;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other for the life of the process.
 */
final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	private IdGenerator()
	{
	}

	static int next()
	{
		// The first code is 1001. The atomic counter gives each caller a different code, even
		// across threads.
		return lastId.incrementAndGet();
	}
}
