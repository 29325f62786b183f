/*
 * Routes named notifications to observers through one shared instance that maps each channel id to
 * a Channel, which is an Observable. subscribe creates a channel on first use, and unsubscribe or
 * unsubscribeAll drop it once its last observer is gone. post hands its argument to observers
 * through Observable, at once on the main thread or later through the AppEnv handler. postSync
 * calls observers itself and, off the main thread, blocks the caller until they have all run.
 */
package am.codec;

import app.animation.EmojiTextRenderer;
import app.env.AppEnv;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public final class NotificationCenter
{
	/**
	 * Keeps its own copy of the observer list, because Observable exposes none and postSync needs
	 * to walk them.
	 */
	final class Channel extends Observable
	{
		private ArrayList     observers = new ArrayList();

		private Channel()
		{
		}

		public final void emit(Object args)
		{
			// notifyObservers does nothing unless the changed flag is set, so each emit sets it
			// first.
			setChanged();
			notifyObservers(args);
		}

		@Override
		public final void addObserver(Observer observer)
		{
			observers.add(observer);
			super.addObserver(observer);
		}

		@Override
		public final void deleteObserver(Observer observer)
		{
			observers.remove(observer);
			super.deleteObserver(observer);
		}

		public final ArrayList getObservers()
		{
			return observers;
		}
	}

	private static volatile NotificationCenter instance;
	// Synchronized: post and postSync look channels up from any thread while the main thread
	// subscribes and unsubscribes.
	private Map            channels = Collections.synchronizedMap(new HashMap());
	public final void subscribe(final String channelId, final Observer observer)
	{
		if (observer == null)
		{
			EmojiTextRenderer.logError();
			return;
		}

		Channel channel = (Channel) channels.get(channelId);
		if (channel == null)
		{
			channel = new Channel();
			channels.put(channelId, channel);
		}

		channel.addObserver(observer);
	}

	public final void unsubscribe(final String channelId, final Observer observer)
	{
		Channel channel = (Channel) channels.get(channelId);
		if (channel != null)
		{
			channel.deleteObserver(observer);
			int count = channel.countObservers();
			// An emptied channel is removed, so later posts to that id reach nobody until someone
			// subscribes again.
			if (count == 0) channels.remove(channelId);
		}
	}

	/**
	 * Drops the channel together with all its observers, without telling them.
	 */
	public final void removeChannel(final String channelId)
	{
		Channel channel = (Channel) channels.get(channelId);
		if (channel != null) channels.remove(channelId);
	}

	public final void unsubscribeAll(final Observer observer)
	{
		// Iterating a synchronized map's views needs a lock on the map itself; i.remove drops
		// channels that this call empties.
		synchronized (channels)
		{
			Iterator i = channels.entrySet().iterator();
			while (i.hasNext())
			{
				Map.Entry e = (Map.Entry) i.next();
				Channel channel = (Channel) e.getValue();
				channel.deleteObserver(observer);
				int count = channel.countObservers();
				if (count == 0) i.remove();
			}
		}
	}

	public final void postEmpty(final String id)
	{
		post(id, null);
	}

	public final void post(final String id, final Object args)
	{
		EmojiTextRenderer.logMessage("post Notification:" + id);

		final Channel channel = (Channel) channels.get(id);
		if (channel != null)
		{
			// Off the main thread, delivery is queued and post returns before any observer runs.
			if (AppEnv.isMainThread()) channel.emit(args);
			else
			{
				AppEnv.getHandler().post(new Runnable()
				{
					@Override
					public final void run()
					{
						channel.emit(args);
					}
				});
			}
		}
	}

	public final void postSync(final String id)
	{
		postSync(id, null);
	}

	// Observers are always updated with a null argument; args is not passed on.
	private void postSync(final String channelId, final Object args)
	{
		EmojiTextRenderer.logMessage("post Sync Notification:" + channelId);

		final Channel channel = (Channel) channels.get(channelId);
		if (channel != null)
		{
			if (AppEnv.isMainThread())
			{
				// A copy, because an observer may unsubscribe while the list is walked.
				ArrayList list = new ArrayList(channel.getObservers());
				Iterator i = list.iterator();
				while (i.hasNext())
				{
					Observer o = (Observer) i.next();
					o.update(channel, null);
				}
			}
			else
			{
				// The handler task sets notified under lock once every observer has been updated.
				final Object lock = new Object();
				final boolean[] notified = new boolean[1];
				AppEnv.getHandler().post(new Runnable()
				{
					@Override
					public final void run()
					{
						ArrayList list = new ArrayList(channel.getObservers());
						Iterator i = list.iterator();
						while (i.hasNext())
						{
							Observer o = (Observer) i.next();
							o.update(channel, null);
						}

						synchronized (lock)
						{
							notified[0] = true;
							lock.notify();
						}
					}
				});

				// block the calling thread until the handler thread has notified all observers
				try
				{
					synchronized (lock)
					{
						// The flag keeps a notify that came before the wait from being lost.
						while (!notified[0]) lock.wait();
					}
				}
				catch (InterruptedException e)
				{
				}
			}
		}
	}

	private NotificationCenter()
	{
	}

	public static NotificationCenter getInstance()
	{
		// Double-checked locking; volatile on instance makes the fully constructed object visible
		// to threads that skip the lock.
		if (instance == null) synchronized (NotificationCenter.class)
		{
			if (instance == null) instance = new NotificationCenter();
		}
		return instance;
	}
}
