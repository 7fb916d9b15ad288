/*
 * Loads, expands and saves one shared playlist in response to action intents, and reports each
 * outcome as a broadcast. Requests are queued and handled one at a time on the IntentService
 * worker thread in onHandleIntent, while onStartCommand runs on the main thread and flips cancel
 * flags on whichever loader or expander is active. The result of a load or expand is kept in a
 * static field, so an expand or save acts on whatever was last loaded, expanded or set through
 * setCurrentPlaylist. Each status change is also written to private shared preferences, so other
 * components can query it through readStatus and the is... helpers without binding to the service.
 */
package com.pelvario.chinesenew.yearsong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio259618_PlaylistManager extends IntentService {

	/**
	 * Request actions: CANCEL is acted on in onStartCommand, and the other three are acted on in
	 * onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.action.CANCEL";

	/**
	 * Reply broadcasts. Each is sent with CATEGORY_DEFAULT, and ERROR and NOT_LOADED carry
	 * EXTRA_STATUS as the PlaylistStatus enum name.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_ERROR = "com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager.broadcast.ERROR";

	/**
	 * EXTRA_FILENAME is read from LOAD, EXPAND and SAVE requests and echoed back in the matching
	 * broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A value of zero or less turns off the staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras are resource ids of string arrays, read with a default of 0 and passed
	 * straight to getStringArray.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.pelvario.chinesenew.yearsong.Audio259618.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so the playlist outlives any one service instance and is what getCurrentPlaylist
	 * returns to other classes.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status. setStatus also persists it, and broadcastError and the
	 * NOT_LOADED broadcast report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null on a stale, missing, unreadable, cancelled or failed file. The status is set
	 * for all but a cancelled one.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist retval = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the time before reading. With a max age of 86400000 and a
				// file last modified 25 hours earlier, the age is 90000000, which is above the
				// limit, so the status is STALE and null is returned. A negative age, meaning a
				// timestamp after the start time, is also treated as stale.
				long currentTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.cancelled() && !loader.hasFailed()) {
					long ageMillisecs = currentTimeMillisecs - loader.lastModified;
					
					if (maxAgeMillisecs > 0
							&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh file is turned into a Playlist. A cancelled load sets no
						// status, leaving LOADING for onHandleIntent to replace.
						retval = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!loader.cancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}  catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return retval;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename falls through to ERROR_SAVING and
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Storing the saving loader in the field lets onStartCommand cancel it. onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);

				// Broadcast playlist saved successfully.
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			
					sendBroadcast(broadcastIntent);
				}
				
				// Returning here skips the error reporting below, which is reached only on invalid
				// arguments or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast an error together with the current status.
		{
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Reports the last status set, so callers must call setStatus before this method.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
	
			sendBroadcast(broadcastIntent);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Try to save status to the shared preferences.
		SharedPreferences sp = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once this returns.
				e.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// UNKNOWN is returned when no status has ever been written.
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = ctx.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			retval = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return retval;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These helpers read the persisted value, which stays at the last status written, even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	public Audio259618_PlaylistManager() {
		// The worker thread is named after the class.
		super(Audio259618_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not cancelled, so an in-progress write can finish. Loading
		// is cancelled only while the loader is reading or writing.
		if (status != PlaylistStatus.SAVING) {
			// Cancel any loading.
			if (loader != null) {
				if (loader.isReading() || loader.isWriting()) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
			}
		}
		// Cancel any expanding.
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
				// it for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist saved = loadPlaylist(filename, maxAgeMillisecs);
					
					// If we, the loader or the expander were cancelled, report the loading as cancelled.
					if (cancelled || (loader != null && loader.cancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (saved != null) {
							if (saved != null) {
								// Broadcast that a playlist has been loaded from file.
								{
									Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									
									// The shared playlist is replaced before sending, so a
									// receiver calling getCurrentPlaylist sees the new one. A
									// failed load keeps the previous one.
									currentPlaylist = saved;
									broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
									sendBroadcast(broadcastIntent);
								}
							}
						} else {
							// Broadcast playlist not loaded.
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The status explains the miss, for example STALE, NOT_FOUND or
								// ERROR_LOADING.
								broadcastIntent.putExtra(EXTRA_STATUS, status.name());
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
								sendBroadcast(broadcastIntent);
							}
						}	
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a local snapshot, so a concurrent setCurrentPlaylist cannot swap the base
				// playlist partway through.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;
					final int playlistResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename is null, and "".equals(null) is false, so the boolean
					// extra alone decides. savePlaylist then rejects null with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		
					Playlist expanded = null;
					// The flag is sampled once here. A cancel that arrives during expansion is
					// detected afterwards through expander.isCancelled.
					final boolean cancelledAtStart = cancelled;

					if (cancelledAtStart) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else {
						Resources res = getResources();
						if (res != null) {
							// The expander is assigned to the field before expand runs, so
							// onStartCommand or onDestroy can cancel it mid-run.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								// Get array resources.
								final String[] files = res.getStringArray(playlistResId);						
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Keep album, artist, genre and year.
								expander.genre = basePlaylist.genre;
								expander.year = basePlaylist.year;
								expander.album = basePlaylist.album;
								expander.artist = basePlaylist.artist;
					
								// Expand playlist.
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// If the expander was cancelled, report the expanding as cancelled.
					if (cancelledAtStart) {
						// Already reported as cancelled above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							// Broadcast that a playlist has been expanded.
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The shared playlist is replaced before sending, so receivers
								// read the expanded playlist through getCurrentPlaylist.
								currentPlaylist = expanded;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						
								sendBroadcast(broadcastIntent);
							}
						}
						
						// Saving happens after the EXPANDED broadcast. A save failure sends a
						// separate ERROR broadcast and leaves the status at ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					// With no base playlist there is no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// This saves whatever playlist is current at the time. A null playlist yields
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
		
	}
	
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while the worker is still busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag is never reset, so any loads or expands still queued in this instance are
			// reported as cancelled.
			cancelled = true;	
			
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		// The cancel intent is still passed on and queued, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}


}
