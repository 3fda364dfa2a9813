/*
 * Caches serializable data keyed by selector objects, fetching it either from a per-class local
 * loader on an execution queue or by sending a query message over the Connection and handling the
 * result when it arrives as a message. Each selector class is registered with properties that set
 * memory and disk cache sizes, a refresh age and whether its data is dynamic. A selector is
 * reduced to a long digest, which keys every per-class map and names its disk file. Queries return
 * cached data at once, then register the callback and fetch when data is missing, marked for
 * reload or too old. Loaded results fill the caches and are posted to callbacks on the handler's
 * thread, while reload marks and disk writes are persisted by a delayed save on a background
 * thread.
 */
package com.jalnetra.wearlibrary.wear.features;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.jalnetra.util.ExecutionQueue;
import com.jalnetra.util.PersistantData;
import com.jalnetra.wearlibrary.wear.connection.Connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class PhoneData implements Connection.Protocol {
	/**
	 * Message targets: the two query targets are sent from this side, and the loaded and
	 * invalidation targets are handled in onMessageReceived.
	 */
	private static final String QUERY_DATA = "/phonedata_query";
	private static final String QUERY_UPDATED_DATA = "/phonedata_query_updated";
	private static final String DATA_LOADED = "/phonedata_loaded";
	private static final String DATA_INVALIDATE = "/phonedata_invalidated";
	private static final String DATA_CLASS_INVALIDATE = "/phonedata_class_invalidated";

	private Context context;
	private Handler handler;
	private Handler saveHandler;
	private Runnable saveRunnable;
	/**
	 * Memory cache from selector class to digest key to an item holding data, load time and a
	 * saved flag; onDataLoaded and save synchronize on this map while changing or walking it.
	 */
	private Map<Class,Map<SelectorKey,DataItem>> dataMap = new HashMap();
	/**
	 * Each key has a fixed-size array of callback slots; null slots are free and are reused by
	 * addCallback.
	 */
	private Map<Class,Map<SelectorKey,PhoneDataCallbackHolder<?,?>[]>> callbackMap = new HashMap();
	/**
	 * A true value means a reload is pending for that key; a false value, written after a load
	 * while a class-wide flag is set, overrides that flag so the key is not reloaded again.
	 */
	private Map<Class,Map<SelectorKey,Boolean>> reloadMap = new HashMap();
	/**
	 * Class-wide reload flags set by reload(Class); per-key entries in reloadMap take precedence
	 * over them in isReloadScheduledData.
	 */
	private Map<Class,Boolean> reloadClassMap = new HashMap();
	/**
	 * Keys whose query was sent and not yet answered, so sendQuery skips duplicates; cleared on
	 * connect, on activity start and on reload.
	 */
	private Map<Class,Map<SelectorKey,Serializable>> pendingRequestsMap = new HashMap();
	/**
	 * Selector classes must be registered before any query, get or reload, since these properties
	 * are read without a null check.
	 */
	private Map<Class,SelectorClassProperties> properties = new HashMap();

	/**
	 * canLoad decides per selector whether data is loaded locally or requested from the other
	 * side; loadData runs on the class's execution queue and a null result is dropped.
	 */
	public interface PhoneDataLoader<S extends Serializable,D extends Serializable> {
		public boolean canLoad(S selector);
		public D loadData(S selector, boolean isReload) throws Exception;
	}

	/**
	 * getContext ties the callback to a lifetime: a destroyed Activity context causes the callback
	 * to be skipped and its slot freed, and addCallback uses it to replace an earlier callback
	 * from the same context.
	 */
	public interface PhoneDataCallback<D extends Serializable> {
		public Context getContext();
		public void onDataReceived(D data);
	}

	/**
	 * Remembers the previously delivered value so each delivery reports old and new data; the
	 * static query methods seed oldData from the current cache before querying.
	 */
	public abstract static class PhoneDataUpdateCallback<D extends Serializable> implements PhoneDataCallback<D> {
		private D oldData;

		@Override
		public void onDataReceived(D data) {
			// On the first delivery oldData is the value query seeded, which is null when nothing
			// was cached.
			onDataUpdated(oldData, data);
			oldData = data;
		}

		@Override
		public abstract Context getContext();

		public abstract void onDataUpdated(D oldData, D newData);
	}

	/**
	 * A maxMemoryCacheSize or cacheSize of zero disables that cache layer, and a cacheRefreshTime
	 * of Long.MAX_VALUE disables age checks; loadQueue must be given whenever loader is, since
	 * local loads are posted to it.
	 */
	public static <S extends Serializable,D extends Serializable> void register(Context context,Class<S> selectorClass,
																						boolean isDynamic,int maxMemoryCacheSize,
																						int cacheSize,long cacheRefreshTime,
																						ExecutionQueue loadQueue,
																						PhoneDataLoader<S,D> loader) {
		PhoneData data = Connection.get(context,PhoneData.class);
		data.register(selectorClass,new SelectorClassProperties(isDynamic,maxMemoryCacheSize,cacheSize,cacheRefreshTime,
														loadQueue,loader));
	}

	/**
	 * Without a loader, every fetch for the class goes out as a query message.
	 */
	public static <S extends Serializable> void register(Context context,Class<S> selectorClass,
															  boolean isDynamic,int maxMemoryCacheSize,
															  int cacheSize,long cacheRefreshTime) {
		register(context,selectorClass,isDynamic,maxMemoryCacheSize,cacheSize,cacheRefreshTime,null,null);
	}

	/**
	 * Prefetch: starts a load or query when data is missing, marked for reload or outdated,
	 * without registering a callback or returning data.
	 */
	public static <S extends Serializable,D extends Serializable> void query(Context context,S selector) {
		PhoneData data = Connection.get(context,PhoneData.class);
		data.preQuery(selector);
	}

	/**
	 * Delivers cached data synchronously when present, and keeps the callback for later delivery
	 * when a fetch starts or the class is dynamic.
	 */
	public static <S extends Serializable,D extends Serializable> void query(Context context,S selector,
																				  PhoneDataCallback<D> callback) {
		if(callback instanceof PhoneDataUpdateCallback) {
			((PhoneDataUpdateCallback)callback).oldData = get(context,selector,null);
		}
		PhoneData data = Connection.get(context,PhoneData.class);
		data.query(new PhoneDataCallbackHolder<>(selector,callback),false,null);
	}

	/**
	 * When nothing is cached defaultData is delivered instead, so the callback is always called
	 * once before this returns.
	 */
	public static <S extends Serializable,D extends Serializable> void query(Context context,S selector,
																				  D defaultData,PhoneDataCallback<D> callback) {
		if(callback instanceof PhoneDataUpdateCallback) {
			((PhoneDataUpdateCallback)callback).oldData = get(context,selector,null);
		}
		PhoneData data = Connection.get(context,PhoneData.class);
		data.query(new PhoneDataCallbackHolder<>(selector,callback),true,defaultData);
	}

	/**
	 * Reads the memory cache, then disk, without starting any fetch.
	 */
	public static <S extends Serializable,D extends Serializable> D get(Context context,S selector,
																   		D defaultData) {
		PhoneData data = Connection.get(context,PhoneData.class);
		return data.getData(selector,defaultData);
	}

	/**
	 * Marks every key of the class for reload and, for dynamic classes, refetches the keys that
	 * still have live callbacks.
	 */
	public static <S extends Serializable> void reload(Context context,Class<S> selectorClass) {
		PhoneData data = Connection.get(context,PhoneData.class);
		data.reload(selectorClass,true);
	}

	public static <S extends Serializable> void reload(Context context,S selector) {
		PhoneData data = Connection.get(context,PhoneData.class);
		data.reload(selector,true);
	}

	/**
	 * Runs the save now on the calling thread rather than waiting for the delayed save.
	 */
	public static void save(Context context) {
		PhoneData data = Connection.get(context,PhoneData.class);
		data.save();
	}

	/**
	 * Must run before any other method, since it creates the handlers and loads the reload maps;
	 * the context is cast to Application.
	 */
	@Override
	public void init(Context context,Connection connection) {
		this.context = context;
		// new Handler() binds to the calling thread's looper, so callbacks posted from
		// onDataLoaded run on the thread that ran init.
		handler = new Handler();
		((Application)context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle bundle) {

			}

			@Override
			public void onActivityStarted(Activity activity) {
				// Forgetting pending requests lets queries made by the started activity be sent
				// again instead of being suppressed as duplicates.
				pendingRequestsMap.clear();
			}

			@Override
			public void onActivityResumed(Activity activity) {

			}

			@Override
			public void onActivityPaused(Activity activity) {

			}

			@Override
			public void onActivityStopped(Activity activity) {

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				// Frees slots of callbacks whose activity is destroyed, so they are neither called
				// nor kept referenced.
				for(Map<SelectorKey,PhoneDataCallbackHolder<?,?>[]> map : callbackMap.values()) {
					for(PhoneDataCallbackHolder<?,?>[] callbacks : map.values()) {
						for(int i = 0; i < callbacks.length; i++) {
							if(callbacks[i] != null && isDestroyed(callbacks[i])) {
								callbacks[i] = null;
							}
						}
					}
				}
			}
		});
		// Restores reload marks written by save, so reloads requested before a restart still
		// apply.
		reloadClassMap = PersistantData.load(context,"PhoneData_reloadClassMap",new HashMap());
		reloadMap = PersistantData.load(context,"PhoneData_reloadMap",new HashMap());
		// Saves run on this dedicated thread, keeping disk writes off the caller's thread.
		HandlerThread handlerThread = new HandlerThread("Save PhoneData");
		handlerThread.start();
		saveHandler = new Handler(handlerThread.getLooper());
		saveRunnable = new Runnable() {
			@Override
			public void run() {
				save();
			}
		};
	}

	@Override
	public void onChannelOpened(String name,String target,Connection.ChannelInputStream inputStream,
								Connection.ChannelOutputStream outputStream) throws Exception {

	}

	@Override
	public void onConnected() {
		// A new connection drops pending requests, so queries for the same keys can be sent again.
		pendingRequestsMap.clear();
		for(Map.Entry<Class,Map<SelectorKey,PhoneDataCallbackHolder<?,?>[]>> entry :
																			callbackMap.entrySet()) {
			Class selectorClass = entry.getKey();
			SelectorClassProperties props = properties.get(selectorClass);

			// Only dynamic classes resend on connect: each key with a live callback gets an
			// updated-data query carrying its cached time.
			if(props.isDynamicData) {
				boolean any = false;
				Serializable selector = null;

				for (PhoneDataCallbackHolder<?, ?>[] callbacks : entry.getValue().values()) {
					// Reset per key, so selector ends up taken from the last live slot of the
					// current key.
					any = false;
					for (int i = 0; i < callbacks.length; i++) {
						if (callbacks[i] != null && !isDestroyed(callbacks[i])) {
							any = true;
							selector = callbacks[i].selector;
						}
					}

					if(any) {
						SelectorKey selectorKey = makeSelectorKey(selector);
						sendUpdatedDataQuery(selector,selectorKey,selectorClass);
					}
				}
			}
		}
	}

	/**
	 * The digest depends only on selector contents, so equal selectors built separately map to the
	 * same key and file; the generator comes from the class's registration.
	 */
	private SelectorKey makeSelectorKey(Serializable selector) {
		return new SelectorKey(properties.get(selector.getClass()).digestGenerator.getSelectorDigest(selector),SelectorKey.getSelectorClassDirectoryName(selector.getClass()));
	}

	@Override
	public void onMessageReceived(String name,String target,Connection.MessageInputStream inputStream)
																		throws Exception{
		switch(target) {
			case DATA_LOADED: {
						// The stream holds the selector first and the result second.
						Serializable selector = (Serializable) inputStream.readObject();
						Serializable result = (Serializable) inputStream.readObject();
						SelectorKey selectorKey = makeSelectorKey(selector);
						Class selectorClass = selector.getClass();

						// Clearing the pending entry lets a later query for this key be sent
						// again.
						Map<SelectorKey,Serializable> map = pendingRequestsMap.get(selectorClass);
						if(map != null) {
							map.remove(selectorKey);
						}

						onDataLoaded(selectorKey,selectorClass,result);
				}
				break;
			case DATA_INVALIDATE:
				// Invalidations arriving as messages pass reloadCache false.
				reload((Serializable) inputStream.readObject(),false);
				break;
			case DATA_CLASS_INVALIDATE:
				// The class arrives by name and is resolved here, so it must be loadable in this
				// process and registered.
				reload((Class<Serializable>) Class.forName(inputStream.readUTF()),false);
				break;
		}
	}

	@Override
	public void onDisconnected() {

	}

	/**
	 * Stores a result in the caches, updates reload marks and delivers it to waiting callbacks; it
	 * is reached from message handling and from the load queue.
	 */
	private void onDataLoaded(SelectorKey selectorKey,Class<? extends Serializable> selectorClass,Serializable result) {
		final SelectorClassProperties props = properties.get(selectorClass);

		// With a memory cache the disk write is left to the delayed save; without one the result
		// is written to disk at once after trimming the class directory.
		if(props.memoryCacheInstances > 0) {
			synchronized (dataMap) {
				Map<SelectorKey, DataItem> map = dataMap.get(selectorClass);
				if (map == null) {
					map = new HashMap();
					dataMap.put(selectorClass, map);
				}
				else {
					// Trimming only runs on an existing map and before the new item is added.
					shrinkMemoryData(map, props.memoryCacheInstances);
				}
				map.put(selectorKey, new DataItem(result, System.currentTimeMillis()));
			}
		}

		if(props.diskCacheInstances > 0) {
			if(props.memoryCacheInstances == 0) {
				shrinkPersistentData(selectorClass,props.diskCacheInstances);
				PersistantData.save(context,selectorKey.getStoreFileName(),result);
			}
			else {
				scheduleSave();
			}
		}

		boolean sch = false;

		// With a class-wide flag set, a per-key false records this key as freshly loaded; without
		// one, a per-key true mark is removed. A save is scheduled only when the stored value
		// actually changed.
		if(reloadClassMap.containsKey(selectorClass)) {
			Map<SelectorKey,Boolean> m = reloadMap.get(selectorClass);
			if(m == null) {
				m = new HashMap();
				reloadMap.put(selectorClass,m);
			}
			// put returns the previous value; a change is recorded only when that value was not
			// already false.
			if(Boolean.FALSE != m.put(selectorKey,false))
				sch = true;
		}
		else {
			Map<SelectorKey,Boolean> m = reloadMap.get(selectorClass);
			if(m != null) {
				if(Boolean.TRUE == m.remove(selectorKey))
					sch = true;
			}
		}

		if(sch) {
			scheduleSave();
		}

		Map<SelectorKey,PhoneDataCallbackHolder<?,?>[]> callbacks = callbackMap.get(selectorClass);
		if(callbacks != null) {
			PhoneDataCallbackHolder[] holders = callbacks.get(selectorKey);
			if(holders != null) {
				// Delivery is posted to handler; for non-dynamic classes every slot is cleared
				// after the pass so each callback fires once.
				handler.post(new Runnable() {
					@Override
					public void run() {
						boolean isDynamic = props.isDynamicData;

						for(int i = 0; i < holders.length; i++) {
							if(holders[i] != null && !isDestroyed(holders[i])) {
								holders[i].callback.onDataReceived(result);
							}
							if(!isDynamic) {
								holders[i] = null;
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Each call restarts a 120000 ms delay, so a burst of changes leads to one save two minutes
	 * after the last change.
	 */
	private void scheduleSave() {
		saveHandler.removeCallbacks(saveRunnable);
		saveHandler.postDelayed(saveRunnable, 120000);
	}

	/**
	 * All files of one selector class share the directory from getSelectorClassDirectoryName, so
	 * the shrink applies per class.
	 */
	private void shrinkPersistentData(Class<? extends Serializable> selectorClass,
												  int size) {
		PersistantData.shrinkDirectory(context,SelectorKey.getSelectorClassDirectoryName(selectorClass),size);
	}

	/**
	 * Cancels any pending delayed save since this run covers it; items are written once, guarded
	 * by their saved flag, and the reload maps are written last.
	 */
	private void save() {
		saveHandler.removeCallbacks(saveRunnable);
		// Holding dataMap's lock keeps onDataLoaded from changing the memory cache while it is
		// walked.
		synchronized (dataMap) {
			for (Map.Entry<Class, Map<SelectorKey, DataItem>> entry : dataMap.entrySet()) {
				Class selectorClass = entry.getKey();
				SelectorClassProperties props = properties.get(selectorClass);
				if(props.diskCacheInstances > 0) {
					shrinkPersistentData(selectorClass,props.diskCacheInstances);
					for (Map.Entry<SelectorKey, DataItem> e : entry.getValue().entrySet()) {
						DataItem dataItem = e.getValue();
						if (!dataItem.saved) {
							dataItem.saved = true;
							PersistantData.save(context, e.getKey().getStoreFileName(), dataItem.data);
						}
					}
				}
			}
		}
		PersistantData.save(context,"PhoneData_reloadClassMap",reloadClassMap);
		PersistantData.save(context,"PhoneData_reloadMap",reloadMap);
	}

	/**
	 * At size or more items, the map is saved first, so dropped items persist when a disk cache
	 * exists, then cut to half of size in HashMap iteration order, not by age. Example: size 10
	 * with 10 items keeps 5, then onDataLoaded adds the new one for 6.
	 */
	private void shrinkMemoryData(Map<SelectorKey,DataItem> map,int size) {
		if(map.size() >= size) {
			save();

			// keep about half of the cached entries
			Map<SelectorKey,DataItem> newMap = new HashMap();
			// Integer division: a size of 1 gives 0, which empties the map.
			size /= 2;

			for(Map.Entry<SelectorKey,DataItem> e : map.entrySet()) {
				if(newMap.size() >= size) break;
				newMap.put(e.getKey(),e.getValue());
			}

			map.clear();
			map.putAll(newMap);
		}
	}

	/**
	 * Replaces any earlier registration for the class and builds the digest generator by
	 * reflection over its declared fields.
	 */
	private <S extends Serializable>
				void register(Class<S> selectorClass,SelectorClassProperties properties) {
		this.properties.put(selectorClass,properties);
		properties.digestGenerator = new SelectorKeyDigestGenerator(selectorClass);
	}

	/**
	 * Only Activity contexts can count as destroyed; callbacks with any other context are always
	 * treated as live.
	 */
	private boolean isDestroyed(PhoneDataCallbackHolder<?,?> holder) {
		return holder.callback.getContext() instanceof Activity &&
					((Activity)holder.callback.getContext()).isDestroyed();
	}

	private <S extends Serializable,D extends Serializable>
				void query(PhoneDataCallbackHolder<S,D> holder,boolean useDefault,D defaultData) {
		S selector = holder.selector;
		SelectorKey selectorKey = makeSelectorKey(selector);
		Class selectorClass = selector.getClass();
		// Reads memory then disk, so a disk read happens on the calling thread.
		D data = (D) getData(selectorKey,selectorClass);

		if(data != null) {
			// Cached data reaches the callback synchronously, before any fetch starts.
			holder.callback.onDataReceived(data);
		}
		else if(useDefault) {
			holder.callback.onDataReceived(defaultData);
		}

		boolean isSendQuery = false;
		boolean isLocalLoad = false;

		// A fetch starts when data is missing, marked for reload or older than the refresh time;
		// isLocalLoad holds the reload mark and becomes the isReload argument.
		if(data == null || isReloadScheduledData(selectorKey,selectorClass) ||
					isOutdatedData(selectorKey,selectorClass)) {
			isSendQuery = true;
			isLocalLoad = isReloadScheduledData(selectorKey,selectorClass);
		}

		if(isSendQuery) {
			addCallback(selector,selectorKey,selectorClass,holder);
			scheduleLocalLoadOrSendQuery(selector,selectorKey,selectorClass,isLocalLoad);
		}
		else if(properties.get(selectorClass).isDynamicData) {
			addCallback(selector,selectorKey,selectorClass,holder);
			sendUpdatedDataQuery(selector,selectorKey,selectorClass);
		}
	}

	private <S extends Serializable> void scheduleLocalLoadOrSendQuery(final S selector,final SelectorKey selectorKey,
																		final Class<? extends Serializable> selectorClass,final boolean isReload) {
		final SelectorClassProperties props = properties.get(selectorClass);

		// A registered loader that accepts the selector takes precedence over asking the other
		// side.
		if(props.loader != null && props.loader.canLoad(selector)) {
			scheduleLocalLoad(selector,selectorKey,selectorClass,isReload);
		}
		else {
			sendQuery(selector,selectorKey,selectorClass,isReload);
		}
	}

	private <S extends Serializable> void scheduleLocalLoad(final S selector,final SelectorKey selectorKey,
																   final Class<? extends Serializable> selectorClass,final boolean isReload) {
		final SelectorClassProperties props = properties.get(selectorClass);

		props.queue.post(new Runnable() {
			@Override
			public void run() {
				final Serializable result;
				try {
					result = props.loader.loadData(selector,isReload);
				}
				catch(Exception e) {
					// A failed load is printed and dropped, and waiting callbacks stay registered
					// until a later load for the key.
					e.printStackTrace();
					return;
				}
				// A null result is ignored: nothing is cached or delivered.
				if(result != null) {
					onDataLoaded(selectorKey,selectorClass,result);
				}
			}
		});
	}

	private <S extends Serializable> void sendUpdatedDataQuery(final S selector,final SelectorKey selectorKey,
															  final Class<? extends Serializable> selectorClass) {
		// With no cached time getCacheTime gives 0 and no query is sent.
		final long cacheTime = getCacheTime(selectorKey,selectorClass);

		if(cacheTime > 0) {
			Connection.send(context,QUERY_UPDATED_DATA,new Connection.MessageDataProvider() {
				@Override
				public void fillData(Connection.MessageOutputStream outputStream) throws IOException {
					outputStream.writeObject(selector);
					// The time sent is the memory item's load time or the disk file's modification
					// time.
					outputStream.writeLong(cacheTime);
				}
			});
		}
	}

	/**
	 * Unlike query, checks disk through hasData by file existence without reading the data.
	 */
	private <S extends Serializable,D extends Serializable>
				void preQuery(S selector) {
		SelectorKey selectorKey = makeSelectorKey(selector);
		Class selectorClass = selector.getClass();

		boolean isSendQuery = false;
		boolean isLocalLoad = false;

		if(!hasData(selectorKey,selectorClass) || isReloadScheduledData(selectorKey,selectorClass) ||
				isOutdatedData(selectorKey,selectorClass)) {
			isSendQuery = true;
			isLocalLoad = isReloadScheduledData(selectorKey,selectorClass);
		}

		if(isSendQuery) {
			scheduleLocalLoadOrSendQuery(selector,selectorKey,selectorClass,isLocalLoad);
		}
	}

	/**
	 * A callback from the same context replaces the earlier one in place, otherwise it takes the
	 * first free slot; with all 20 slots held by other contexts the new callback is not stored.
	 */
	private <S extends Serializable,D extends Serializable>
				void addCallback(S selector,SelectorKey selectorKey,
									 Class<? extends Serializable> selectorClass,
									 PhoneDataCallbackHolder<S,D> callback) {
		Map<SelectorKey,PhoneDataCallbackHolder<?,?>[]> map = callbackMap.get(selectorClass);

		if(map == null) {
			map = new HashMap();
			callbackMap.put(selector.getClass(),map);
		}

		PhoneDataCallbackHolder[] callbacks = map.get(selectorKey);

		if(callbacks == null) {
			callbacks = new PhoneDataCallbackHolder[20];
			map.put(selectorKey,callbacks);
		}

		boolean ok = false;

		for(int i = 0; i < callbacks.length; i++) {
			if(callbacks[i] != null &&
					callbacks[i].callback.getContext() == callback.callback.getContext()) {
				ok = true;
				callbacks[i] = callback;
				break;
			}
		}

		if(!ok) {
			for (int i = 0; i < callbacks.length; i++) {
				if (callbacks[i] == null) {
					callbacks[i] = callback;
					break;
				}
			}
		}
	}

	/**
	 * At most one query per key is outstanding: a key already in pendingRequests returns without
	 * sending until DATA_LOADED or a clearing event removes it.
	 */
	private <S extends Serializable,D extends Serializable>
				void sendQuery(final S selector,final SelectorKey selectorKey,
								 	Class<? extends Serializable> selectorClass,
								 	final boolean reload) {
		Map<SelectorKey,Serializable> pendingRequests = pendingRequestsMap.get(selectorClass);
		if(pendingRequests != null && pendingRequests.containsKey(selectorKey)) {
			return;
		}
		else if(pendingRequests == null) {
			pendingRequests = new HashMap();
			pendingRequestsMap.put(selectorClass,pendingRequests);
		}

		pendingRequests.put(selectorKey,selector);

		Connection.send(context,QUERY_DATA,new Connection.MessageDataProvider() {
			@Override
			public void fillData(Connection.MessageOutputStream outputStream) throws IOException {
				outputStream.writeObject(selector);
				outputStream.writeBoolean(reload);
			}
		});
	}

	/**
	 * Marks the key for reload and schedules persisting the mark; the next query or preQuery then
	 * fetches with isReload true. Dynamic classes refetch at once, but only when the key has a
	 * live callback.
	 */
	private <S extends Serializable>
				void reload(S selector,boolean reloadCache) {
		SelectorKey selectorKey = makeSelectorKey(selector);
		Class selectorClass = selector.getClass();
		// Dropping all pending requests of the class keeps the refetch from being skipped as a
		// duplicate.
		pendingRequestsMap.remove(selectorClass);
		Map<SelectorKey,Boolean> m = reloadMap.get(selectorClass);
		if(m == null) {
			m = new HashMap();
			reloadMap.put(selectorClass,m);
		}
		m.put(selectorKey,true);

		scheduleSave();

		if(properties.get(selectorClass).isDynamicData) {
			Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]> map = callbackMap.get(selectorClass);

			if (map != null) {
				PhoneDataCallbackHolder[] callbacks = map.get(selectorKey);
				if (callbacks != null) {
					boolean any = false;

					// Stops at the first live slot.
					for (int i = 0; !any && i < callbacks.length; i++) {
						if (callbacks[i] != null && !isDestroyed(callbacks[i])) {
							any = true;
						}
					}

					if (!any) return;

					scheduleLocalLoadOrSendQuery(selector, selectorKey, selectorClass, reloadCache);
				}
			}
		}
	}

	private <S extends Serializable>
				void reload(Class<S> selectorClass,boolean reloadCache) {
		pendingRequestsMap.remove(selectorClass);
		reloadClassMap.put(selectorClass,true);
		// Per-key marks are dropped so the class flag decides for every key until each is loaded
		// again.
		reloadMap.remove(selectorClass);

		scheduleSave();

		if(properties.get(selectorClass).isDynamicData) {
			Map<SelectorKey, PhoneDataCallbackHolder<?, ?>[]> map = callbackMap.get(selectorClass);

			if (map != null) {
				for (Map.Entry<SelectorKey, PhoneDataCallbackHolder<?, ?>[]> e : map.entrySet()) {
					PhoneDataCallbackHolder[] callbacks = e.getValue();
					boolean any = false;
					Serializable selector = null;

					for (int i = 0; i < callbacks.length; i++) {
						if (callbacks[i] != null && !isDestroyed(callbacks[i])) {
							any = true;
							// The selector is taken from a live callback, since the map stores
							// only its key.
							selector = callbacks[i].selector;
						}
					}

					if (any) {
						scheduleLocalLoadOrSendQuery(selector, e.getKey(), selectorClass, reloadCache);
					}
				}
			}
		}
	}

	/**
	 * A per-key mark wins over the class flag, and with neither no reload is scheduled. Example:
	 * class flag true and key marked false after a load gives false.
	 */
	private <S extends Serializable> boolean isReloadScheduledData(SelectorKey selectorKey,Class<?> selectorClass) {
		Map<SelectorKey,Boolean> map = reloadMap.get(selectorClass);
		if(map != null) {
			Boolean reload = map.get(selectorKey);
			if (reload != null) {
				return reload;
			}
		}

		Boolean reload = reloadClassMap.get(selectorClass);
		if(reload != null) {
			return reload;
		}

		return false;
	}

	/**
	 * Example: a refresh time of 60000 with data cached 90000 ms ago gives true; a cache time of 0
	 * gives false.
	 */
	private boolean isOutdatedData(SelectorKey selectorKey,Class<? extends Serializable> selectorClass) {
		SelectorClassProperties props = properties.get(selectorClass);

		if(props.cacheRefreshTime != Long.MAX_VALUE) {
			long cacheTime = getCacheTime(selectorKey,selectorClass);
			return cacheTime != 0 && System.currentTimeMillis() - cacheTime > props.cacheRefreshTime;
		}

		return false;
	}

	/**
	 * The memory item's time wins; otherwise the time comes from
	 * PersistantData.getLastModifiedTime when a disk cache is enabled, and stays 0 when it is not.
	 */
	private long getCacheTime(SelectorKey selectorKey,Class<? extends Serializable> selectorClass) {
		long ret = 0;
		SelectorClassProperties props = properties.get(selectorClass);

		if(props.memoryCacheInstances > 0) {
			Map<SelectorKey, DataItem> map = dataMap.get(selectorClass);
			if (map != null) {
				DataItem dataItem = map.get(selectorKey);
				if (dataItem != null) {
					return dataItem.time;
				}
			}
		}

		if(props.diskCacheInstances > 0) {
			ret = PersistantData.getLastModifiedTime(context,selectorKey.getStoreFileName());
		}

		return ret;
	}

	/**
	 * defaultData is returned only when neither cache layer yields data.
	 */
	private <S extends Serializable,D extends Serializable> D getData(S selector,D defaultData) {
		D ret = getData(makeSelectorKey(selector),selector.getClass());

		return ret != null ? ret : defaultData;
	}

	/**
	 * Disk hits are not copied into the memory cache, so each read of such a key loads the file
	 * again.
	 */
	private <D extends Serializable> D getData(SelectorKey selectorKey,
															   Class<? extends Serializable> selectorClass) {
		SelectorClassProperties props = properties.get(selectorClass);

		if(props.memoryCacheInstances > 0) {
			Map<SelectorKey, DataItem> map = dataMap.get(selectorClass);

			if (map != null) {
				DataItem dataItem = map.get(selectorKey);
				if (dataItem != null) {
					return (D) dataItem.data;
				}
			}
		}

		if(props.diskCacheInstances > 0) {
			Serializable data = PersistantData.load(context,selectorKey.getStoreFileName(),(Serializable) null);

			if(data != null) {
				return (D) data;
			}
		}

		return null;
	}

	/**
	 * Disk presence is judged by file existence alone, without reading the stored data.
	 */
	private boolean hasData(SelectorKey selectorKey,
								 Class<? extends Serializable> selectorClass) {
		SelectorClassProperties props = properties.get(selectorClass);

		if(props.memoryCacheInstances > 0) {
			Map<SelectorKey, DataItem> map = dataMap.get(selectorClass);

			if (map != null) {
				DataItem dataItem = map.get(selectorKey);
				if (dataItem != null) {
					return true;
				}
			}
		}

		if(props.diskCacheInstances > 0) {
			if(PersistantData.exists(context,selectorKey.getStoreFileName())) return true;
		}

		return false;
	}

	/**
	 * digestGenerator is filled in by register after construction.
	 */
	private static class SelectorClassProperties {
		public boolean isDynamicData;
		public int memoryCacheInstances;
		public int diskCacheInstances;
		public long cacheRefreshTime;
		public PhoneDataLoader loader;
		public ExecutionQueue queue;
		public SelectorKeyDigestGenerator digestGenerator;

		public SelectorClassProperties(boolean isDynamic,int memoryCacheInstances,int cacheInstances,long refreshTime
												,ExecutionQueue queue
												,PhoneDataLoader loader) {
			this.isDynamicData = isDynamic;
			this.memoryCacheInstances = memoryCacheInstances;
			this.diskCacheInstances = cacheInstances;
			this.cacheRefreshTime = refreshTime;
			this.loader = loader;
			this.queue = queue;
		}
	}

	private static class SelectorKeyDigestGenerator {
		private boolean noFields;
		private Field digestField;

		// a selector with a single int or long field uses that field's value as its digest
		public <S extends Serializable>
					SelectorKeyDigestGenerator(Class<S> selectorClass) {
			Field[] fields = selectorClass.getDeclaredFields();
			// A class with no declared fields gets one fixed digest, so all its instances share a
			// single key.
			if(fields.length == 0) {
				noFields = true;
			}
			else if(fields.length == 1) {
				Class type = fields[0].getType();
				// Only a lone field of type long or int is used directly; any other single field,
				// or several fields, falls back to hashing the serialized form.
				if(type == long.class || type == int.class) {
					digestField = fields[0];
				}
			}
		}

		public long getSelectorDigest(Serializable selector) {
			if(noFields) return 10;
			if(digestField != null) {
				try {
					// An access failure falls through to the hashed digest.
					return ((Number)digestField.get(selector)).longValue();
				}
				catch(IllegalAccessException e) {
				}
			}
			return getDefaultSelectorDigest(selector);
		}

		/**
		 * Hashes the Java-serialized selector with MD5 and keeps the low 64 bits through
		 * BigInteger.longValue, so selectors that serialize identically get equal digests.
		 */
		private static long getDefaultSelectorDigest(Serializable selector) {
			try {
				ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
				ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteOutputStream);
				objectOutputStream.writeObject(selector);
				objectOutputStream.close();
				byte[] serialized = byteOutputStream.toByteArray();
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(serialized, 0, serialized.length);
				return new BigInteger(1,digest.digest()).longValue();
			}
			catch(IOException e) {
				throw new RuntimeException(e);
			}
			catch(NoSuchAlgorithmException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static class PhoneDataCallbackHolder<S extends Serializable,D extends Serializable> {
		public final S selector;
		public final PhoneDataCallback<D> callback;

		public PhoneDataCallbackHolder(S selector,PhoneDataCallback<D> callback) {
			this.selector = selector;
			this.callback = callback;
		}
	}

	/**
	 * Equality and hash use only the digest, so keys are kept apart by the per-class maps around
	 * them. The file name is the class directory plus the digest in hex, for example digest 255 of
	 * class a.B gives PhoneData/a.B/ff.
	 */
	private static class SelectorKey {
		private final long digest;
		private final String storeFileName;

		public static String getSelectorClassDirectoryName(Class<? extends Serializable> clazz) {
			return "PhoneData" + "/" + clazz.getName();
		}

		public SelectorKey(long digest,String dirName) {
			this.digest = digest;
			storeFileName = dirName + "/" + Long.toHexString(digest);
		}

		@Override
		public boolean equals(Object o) {
			if(this == o) return true;
			if(o == null || getClass() != o.getClass()) return false;
			SelectorKey sk = (SelectorKey)o;
			return digest == sk.digest;
		}

		@Override
		public int hashCode() {
			// Narrowing keeps the low 32 bits; keys sharing those bits only share a bucket, since
			// equals compares the full digest.
			return (int)digest;
		}

		public String getStoreFileName() {
			return storeFileName;
		}
	}

	/**
	 * saved marks items already written by save so later saves skip them; each new load creates a
	 * fresh item with saved false.
	 */
	private static class DataItem {
		public Serializable data;
		public long time;
		public boolean saved;

		public DataItem(Serializable data,long time) {
			this.data = data;
			this.time = time;
		}
	}
}
