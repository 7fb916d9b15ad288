/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * by broadcast. Progress is also written as a status name into private SharedPreferences, so other
 * components can poll it synchronously through the static helpers. LOAD reads a file through
 * PlaylistLoader and puts the result in the static currentPlaylist. EXPAND builds a new playlist
 * from currentPlaylist using keyword string-array resources and can save it afterwards. SAVE
 * writes currentPlaylist to a file. CANCEL is caught in onStartCommand on the main thread, so it
 * can flag the running loader or expander while onHandleIntent is still busy.
 */
package com.pelvario.chinesenew.yearsong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio259610_PlaylistManager extends IntentService {

	//---------------------------
	// Members
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy use these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelRequested;

	/**
	 * Static, so a loaded or expanded playlist outlives this service instance and callers can read
	 * it after the broadcast.
	 */
	private static Playlist currentPlaylist;
	
	//---------------------------
	// Static
	
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored string only ever comes from setStatus writing status.name(), so
				// valueOf can map it back to a constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPAND can end in a save, so both states count as the playlist being rewritten.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	//---------------------------
	// IntentService commands

	public Audio259610_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audio259610_PlaylistManager");
	}

	//---------------------------
	// Playlist load/save
	
	private Playlist loadPlaylist(String filename, long expireMilliSecs) {
		Playlist pl = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the time spent loading does not add to the
				// file's age.
				long now=System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load that did not fail sets no status here and returns null;
				// onHandleIntent then sees the cancellation and reports it.
				if (!loader.cancelled() && !loader.hasFailed()) {
					long ageMilliSecs = now-loader.lastModified;
					// A maxAge of 0 or less turns the check off. Example: a maxAge of 86400000 and
					// a file written 25 hours ago give an age of 90000000, so the result is STALE
					// and null. A negative age, from a timestamp in the future, is also STALE.
					if (expireMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > expireMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}
	
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist or a null or empty filename skips the save and drops to the ERROR_SAVING
		// tail.
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					//broadcast that playlist was saved
					Intent intent = new Intent();
					intent.setAction("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					
					// Returning here skips the error status and broadcast at the end of the
					// method.
					return;
				}
				catch (IOException e) {
					// The failure falls through to ERROR_SAVING below.
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	//---------------------------
	// Private helpers
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		//save status to a preference for synchronic inquiry
		final SharedPreferences prefs = getSharedPreferences("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call in another component sees the
				// new value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		//broadcast error status
		Intent intent = new Intent();
		intent.setAction("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the current status field, so callers must call setStatus before they
		// broadcast.
		intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	//---------------------------
	// Service commands
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread even while onHandleIntent is working, which is why
		// cancellation is flagged here rather than in the queue.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued to onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress, the loader's cancel mode is left unchanged, so a running
		// write is not interrupted.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				//get parameters (default maximum age: one day)
		        String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
		        // 86400000 ms is the one-day default.
		        long expire_milli_secs = intent.getLongExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

		        if (filename != null && !"".equals(filename)) {
		        	Playlist playlist = loadPlaylist(filename, expire_milli_secs);
		        
					// Cancellation takes priority: a playlist that was loaded is dropped if a
					// cancel was flagged during the load.
					if (cancelRequested || (loader != null && loader.cancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							//broadcast to notify caller that playlist was loaded
							Intent notification_intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.broadcast.PLAYLIST_LOADED");
							notification_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers can fetch
							// it at once with getCurrentPlaylist.
							currentPlaylist = playlist;
							notification_intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notification_intent);
						}
					}
					else {
						//broadcast to notify caller that playlist was NOT loaded
						Intent notification_intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notification_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here may be STALE, NOT_FOUND or ERROR_LOADING.
						notification_intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS", status.name());
						notification_intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notification_intent);
					}
		        }
		        else {
		        	// A missing or empty filename is reported as a loading error without any read
		        	// being attempted.
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
		        }
			}

			else if ("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				//get current playlist
				Playlist current_playlist = getCurrentPlaylist();
				if (current_playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept for the error broadcasts below, which name the playlist that
				// failed.
				final String playlistId = current_playlist.id;
				
				//get parameters
		        int fileKeywordResourceId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID", 0);
		        int titleKeywordResourceId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID", 0);
		        int descriptionResourceId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		        int mediaTypeResourceId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		        String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
		        Boolean do_save_after_expand = false;
		        // A null filename also passes this check; savePlaylist later rejects it and
		        // reports ERROR_SAVING.
		        if (!"".equals(filename)) {
		        	do_save_after_expand = intent.getBooleanExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		        }

		        final Resources res = getResources();
                Playlist playlist = null;
                
		        if (cancelRequested) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, current_playlist.id);
	    			return;
		        }
		        else if (current_playlist != null && res != null) {
					playlist = null; 
					expander = new Playlist.PlaylistExpander(current_playlist.id, current_playlist.name);
					if (expander != null) {
						final String[] fileKeywords = res.getStringArray(fileKeywordResourceId);
						final String[] titleKeywords = res.getStringArray(titleKeywordResourceId);
						final String[] descriptionKeywords = res.getStringArray(descriptionResourceId);
						final String[] mediaKeywords = res.getStringArray(mediaTypeResourceId);

						// The expander is built from the id and name only, so the remaining
						// settings are copied from the current playlist before expand runs.
						expander.sourceType = current_playlist.sourceType;
						expander.targetPackage = current_playlist.targetPackage;
						expander.targetKind = current_playlist.targetKind;
						expander.flags = current_playlist.flags;
						
						playlist = expander
							.expand(fileKeywords, titleKeywords, descriptionKeywords, mediaKeywords)
							.build();
					}
		        }

				// As with LOAD, a cancelled expand is reported even if a playlist was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						//broadcast to notify caller that playlist was expanded
						Intent notification_intent = new Intent("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						notification_intent.addCategory(Intent.CATEGORY_DEFAULT);
						
						//save whole playlist in memory for the caller
						currentPlaylist = playlist;
						
						notification_intent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(notification_intent);
					}
					
					//save it if desired
					if (do_save_after_expand) {
						// The save runs after the EXPANDED broadcast. The status then moves
						// through SAVING to SAVED or ERROR_SAVING, which is the period
						// isSavingOrExpanding covers.
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			
			else if ("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes the in-memory currentPlaylist, so it needs an earlier LOAD or EXPAND
				// in this process. Otherwise the playlist is null and the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
				Playlist pl = getCurrentPlaylist();
				savePlaylist(pl, filename);
			}
			
			else if ("com.pelvario.chinesenew.yearsong.Audio259610.PlaylistManager.action.CANCEL".equals(action)) {
				//cancellation is handled in onStartCommand
			}
		}
	}
}
