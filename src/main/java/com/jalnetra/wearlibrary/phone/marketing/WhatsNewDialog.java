/*
 * Shows a dialog, at most once per app version code, with this app's release notes and a row for
 * each released app collection. showCrossPromoOnce skips it, running done at once, when every
 * released flat bundle app is installed or the stored "ShownVersion" equals the current version
 * code. Otherwise the private show records the version first and runs done on dismissal. Tapping a
 * collection row replaces it in place with rows for its uninstalled apps, and tapping an app row
 * opens its store page.
 */
package com.jalnetra.wearlibrary.phone.marketing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnetra.marketing.JalnetraWearApps;
import com.jalnetra.marketing.JalnetraWearApps.App;
import com.jalnetra.util.DefaultSharedPreferences;
import com.jalnetra.wearlibrary.R;
import com.jalnetra.wearlibrary.phone.util.ModalDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows new versions highlights and other apps available for download
 * 
 *
 */
public class WhatsNewDialog {

	/**
	 * Shows cross-promo once per version, unless all flat bundle apps are installed
	 */
	public static void showCrossPromoOnce(final Activity activity) {
		showCrossPromoOnce(activity, null);
	}
	
	/**
	 * Shows cross-promo once per version, unless all flat bundle apps are installed,
	 * otherwise runs "done" right away
	 */
	public static void showCrossPromoOnce(final Activity activity, final Runnable done) {
		if (!areAllFlatBundleAppsInstalled(activity)) {
			SharedPreferences p = activity.getSharedPreferences("WhatsNew", Context.MODE_PRIVATE);
			
			// A missing record reads as 0, so on first run any nonzero version code shows the
			// dialog.
			int lastVersion = p.getInt("ShownVersion", 0);
			int currentVersionCode = getVersionCode(activity);
			if (lastVersion != currentVersionCode) {
				show(activity, done);
			}else if (done != null) {
				done.run();
			}
		}else if (done != null) {
			done.run();
		}
	}
	
	/**
	 * Returns 0 if this package's info cannot be read; that equals the unset stored value, so the
	 * dialog is not shown.
	 */
	private static int getVersionCode(Context context) {
		
		try {
			PackageInfo packageInfo =
			context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			
			return packageInfo.versionCode;
			
		} catch (NameNotFoundException e) {
		}
		
		return 0;
	}
	
	private static String getVersionName(Context context) {
		try {
			PackageInfo packageInfo =
			context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			
			return packageInfo.versionName;
			
		} catch (NameNotFoundException e) {
		}
		
		return "";
	}
	
	/**
	 * Installed means getPackageInfo succeeds; a NameNotFoundException gives false.
	 */
	private static boolean isInstalled(Context context, String packageName) {
		try {
			PackageInfo packageInfo =
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			
			return true;
			
		} catch (NameNotFoundException e) {
		}
		
		return false;
	}
	
