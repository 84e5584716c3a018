package fr.norvivan.duaalmoslim1;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: a new one each call, so no earlier intent is reused. */
public final class IdGenerator
	{
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	private IdGenerator()
		{
		}

	public static int nextId()
		{
			// Atomic, so threads never share an id; the first one is 1001.
			return lastId.incrementAndGet();
		}
	}
