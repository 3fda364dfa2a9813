/*
 * Keeps the app's license flags in the "Licenses" preferences and exchanges them with connected
 * peers over the Connection message protocol. On connect it sends "/license_query". A peer's
 * answer, or a "/license_update" it pushes, carries two booleans, full and flat bundle, which are
 * merged into the stored flags. Updates only ever turn stored flags on, never clear them, and each
 * merge notifies the registered listener.
 */
package com.jalnetra.wearlibrary.phone.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.jalnetra.wearlibrary.phone.connection.Connection;

import java.io.IOException;

public class LicenseState implements Connection.Protocol
{

	private Handler handler;
	private Context context;
	private OnUpdateLicensedListener onUpdateLicensedListener;

	
	public interface OnUpdateLicensedListener
	{
		void onUpdateLicensed();
	}


	public LicenseState()
	{
	}


	@Override
	public void init(Context context, final Connection connection)
	{
		this.context = context;
		// The Handler is bound to the thread that calls init, so license updates from peers are
		// applied on that thread's looper.
		handler = new Handler();
	}


	@Override
	public void onConnected()
	{
		Connection.send(context, "/license_query");
	}


	@Override
	public void onMessageReceived(String node, String action,
			Connection.MessageInputStream mis) throws Exception
	{
		switch (action)
		{
		case "/license_query":
			// The reply goes only to the node that asked.
			sendLicenseInfo(context, node);
			break;

		case "/license_update":
			final boolean isFull = mis.readBoolean();
			final boolean isFlatRate = mis.readBoolean();
			// Two false flags would change nothing, because merging only ORs flags on, so such an
			// update is skipped.
			if (isFull || isFlatRate)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// noSync is true so that a license learned from a peer is not sent back
						// out again.
						updateLicenseState(context, true, isFlatRate, true);
					}
				});
			}
			break;
		}
	}


	private static void sendLicenseInfo(final Context context, String node)
	{
		Connection.sendTo(context, node, "/license_update",
				new Connection.MessageDataProvider()
				{
					@Override
					public void fillData(Connection.MessageOutputStream mos)
							throws IOException
					{
						// The flags are read when the message body is filled, so they reflect what
						// is stored at send time.
						boolean full = LicenseState.isFullVersion(context);
						mos.writeBoolean(full);
						mos.writeBoolean(LicenseState.isFlatBundle(context));
					}
				});
	}


	public static void updateLicenseState(Context context, boolean isFull,
			boolean isFlatRate)
	{
		updateLicenseState(context, isFull, isFlatRate, false);
	}


	/**
	 * Merges by OR with the stored values: stored Licensed false with isFull true writes true, and
	 * a later call with isFull false leaves it true.
	 */
	private static void updateLicenseState(Context context, boolean isFull,
			boolean isFlatRate, boolean noSync)
	{
		// save licensed state.
		SharedPreferences pref = context.getSharedPreferences("Licenses",
				Context.MODE_PRIVATE);
		boolean licensed = pref.getBoolean("Licensed", false);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("Licensed", isFull || licensed);
		editor.putBoolean("FlatBundle",
				isFlatRate || pref.getBoolean("FlatBundle", false));
		editor.commit();

		// notify the listener.
		LicenseState instance = Connection.get(context, LicenseState.class);
		// With no registered LicenseState instance the preferences are still saved, but no
		// listener call or sync happens.
		if (instance != null)
		{
			if (instance.onUpdateLicensedListener != null)
				instance.onUpdateLicensedListener.onUpdateLicensed();

			// send license update to wear?
			if (!noSync && isFull && !licensed)
			{
				sendLicenseInfo(context, null);
			}
		}
	}


	public static void setOnUpdateLicensedListenerListener(Context context,
			OnUpdateLicensedListener listener)
	{
		LicenseState instance = Connection.get(context, LicenseState.class);
		instance.onUpdateLicensedListener = listener;
	}


	public static boolean isSingleFullVersion(Context context)
	{
		return isFullVersion(context) && !isFlatBundle(context);
	}


	public static boolean isFullVersion(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("Licenses",
				Context.MODE_PRIVATE);
		return pref.getBoolean("Licensed", false);
	}


	public static boolean isFlatBundle(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("Licenses",
				Context.MODE_PRIVATE);
		// True if either the "Bundle" key, which nothing in this class writes, or "FlatBundle" is
		// set.
		return pref.getBoolean("Bundle", false)
				|| pref.getBoolean("FlatBundle", false);
	}


	@Override
	public void onChannelOpened(String node, String action,
			Connection.ChannelInputStream input,
			Connection.ChannelOutputStream output)
					throws Exception
	{
		// Not implemented
	}

}
