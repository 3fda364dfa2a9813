/*
 * Runs actions that a peer sends as serialized objects and reports their progress back, resending
 * each report. Each action carries an id, and the object's runtime class selects the executor and
 * ExecutionQueue given to register. The id passes through three sets. It enters posted on arrival
 * so duplicate deliveries are dropped, executed when the job starts so "started" resends stop, and
 * confirmed when the peer acknowledges so success or failure resends stop. Resends run on the
 * Handler from init, once a second.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.os.Handler;

import com.jalnetra.util.ExecutionQueue;
import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PhoneActions implements Connection.Protocol
{

	private Context context;
	/**
	 * Keyed by exact runtime class; register fills this map and executors together.
	 */
	private Map<Class, ExecutionQueue> queues;
	private Map<Class, PhoneActionExecutor> executors;
	private Set<Long> posted;
	private Set<Long> executed;
	private Set<Long> confirmed;
	private Handler handler;


	public static interface PhoneActionExecutor<T extends Serializable>
	{
		// executed on the queue registered for the action class.
		void execute(String node, T action) throws Exception,
				PhoneActionException;
	}


	/**
	 * A failure that carries a user-facing message, which is sent to the peer as the failure text.
	 */
	public static class PhoneActionException extends Exception
	{
		private String msg;
		private int msgRes;


		public String getMessage(Context context)
		{
			// A nonzero string resource id takes precedence over the plain text; with neither set
			// the message is empty.
			if (msgRes != 0)
				return context.getString(msgRes);
			else
				return msg != null ? msg : "";
		}
	}


	public PhoneActions()
	{
		queues = new HashMap<Class, ExecutionQueue>();
		executors = new HashMap<Class, PhoneActionExecutor>();
		posted = new HashSet<Long>();
		executed = new HashSet<Long>();
		confirmed = new HashSet<Long>();
	}


	@Override
	public void init(Context context, Connection connection)
	{
		this.context = context;
		this.handler = new Handler();
	}


	@SuppressWarnings({ "unchecked" })
	@Override
	public void onMessageReceived(final String node, String action,
			Connection.MessageInputStream mis) throws Exception
	{
		switch (action)
		{
		case "/phoneaction_execute":
			final long id = mis.readLong();
			// The second long is read only to move the stream past it to the object.
			mis.readLong();
			final Serializable serialized = (Serializable) mis.readObject();

			final Class actionClass = serialized.getClass();
			// The lookup uses getClass, so a subclass of a registered class finds no executor and
			// the message is dropped without a reply.
			if (!executors.containsKey(actionClass)
					|| posted.contains(id))
				break;

			// Marked before queuing, so a retransmitted message with the same id is ignored even
			// while the job is still waiting.
			posted.add(id);

			sendStart(node, id, 5);
			final PhoneActionExecutor executor = executors.get(actionClass);
			queues.get(actionClass).post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						// Added before execute so pending "started" resends stop as soon as the
						// job begins.
						executed.add(id);
						executor.execute(node, serialized);
						sendSuccess(node, id, 5);
					}
					catch (PhoneActionException e)
					{
						e.printStackTrace();
						sendFail(node, id, e.getMessage(context), 5);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// Any other exception is reported with an empty message.
						sendFail(node, id, "", 5);
					}
				}
			});
			break;

		case "/phoneaction_execute_confirmed":
			final long id2 = mis.readLong();
			confirmed.add(id2);
			break;
		}
	}


	/**
	 * With count 5 this sends at most six times, at 0 through 5 seconds, and stops at the first
	 * check after the id enters executed.
	 */
	private void sendStart(final String node, final long id, final int count)
	{
		if (!executed.contains(id))
		{
			Connection.sendTo(context, node,
					"/phoneaction_execute_started",
					new Connection.MessageDataProvider()
					{
						@Override
						public void fillData(Connection.MessageOutputStream mos)
								throws IOException
						{
							mos.writeLong(id);
						}
					});
			if (count > 0)
			{
				handler.postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
						sendStart(node, id, count - 1);
					}
				}, 1000);
			}
		}
	}


	private void sendSuccess(final String node, final long id, final int count)
	{
		// Repeats in the same way as sendStart until the peer confirms the id with
		// "/phoneaction_execute_confirmed".
		if (!confirmed.contains(id))
		{
			Connection.sendTo(context, node,
					"/phoneaction_execute_success",
					new Connection.MessageDataProvider()
					{
						@Override
						public void fillData(Connection.MessageOutputStream mos)
								throws IOException
						{
							mos.writeLong(id);
						}
					});
			if (count > 0)
			{
				handler.postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
						sendSuccess(node, id, count - 1);
					}
				}, 1000);
			}
		}
	}


	private void sendFail(final String node, final long id, final String msg,
			final int count)
	{
		if (!confirmed.contains(id))
		{
			Connection.sendTo(context, node,
					"/phoneaction_execute_failed",
					new Connection.MessageDataProvider()
					{
						@Override
						public void fillData(Connection.MessageOutputStream mos)
								throws IOException
						{
							mos.writeLong(id);
							mos.writeUTF(msg);
						}
					});
			if (count > 0)
			{
				handler.postDelayed(new Runnable()
				{

					@Override
					public void run()
					{
						sendFail(node, id, msg, count - 1);
					}
				}, 1000);
			}
		}
	}


	@Override
	public void onChannelOpened(String node, String action,
			Connection.ChannelInputStream input,
			Connection.ChannelOutputStream output) throws Exception
	{
		// not implemented
	}


	@Override
	public void onConnected()
	{
		// not implemented
	}


	/**
	 * Resolves the PhoneActions instance held by Connection for this context and registers on it.
	 */
	public static <T extends Serializable> void register(Context context,
			ExecutionQueue queue, Class<T> actionClass,
			PhoneActionExecutor<T> executor)
	{
		PhoneActions protocol = Connection.get(context, PhoneActions.class);
		protocol.register(queue, actionClass, executor);
	}


	private <T extends Serializable> void register(ExecutionQueue queue,
			Class<T> actionClass, PhoneActionExecutor<T> executor)
	{
		// A later registration for the same class replaces both its queue and its executor.
		queues.put(actionClass, queue);
		executors.put(actionClass, executor);
	}

}
