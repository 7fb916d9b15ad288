/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. The current playlist lives in a static field: LOAD sets
 * it, EXPAND reads and replaces it, and SAVE writes it to a file, so an EXPAND or SAVE needs a
 * prior LOAD or setPlaylist. Each status change is committed to SharedPreferences, which lets
 * other components query progress through the static getStatus helpers without binding. CANCEL is
 * acted on in onStartCommand on the main thread, which is why the shared fields are volatile.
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

public class Audio259606_PlaylistManager extends IntentService {
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by a CANCEL intent and never cleared here, so later LOAD or EXPAND work in this same
    * instance reports cancellation.
    */
   private volatile boolean cancelled;
   /**
    * Static so a playlist outlives the service instance that loaded it.
    */
   private static Playlist currentPlaylist;

   public Audio259606_PlaylistManager() {
      super("Audio259606_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   static Playlist getPlaylist() {
      return currentPlaylist;
   }

   /**
    * Returns the playlist only if the load was neither cancelled nor failed and the file is recent
    * enough; otherwise it returns null. A cancelled load changes no status and leaves LOADING in
    * place.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // The time is taken before loading, so the time spent reading does not add to the
            // file's age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if(!this.loader.cancelled() && !this.loader.hasFailed()) {
               long age = now - this.loader.lastModified;
               // A maxAgeMillis of 0 or less turns off the age check. Example: max 86400000 and a
               // file modified 25 hours ago give an age of 90000000, which exceeds the max, so the
               // result is STALE and null. A modification time in the future (negative age) also
               // counts as stale.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = this.loader.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
               }
            } else if(this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the status last committed by setStatus and returns UNKNOWN when nothing has been stored
    * yet.
    */
   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      PlaylistStatus unknown = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager", Context.MODE_PRIVATE);
      return prefs != null && prefs.contains("STATUS")
            ? PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : unknown;
   }

   static void setPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
    * error broadcast; only a successful save sends PLAYLIST_SAVED.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory("android.intent.category.DEFAULT");
            savedIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(savedIntent);
            return;
         } catch (IOException ioException) {
            ioException.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * commit() writes synchronously, so getStatus callers in other components see the new value as
    * soon as this returns.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * The STATUS extra takes the current status, so callers set the error status first; the
    * filename and id extras are added only when they are non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory("android.intent.category.DEFAULT");
      errorIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         errorIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         errorIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.sendBroadcast(errorIntent);
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return getStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = getStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // A loader is not cancelled while the status is SAVING, which lets a save in progress finish
      // as the service is destroyed.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
         this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
            // With no MAX_AGE extra, the limit is 86400000 ms, which is 24 hours.
            long maxAgeMillis = intent.getLongExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
               // A CANCEL request, a cancelled loader or a cancelled expander turns the result into
               // CANCELLED_LOADING.
               if(!this.cancelled && (this.loader == null || !this.loader.cancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  // A null result here means STALE, NOT_FOUND or ERROR_LOADING, and the not-loaded
                  // broadcast carries that status.
                  if(playlist != null) {
                     if(playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The playlist is stored before the broadcast goes out, so receivers that
                        // call getPlaylist see the new one.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(loadedIntent);
                     }
                  } else {
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                     notLoadedIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS", this.status.name());
                     notLoadedIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME", filename);
                     this.sendBroadcast(notLoadedIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               // A LOAD with a missing or empty filename fails without touching the loader.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist current = currentPlaylist;
            if(current != null) {
               String playlistId = current.id;
               int filesResId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descResId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String extraFilename = intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME");
               int saveAfterExpand = 0;
               // A null filename passes this test because only the empty string is excluded;
               // savePlaylist then rejects it with ERROR_SAVING.
               if(!"".equals(extraFilename) && intent.getBooleanExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpand = 1;
               }

               Playlist expanded;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, current.id);
                  expanded = null;
               } else if(current != null) {
                  Resources res = this.getResources();
                  if(res != null) {
                     this.expander = new Playlist.PlaylistExpander(current.id, current.name);
                     if(this.expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        // The expanded playlist takes its folder, source type, description and
                        // sort order from the current one; the four resource arrays supply the
                        // tracks.
                        playlistExpander.folder = current.folder;
                        playlistExpander.sourceType = current.sourceType;
                        playlistExpander.description = current.description;
                        playlistExpander.sortOrder = current.sortOrder;
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }

               // Cancellation is checked first, so it is reported even when build returned a
               // playlist.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory("android.intent.category.DEFAULT");
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.sendBroadcast(expandedIntent);
                  }

                  // The save uses the newly expanded playlist, which is now also the current one.
                  if(saveAfterExpand != 0) {
                     this.savePlaylist(expanded, extraFilename);
                  }
               } else if(this.status != PlaylistStatus.CANCELLED_EXPANDING) {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // A SAVE without a current playlist goes down savePlaylist's error path.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME"));
         } else if("com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread as each intent arrives, so a CANCEL reaches a loader or
      // expander that is still busy on the worker thread. The intent is still queued by super, and
      // onHandleIntent ignores it.
      if(intent != null && "com.pelvario.chinesenew.yearsong.Audio259606.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // Stopping the service leads to onDestroy, which cancels any loader or expander that is
         // still running.
         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
