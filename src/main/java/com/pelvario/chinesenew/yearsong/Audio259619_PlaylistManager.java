/*
 * Runs playlist work (loading, expanding and saving) on the IntentService worker thread and
 * reports each outcome by broadcast. onHandleIntent dispatches on the intent action. LOAD reads a
 * file through a PlaylistLoader and checks its age, EXPAND builds a new playlist from the current
 * one plus four string-array resources through a PlaylistExpander, and SAVE writes the current
 * playlist. The static currentPlaylist is replaced by LOAD and EXPAND and read by EXPAND and SAVE,
 * so those two need a prior LOAD or setCurrentPlaylist. Status goes both into a field and into
 * shared preferences, so other components can query it through the static helpers.
 */
package com.pelvario.chinesenew.yearsong;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio259619_PlaylistManager extends IntentService
{
  /**
   * In-memory copy of the last status set; broadcasts read it, so setStatus must run before any
   * broadcast that reports it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
   * the main thread to cancel it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent in onStartCommand; checked after a LOAD returns and before an
   * EXPAND starts.
   */
  private volatile boolean cancelled;

  /**
   * Static so it outlives each service instance and can be shared with other classes through the
   * accessors below.
   */
  private static Playlist currentPlaylist;

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  public Audio259619_PlaylistManager()
  {
    super("Audio259619_PlaylistManager");
  }

  static private final String PLAYLIST_STATUS_PREFS = "com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager";
  static private final String PREFS_STATUS_KEY = "STATUS";
  static final String ACTION_LOAD = "com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND = "com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE = "com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL = "com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.action.CANCEL";
  static final String BROADCAST_ERROR = "com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.broadcast.ERROR";
  static final String BROADCAST_PLAYLIST_LOADED = "com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = "com.pelvario.chinesenew.yearsong.Audio259619.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String EXTRA_STATUS = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILENAME = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_PLAYLIST_ID = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_FILES_RES_ID = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvario.chinesenew.yearsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    // EXPANDING counts as both loading and saving, because an expand may end with a save of the
    // result.
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; the stored string always comes from
   * PlaylistStatus.name() in setStatus, so valueOf can map it back.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    String statusStr;

    SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_STATUS_PREFS, MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREFS_STATUS_KEY))
    {
      statusStr = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusStr);
    }

    return status;
  }

  /**
   * commit writes synchronously, so a receiver that calls getStatus on a broadcast sent right
   * after this already sees the new value.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    status = playlistStatus;
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREFS, MODE_PRIVATE);
    SharedPreferences.Editor editor;

    if (prefs != null)
    {
      editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREFS_STATUS_KEY, playlistStatus.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is left to finish; otherwise a reading or writing loader is flagged
    // CANCEL, and a running or pending expander is cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting()))
    {
      loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    Playlist playlist = null;
    Intent broadcastIntent;

    if (intent != null)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day, which is 86,400,000 ms; a value of zero or less turns the age check
        // in loadPlaylist off.
        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.MILLISECONDS.convert(1L, TimeUnit.DAYS));

        if ((playlistFilename != null) && !"".equals(playlistFilename))
        {
          playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);

          // Cancellation is tested before the result, so a load cancelled late reports
          // CANCELLED_LOADING even if a playlist came back.
          if (cancelled || ((loader != null) && loader.cancelled()) || ((expander != null) && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFilename, null);
          }
          else if (playlist != null)
          {
            // loadPlaylist has already set FRESH here; the playlist is published in
            // currentPlaylist before the broadcast goes out.
            if (playlist != null)
            {
              broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);

              sendBroadcast(broadcastIntent);
            }

            return;
          }
          else
          {
            // EXTRA_STATUS tells receivers why nothing was loaded, usually STALE, NOT_FOUND or
            // ERROR_LOADING as set by loadPlaylist.
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());

            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          // Reached for a missing or empty filename; the error broadcast then carries no filename
          // extra when it was null.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
        }

      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        boolean savePlaylistAfterExpanding = false;
        Playlist origPlaylist = currentPlaylist;
        if (origPlaylist != null)
        {
          String playlistId = origPlaylist.id;
          // Each of the four resource ids must be supplied; the default 0 is not a valid resource,
          // and Resources.getStringArray throws NotFoundException for it.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);

          // A null filename still passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
          {
            savePlaylistAfterExpanding = true;
          }

          if (cancelled)
          {
            playlist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, origPlaylist.id);
          }
          else if (origPlaylist != null)
          {
            final Resources resources = getResources();
            if (resources != null)
            {
              expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
              if (expander != null)
              {
                final String[] trackFiles = resources.getStringArray(filesResId);
                final String[] trackTitles = resources.getStringArray(titlesResId);
                final String[] trackDescs = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(typesResId);

                // These fields come from the original playlist so that the built result keeps its
                // timestamp, size, version and flags.
                expander.modifiedAt = origPlaylist.modifiedAt;
                expander.fileSize = origPlaylist.fileSize;
                expander.version = origPlaylist.version;
                expander.flags = origPlaylist.flags;
                playlist = expander.expand(trackFiles, trackTitles, trackDescs, trackTypes).build();
              }
            }
          }

          // Catches a cancel that arrived through onStartCommand while expand was running.
          if ((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            if (playlist != null)
            {
              broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              sendBroadcast(broadcastIntent);
            }

            // With saving, the status runs EXPANDED, SAVING, then SAVED or ERROR_SAVING, and
            // receivers get an EXPANDED broadcast followed by a SAVED or ERROR one.
            if (savePlaylistAfterExpanding)
            {
              savePlaylist(playlist, filename);
            }
          }
          else if (status != PlaylistStatus.CANCELLED_EXPANDING)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again; if currentPlaylist is null it ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Do nothing here because the onStartCommand does the actual work, here we just listen for it
      }
    }
  }

  /**
   * Returns a playlist only when the file is read and fresh; every other outcome returns null,
   * with the reason left in status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
  {
    Playlist playlist = null;

    // Stored in the field so that a CANCEL handled on the main thread can reach this loader
    // mid-read.
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
    {
      return null;
    }
    try
    {
      // Taken before the read, so the age is measured from when the request started.
      long now = System.currentTimeMillis();

      loader.load(this, filename);
      // Nothing is read once the loader is cancelled or failed; after a cancel the status stays as
      // it was.
      if (!loader.cancelled() && !loader.hasFailed())
      {
        long timeDiff = now - loader.lastModified;
        // A lastModified in the future also counts as stale. Example: max age 86,400,000 and a
        // file modified two days ago gives timeDiff 172,800,000, so the status becomes STALE and
        // null is returned.
        if ((maxAgeMilliseconds > 0L) && ((timeDiff < 0) || (timeDiff > maxAgeMilliseconds)))
        {
          setStatus(PlaylistStatus.STALE);
        }
        else
        {
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
      }
      else if (loader.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING with an
   * error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      // Replaces the loader field with one wrapping this playlist, so a later CANCEL or onDestroy
      // acts on the save.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        // and fall through to the error broadcast
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Always carries EXTRA_STATUS from the status field; filename and playlist id are added only
   * when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as soon as the intent arrives, rather than waiting in the worker
    // queue behind the job it has to stop.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null)
      {
        loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
      }
      if (expander != null)
      {
        expander.cancel();
      }
      // stopSelf leads to onDestroy, which repeats the cancel checks; super still queues this
      // intent, and onHandleIntent ignores it.
      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

}