	/**
	 * Unreleased apps are skipped, so an empty or all-unreleased bundle counts as fully installed.
	 */
	private static boolean areAllFlatBundleAppsInstalled(Context context) {
		List<App> flatBundleApps = JalnetraWearApps.getFlatBundleApps(context);
		
		for (App app : flatBundleApps) {
			if (app.isReleased) {
				if (!isInstalled(context, app.packageName)) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Shows highlights and available apps
	 */
	public static void show(final Activity activity) {
		// Honours show_notifications_on_upgrade (true when unset); showCrossPromoOnce calls the
		// private overload directly and does not check it.
		if (DefaultSharedPreferences.get(activity).getBoolean("show_notifications_on_upgrade", true)) {
			show(activity, null);
		}
	}

	/**
	 * Shows highlights and available apps and then runs "done" runnable
	 */
	private static void show(final Activity activity, final Runnable done) {
		SharedPreferences p = activity.getSharedPreferences("WhatsNew", Context.MODE_PRIVATE);
		
		// Stored synchronously before the dialog appears, so however the dialog ends, this version
		// counts as shown.
		p.edit().putInt("ShownVersion", getVersionCode(activity)).commit();
				
		new ModalDialog() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// done runs on every dismissal: OK, back or an outside touch.
				super.onDismiss(dialog);
				
				if (done != null) {
					done.run();
				}
			}

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				ListView listView = new ListView(getActivity());
				
				final PromotedAppListAdapter adapter = new PromotedAppListAdapter(getActivity());
				
				listView.setAdapter(adapter);
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						ListItem item = (ListItem) adapter.getItem(position);
						
						// Collection rows carry no app, so tapping them expands in place instead
						// of opening the store.
						if (item.app != null) {
							PlayStore.showApp(getActivity(), item.app, "whatsnew");
						} else {
							adapter.expandCollection(position);
						}
					}	
				});
				
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
					.setView(listView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						// Empty on purpose: AlertDialog buttons dismiss the dialog, which triggers
						// onDismiss above.
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				
				return dialogBuilder.create();
			}
		}.show(activity);
	}
	
	/**
	 * Row list: index 0 is this app's release notes, followed by one row per released collection;
	 * expandCollection changes it in place.
	 */
	private static class PromotedAppListAdapter extends BaseAdapter {
		private List<ListItem> items = new ArrayList<ListItem>();
		private Context context;
		
		public PromotedAppListAdapter(Context context) {
			this.context = context;

			items = new ArrayList<ListItem>();
			items.add(new ListItem("What's new", JalnetraWearApps.getThisApp(context), true));

			for (String collection : JalnetraWearApps.getAppsCollections(context)) {
				if (JalnetraWearApps.isReleased(context, collection)) {
					items.add(new ListItem("New " + collection + " apps", collection));
				}
			}
		}
		
		/**
		 * Replaces the collection row with one row per released, uninstalled app. The first keeps
		 * the "New … apps" header and later ones are untitled. E.g. expanding position 1 with two
		 * such apps yields rows 1 and 2; with none, the row just disappears.
		 */
		public void expandCollection(int position) {
			String collection = items.get(position).collection;
			items.remove(position);
			
			int pos = position;
			for (App app : JalnetraWearApps.getFlatBundleApps(context, collection)) {
				if (app.isReleased) {
					if (!isInstalled(context, app.packageName)) {
						items.add(pos, new ListItem(pos == position ? "New " + collection + " apps" : null, app));
						pos++;
					}
				}
			}
			
			// Positions after the expanded row have shifted, so the whole list is rebuilt.
			this.notifyDataSetInvalidated();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled across both kinds, so each branch sets the visibility of both
			// layouts and every optional view.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.dialog_whatsnew_item, parent, false);
			}
			
			ListItem item = items.get(position);
			
			if (item.app != null) {
				convertView.findViewById(R.id.whatsNewItemAppLayout).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.whatsNewItemAppCollection).setVisibility(View.GONE);

				App app = item.app;

				// This app's row hides name and subtitle and shows the notes; other app rows do
				// the reverse.
				boolean isThisApp = item.isThisApp;

				TextView headerView = (TextView) convertView.findViewById(R.id.whatsNewItemHeader);
				headerView.setText(item.title);
				headerView.setVisibility(item.title == null ? View.GONE : View.VISIBLE);

				ImageView icon = (ImageView) convertView.findViewById(R.id.whatsNewItemIcon);
				icon.setImageResource(app.icon);

				TextView titleView = (TextView) convertView.findViewById(R.id.whatsNewItemTitle);
				titleView.setText(app.name);
				titleView.setVisibility(isThisApp ? View.GONE : View.VISIBLE);

				TextView description = (TextView) convertView.findViewById(R.id.whatsNewItemSubTitle);
				description.setText(app.description);
				description.setVisibility(isThisApp ? View.GONE : View.VISIBLE);

				TextView textView = (TextView) convertView.findViewById(R.id.whatsNewItemText);

				List<String> features = app.getWhatsNewLines(context);

				// Notes start with the version name, then one line per entry, bolded through the
				// first colon: "Fix: crash" becomes <b>Fix:</b> crash.
				String whatsNew = getVersionName(context) + "<br/>";
				for (int i = 0; i < features.size(); i++) {

					String line = features.get(i);
					int idx = line.indexOf(':');

					if (idx > 0) {
						line = "<b>" + line.substring(0, idx+1) + "</b>" + line.substring(idx+1, line.length());
					}

					whatsNew += line;
					if (i < features.size() - 1) {
						whatsNew += "<br/>";
					}
				}

				textView.setText(Html.fromHtml(whatsNew));
				textView.setVisibility(isThisApp ? View.VISIBLE : View.GONE);
			} else {
				convertView.findViewById(R.id.whatsNewItemAppLayout).setVisibility(View.GONE);
				convertView.findViewById(R.id.whatsNewItemAppCollection).setVisibility(View.VISIBLE);

				String collection = item.collection;

				TextView headerView = (TextView) convertView.findViewById(R.id.whatsNewItemCollectionHeader);
				headerView.setText(item.title);
				headerView.setVisibility(item.title == null ? View.GONE : View.VISIBLE);

				LinearLayout icons = (LinearLayout) convertView.findViewById(R.id.whatsNewItemAppStrip);
				// Cleared because a recycled row may still hold another collection's icons.
				icons.removeAllViews();

				// 40 dp icons (80 px at density 2.0), only for released apps not yet installed.
				int size = (int) (40 * context.getResources().getDisplayMetrics().density);
				for (App app : JalnetraWearApps.getFlatBundleApps(context, collection)) {
					if (app.isReleased) {
						if (!isInstalled(context, app.packageName)) {

							ImageView icon = new ImageView(context);
							icon.setImageResource(app.icon);

							icons.addView(icon, size, size);
						}
					}
				}
			}
			
			return convertView;
		}
	}
	
	/**
	 * A non-null app makes an app row; otherwise collection names the summarised collection. A
	 * null title hides the header.
	 */
	private static class ListItem {
		public String title;
		App app;
		public boolean isThisApp;
		String collection;
		
		public ListItem(String title, App app, boolean isThisApp) {
			this.title = title;
			this.app = app;
			this.isThisApp = isThisApp;
		}
		
		public ListItem(String title, App app) {
			this.title = title;
			this.app = app;
		}
		
		public ListItem(String title, String collection) {
			this.title = title;
			this.collection = collection;
		}
	}
}
