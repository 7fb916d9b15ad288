/*
 * An IntentService that loads, expands and saves one process-wide playlist on its worker thread
 * and reports each outcome through broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE:
 * LOAD reads a file through a Playlist.PlaylistLoader and rejects one older than a maximum age,
 * EXPAND builds a larger playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. Each stage records a PlaylistStatus both in a field and
 * in private shared preferences, so other components can poll it through the static getters.
 * CANCEL is caught in onStartCommand on the main thread, so it can reach the loader and expander
 * the worker thread is using.
 */
package com.pelvario.chinesenew.yearsong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio259624_PlaylistManager extends IntentService {
	/**
	 * Shared playlist that EXPAND and SAVE start from; a successful load or expand replaces it,
	 * and it stays null until one succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread; broadcastError and onDestroy both
	 * read this status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so a cancel on the main thread can reach the job that is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by CANCEL and never cleared, so later LOAD and EXPAND intents handled by this instance
	 * also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio259624_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio259624_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    
		// CANCEL is handled here because onHandleIntent takes intents one at a time, so a cancel
		// queued there would only be seen after the running job ended; flagging the loader and
		// expander lets that job stop early.
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
	    } 
		// CANCEL is still queued for onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Reads the value written by setStatus, so it works without a running service; UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the playlist only when the read finished, did not fail and passes the age check;
	 * otherwise null, with status STALE, ERROR_LOADING or NOT_FOUND, or left as set by the caller
	 * when cancelled.
	 */
	private Playlist loadPlaylist(String fileNameOrPlaylistId, long maxAgeMillis) {
		Playlist result = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			
			try {
				// Taken before loading, so the age is measured from when the load began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileNameOrPlaylistId);
				if (!playlistLoader.cancelled() && !playlistLoader.hasFailed()) {
					// Load was not cancelled
					boolean useFile = true;
					// Example: with maxAgeMillis 86,400,000 (one day) and a file modified
					// 90,000,000 ms before now, age exceeds the limit and the result is STALE with
					// null; a negative age, a file time after now, is also treated as stale.
					long age = now - playlistLoader.lastModified;
					// A max age of 0 or less accepts a playlist of any age
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						useFile = false;
					}
					
					if (useFile) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!playlistLoader.cancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}
		
		return result;
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException while writing all fall through
	 * to ERROR_SAVING and an error broadcast; success sends PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader == null)
				return;
			
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcastIntent);
				
				// Skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously, so a getStatus call in another component sees the new value
	 * once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences sharedPreferences = getSharedPreferences("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor playlistEditor = sharedPreferences.edit();
			if (playlistEditor != null) {
				playlistEditor.putString("STATUS", newStatus.name());
				playlistEditor.commit();
			}
		}
	}
	
    /**
     * A running loader is left alone while SAVING, so a save can finish; an expander that is
     * running or pending is cancelled in every case.
     */
    @Override
    public void onDestroy() {
    	
    	// Don't cancel the loader when saving
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting()))
	    		playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
    	}
    	
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    		playlistExpander.cancel();
    	super.onDestroy();
    }
    
    /**
     * Sends the current status name so receivers can tell which stage failed; call it after
     * setStatus. File name and playlist id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null)
			broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", fileName);
		
		if (playlistId != null)
			broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(broadcastIntent); 
    }

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is missing; 0 or less turns the age check
				// off.
				long maxAge = intent.getLongExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					// file name is required to start this service
					return;
				}
				
				Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
				// A cancelled load returns null without setting a status, so this check must come
				// before the null test, or a cancel would be broadcast as PLAYLIST_NOT_LOADED. The
				// expander field may hold one from an earlier EXPAND intent in this instance.
				if (cancelled || (playlistLoader != null && playlistLoader.cancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				if (loadedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers calling getCurrentPlaylist see the new
					// playlist; a failed load keeps the old one.
					currentPlaylist = loadedPlaylist;
					// Broadcast the file name
					broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
				}
				else {
					// Broadcast failure to load new playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(broadcastIntent);
				}
			} // LOAD
			else if ("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Use current playlist as base
				Playlist playlist = currentPlaylist;
				String id = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0; 
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				String fileName = null;
				
				if (playlist != null) {
					// Save id for the broadcasts below
					id = playlist.id;
					
					// Each id must name a string-array resource; a missing extra gives 0.
					filesResId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					fileName = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
					// An empty file name turns saving off; a null one does not, and savePlaylist
					// then ends with ERROR_SAVING.
					saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Checked before an expander is built, so a cancel that came earlier skips the
					// work entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null){
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copy the base playlist's details to the expander
								playlistExpander.sourceTitle = playlist.sourceTitle;
								playlistExpander.link = playlist.link;
								playlistExpander.description = playlist.description;
								playlistExpander.artwork = playlist.artwork;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation wins over any result the expander returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
		
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast for the same reason as after a load.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// savePlaylist moves the status on from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					// No current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no playlist there is no id to report.
					broadcastError(null, null);
				}

			} // EXPAND
			else if ("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.action.SAVE".equals(action)) {
				// Use current playlist as base
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared current playlist, which may still be null.
				String fileName = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} 						
			else if ("com.pelvario.chinesenew.yearsong.Audio259624.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing - onStartCommand cancelled already
			}
		}
	}
}
