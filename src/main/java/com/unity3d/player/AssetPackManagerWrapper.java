/*
 * Wraps the Play Core asset pack manager as a single shared instance through which callers query,
 * download, cancel and remove asset packs. Results from Play Core tasks and state events are
 * copied into small Runnables and posted to a Handler on the Looper captured when the request was
 * made, so callbacks run on the requesting thread. requestDownloadStatus checks each pack: packs
 * with an error or statuses 4, 5 or 0 are reported directly, and the rest go to startDownload.
 * startDownload shares one StateUpdateListener among all its callbacks and records pending pack
 * names; the listener unregisters itself once every pending pack reaches a terminal status.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class AssetPackManagerWrapper implements IAssetPackManagerWrapper
{
	/**
	 * Names of packs fetched through startDownload whose state has not yet reached a terminal
	 * status (4, 5, 6 or 0). When it empties, the shared download listener is unregistered.
	 */
	private HashSet pendingPacks;
	private AssetPackManager packManager;
	private static AssetPackManagerWrapper instance;
	/**
	 * Holds the shared StateUpdateListener used by startDownload, or null when none is registered;
	 * it is read and written under the singleton's lock.
	 */
	private Object listener;

	private AssetPackManagerWrapper(Context context)
	{
		// The guard only covers the getInstance path. getInstance itself checks and assigns
		// without locking, so the first call should come from a single thread.
		if(AssetPackManagerWrapper.instance != null)
		{
			throw new RuntimeException("AssetPackManagerWrapper should be created only once. Use getInstance() instead.");
		}

		this.packManager = AssetPackManagerFactory.getInstance(context);
		this.pendingPacks = new HashSet();
	}

	/**
	 * Later calls return the existing instance and ignore their context.
	 */
	public static IAssetPackManagerWrapper getInstance(Context context)
	{
		if(AssetPackManagerWrapper.instance == null)
		{
			AssetPackManagerWrapper.instance = new AssetPackManagerWrapper(context);
		}

		return AssetPackManagerWrapper.instance;
	}

	private void startDownload(String packName, IAssetPackManagerDownloadStatusCallback callback, Looper looper)
	{
		// Synchronizes on the singleton, which exists because this is reached only through it. The
		// first caller's looper fixes the delivery thread; later callers' callbacks join the same
		// listener, so their looper argument is ignored.
		synchronized(AssetPackManagerWrapper.instance)
		{
			if(this.listener == null)
			{
				StateUpdateListener listener = new StateUpdateListener(callback, looper);
				packManager.registerListener(listener);
				this.listener = listener;
			}
			else
			{
				StateUpdateListener listener = (StateUpdateListener) this.listener;
				listener.addCallback(callback);
			}

			// The name is recorded before fetch so a state update for it finds it pending.
			this.pendingPacks.add(packName);
			packManager.fetch(Collections.singletonList(packName));
		}
	}

	@Override
	public final Object registerStatusListener(IAssetPackManagerDownloadStatusCallback callback)
	{
		// Each call registers its own listener, separate from the shared one; the caller must pass
		// the returned object to unregisterListener to stop updates.
		StateUpdateListener listener = new StateUpdateListener(callback);
		packManager.registerListener(listener);
		return listener;
	}

	@Override
	public final String getPackPath(String packName)
	{
		// Returns an empty string when the manager has no location for the pack.
		String path = "";
		AssetPackLocation packLocation = packManager.getPackLocation(packName);
		if(packLocation != null)
		{
			path = packLocation.assetsPath();
		}

		return path;
	}

	@Override
	public final void showMobileDataConfirmation(Activity activity, IAssetPackManagerMobileDataConfirmationCallback callback)
	{
		Task task = packManager.showCellularDataConfirmation(activity);
		// Only success is observed, so the callback runs only when the confirmation task succeeds.
		task.addOnSuccessListener(new MobileDataConfirmationListener(callback));
	}

	@Override
	public final void unregisterListener(Object listener)
	{
		// Objects not created by this class, null included, are ignored.
		if(!(listener instanceof StateUpdateListener))
		{
			return;
		}

		packManager.unregisterListener((StateUpdateListener) listener);
	}

	@Override
	public final void cancelPacks(String[] packNames)
	{
		packManager.cancel(Arrays.asList(packNames));
	}

	@Override
	public final void requestDownloadStatus(String[] packNames, IAssetPackManagerDownloadStatusCallback callback)
	{
		// One task per pack ties each failure to the name that was asked for.
		for(String packName : packNames)
		{
			Task task = packManager.getPackStates(Collections.singletonList(packName));
			task.addOnCompleteListener(new DownloadStatusListener(callback, packName));
		}
	}

	@Override
	public final void queryPackStatuses(String[] packNames, IAssetPackManagerStatusQueryCallback callback)
	{
		// All names go in one task; on failure, StatusQueryListener searches the error message for
		// a name to blame.
		Task task = packManager.getPackStates(Arrays.asList(packNames));
		task.addOnCompleteListener(new StatusQueryListener(callback, packNames));
	}

	@Override
	public final void removePack(String packName)
	{
		packManager.removePack(packName);
	}

	private static final class MobileDataConfirmationListener implements OnSuccessListener
	{
		private IAssetPackManagerMobileDataConfirmationCallback callback;
		private Looper looper;

		public MobileDataConfirmationListener(IAssetPackManagerMobileDataConfirmationCallback callback)
		{
			this.callback = callback;
			// The constructing thread must have a Looper, since the Handler built later from it
			// needs a non-null one.
			this.looper = Looper.myLooper();
		}

		private void notifyConfirmation(Integer result)
		{
			if(this.callback != null)
			{
				Handler handler = new Handler(this.looper);
				// A result of -1 counts as confirmed; any other value counts as declined.
				handler.post(new ConfirmationRunnable(this.callback, result == -1));
			}
		}

		public final void onSuccess(Object result)
		{
			this.notifyConfirmation((Integer) result);
		}

		private static final class ConfirmationRunnable implements Runnable
		{
			private IAssetPackManagerMobileDataConfirmationCallback callback;
			private boolean confirmed;

			ConfirmationRunnable(IAssetPackManagerMobileDataConfirmationCallback callback, boolean confirmed)
			{
				this.callback = callback;
				this.confirmed = confirmed;
			}

			@Override
			public final void run()
			{
				this.callback.onMobileDataConfirmationResult(this.confirmed);
			}
		}
	}

	private final class StateUpdateListener implements AssetPackStateUpdateListener
	{
		private Looper looper;
		/**
		 * Callbacks are kept in a set, so adding the same callback twice has no effect; it is
		 * guarded by this listener's lock.
		 */
		private HashSet callbacks = new HashSet();

		public StateUpdateListener(IAssetPackManagerDownloadStatusCallback callback)
		{
			this(callback, Looper.myLooper());
		}

		public StateUpdateListener(IAssetPackManagerDownloadStatusCallback callback, Looper looper)
		{
			this.callbacks.add(callback);
			this.looper = looper;
		}

		private static Set copyCallbacks(HashSet callbacks)
		{
			// The snapshot lets the posted Runnable iterate safely while addCallback keeps
			// changing the live set.
			return (Set) callbacks.clone();
		}

		private void onPackStateChanged(AssetPackState state)
		{
			// Statuses 4, 5, 6 and 0 are treated as terminal, ending the pack's pending state. Every
			// other status leaves it pending. The singleton's lock is taken without this listener's,
			// as startDownload takes the two in the other order.
			if(state.status() == 4 || state.status() == 5 || state.status() == 6 || state.status() == 0)
			{
				synchronized(AssetPackManagerWrapper.instance)
				{
					AssetPackManagerWrapper.this.pendingPacks.remove(state.name());
					if(AssetPackManagerWrapper.this.pendingPacks.isEmpty())
					{
						AssetPackManagerWrapper.this.unregisterListener(AssetPackManagerWrapper.this.listener);
						AssetPackManagerWrapper.this.listener = null;
					}
				}
			}

			// The snapshot and post happen under this listener's lock, so a callback added
			// concurrently is either in this update or the next one.
			synchronized(this)
			{
				if(this.callbacks.size() == 0)
				{
					return;
				}

				(new Handler(this.looper)).post(new StatusUpdateRunnable(copyCallbacks(this.callbacks), state.name(), state.status(), state.totalBytesToDownload(), state.bytesDownloaded(), state.transferProgressPercentage(), state.errorCode()));
			}
		}

		public final synchronized void addCallback(IAssetPackManagerDownloadStatusCallback callback)
		{
			this.callbacks.add(callback);
		}

		public final void onStateUpdate(Object state)
		{
			this.onPackStateChanged((AssetPackState) state);
		}
	}

	private static final class StatusUpdateRunnable implements Runnable
	{
		private Set callbacks;
		private String packName;
		private int status;
		private long totalBytes;
		private long bytesDownloaded;
		private int progress;
		private int errorCode;

		StatusUpdateRunnable(Set callbacks, String packName, int status, long totalBytes, long bytesDownloaded, int progress, int errorCode)
		{
			this.callbacks = callbacks;
			this.packName = packName;
			this.status = status;
			this.totalBytes = totalBytes;
			this.bytesDownloaded = bytesDownloaded;
			this.progress = progress;
			this.errorCode = errorCode;
		}

		@Override
		public final void run()
		{
			// Every callback in the snapshot gets the same values, in the set's iteration order.
			for(Object callback : this.callbacks)
			{
				((IAssetPackManagerDownloadStatusCallback) callback).onStatusUpdate(this.packName, this.status, this.totalBytes, this.bytesDownloaded, this.progress, this.errorCode);
			}
		}
	}

	private static final class StatusQueryListener implements OnCompleteListener
	{
		private IAssetPackManagerStatusQueryCallback callback;
		private Looper looper;
		private String[] packNames;

		public StatusQueryListener(IAssetPackManagerStatusQueryCallback callback, String[] packNames)
		{
			this.callback = callback;
			this.looper = Looper.myLooper();
			this.packNames = packNames;
		}

		public final void onComplete(Task task)
		{
			if(this.callback == null)
			{
				return;
			}

			AssetPackStates packStates;
			try
			{
				packStates = (AssetPackStates) task.getResult();
			}
			catch(RuntimeExecutionException error)
			{
				// The first requested name that occurs in the error message gets the error alone,
				// with status 0 and total bytes 0. For example, with names {"a", "b"} and a
				// message mentioning only "b", just "b" is reported. If no name matches, every
				// requested name gets status 0 and the error code.
				String msg = error.getMessage();
				boolean found = false;

				for(String packName : this.packNames)
				{
					if(msg.contains(packName))
					{
						(new Handler(this.looper)).post(new StatusResultRunnable(this.callback, 0, new String[]{packName}, new int[]{0}, new int[]{error.getErrorCode()}));
						found = true;
						break;
					}
				}

				if(!found)
				{
					int[] statuses = new int[this.packNames.length];
					int[] errors = new int[this.packNames.length];

					for(int i = 0; i < this.packNames.length; i++)
					{
						statuses[i] = 0;
						errors[i] = error.getErrorCode();
					}

					(new Handler(this.looper)).post(new StatusResultRunnable(this.callback, 0, this.packNames, statuses, errors));
				}

				return;
			}

			// Array order follows the map's value order, and names come from the returned states
			// rather than from the request.
			Map packStateMap = packStates.packStates();
			int size = packStateMap.size();
			String[] names = new String[size];
			int[] statuses = new int[size];
			int[] errors = new int[size];
			int index = 0;

			for(AssetPackState state : (Collection<AssetPackState>) packStateMap.values())
			{
				names[index] = state.name();
				statuses[index] = state.status();
				errors[index] = state.errorCode();
				index++;
			}

			(new Handler(this.looper)).post(new StatusResultRunnable(this.callback, packStates.totalBytes(), names, statuses, errors));
		}

		private static final class StatusResultRunnable implements Runnable
		{
			private IAssetPackManagerStatusQueryCallback callback;
			private long totalBytes;
			private String[] packNames;
			private int[] statuses;
			private int[] errors;

			StatusResultRunnable(IAssetPackManagerStatusQueryCallback callback, long totalBytes, String[] packNames, int[] statuses, int[] errors)
			{
				this.callback = callback;
				this.totalBytes = totalBytes;
				this.packNames = packNames;
				this.statuses = statuses;
				this.errors = errors;
			}

			@Override
			public final void run()
			{
				this.callback.onStatusResult(this.totalBytes, this.packNames, this.statuses, this.errors);
			}
		}
	}

	private static final class DownloadStatusListener implements OnCompleteListener
	{
		private IAssetPackManagerDownloadStatusCallback callback;
		private Looper looper;
		private String packName;

		public DownloadStatusListener(IAssetPackManagerDownloadStatusCallback callback, String packName)
		{
			this.callback = callback;
			this.looper = Looper.myLooper();
			this.packName = packName;
		}

		private void dispatchStatus(String packName, int status, int errorCode, long totalBytes)
		{
			// Downloaded bytes equal the total only for status 4, and progress is always 0; for
			// example, status 4 with 5000 total bytes reports 5000 of 5000.
			long bytesDownloaded = status == 4 ? totalBytes : 0L;
			Handler handler = new Handler(this.looper);
			handler.post(new StatusUpdateRunnable(Collections.singleton(this.callback), packName, status, totalBytes, bytesDownloaded, 0, errorCode));
		}

		public final void onComplete(Task task)
		{
			AssetPackStates packStates;
			try
			{
				packStates = (AssetPackStates) task.getResult();
			}
			catch(RuntimeExecutionException error)
			{
				// A failed task is reported as status 0 with the error code and 0 bytes.
				this.dispatchStatus(this.packName, 0, error.getErrorCode(), 0L);
				return;
			}

			Map packStateMap = packStates.packStates();
			// An empty state map produces no callback at all.
			if(packStateMap.size() == 0)
			{
				return;
			}

			for(AssetPackState state : (Collection<AssetPackState>) packStateMap.values())
			{
				// Status 6 is not in this list, so without an error it leads to a new fetch like
				// any non-terminal status.
				if(state.errorCode() != 0 || state.status() == 4 || state.status() == 5 || state.status() == 0)
				{
					this.dispatchStatus(state.name(), state.status(), state.errorCode(), packStates.totalBytes());
				}
				else
				{
					AssetPackManagerWrapper.instance.startDownload(state.name(), this.callback, this.looper);
				}
			}
		}
	}
}
