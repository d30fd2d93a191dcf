/*
 * Shows one playlist of audio tracks and controls playback through a bound AudioService, while a
 * bound AudioCacheService supplies each track's download state. onStart binds both services and
 * registers four local broadcast receivers, and onStop undoes all of it, so the service references
 * and receivers only serve between those two calls. The playlist is either built straight from
 * resource arrays or, when it is expandable, loaded or expanded by Audio532110_PlaylistManager,
 * whose broadcasts reach PlaylistManagerReceiver. That receiver installs the new list, reconciles
 * it with the service's list and redraws the RecyclerView. Shuffle and repeat modes live in shared
 * preferences and are pushed to both the activity's list and the service's list. Ringtone commands
 * pass through a write-settings check and then a storage-permission check, and the pending command
 * waits in pendingRequestCode and pendingPermissionIndex while a dialog or system screen is open.
 */
package com.mivorio.dev546104.app972790;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click,
 * context-menu and cache-status source for PlaylistAdapter. The adapter therefore calls back into
 * playTrackAt, onCreateItemContextMenu and getCacheItem.
 */
public class Audio532110 extends MivorioActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener,
            PlaylistAdapter.CacheStatusSource
{
    private static boolean enabledFlag = true;
    /**
     * Static and shared by every instance. It is only consulted by isParentReachable with the
     * fixed key "material".
     */
    private static MivorioActivity.ThemeChecker parentResolver = new MivorioActivity.ThemeChecker();

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it while the
     * dialog is showing, and onPrepareDialog posts a scroll back to it once the description is
     * laid out.
     */
    int trackInfoScrollY;
    /**
     * trackTitle through trackDescription are the texts of the track info dialog. showTrackInfo
     * fills them, onPrepareDialog case 2 reads them, and they survive recreation through the saved
     * state bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose track info is being looked up, or null when no lookup is pending. A non-null
     * value restored in onCreate marks the activity as paused, which makes the playlist load there
     * accept no cached age.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * It is restored from the saved state and compared by isNewBadHtml. A live stream whose uri
     * equals this value skips the metadata fetch and gets an empty info dialog.
     */
    volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * A request to start track 0 once both a playlist and the service are present.
	 * refreshPlaylistView and the player connection consume it and set it back to false.
	 */
	private boolean autoPlayPending;
	private boolean wasRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
    /**
     * Set when a refresh animation is requested before the options menu exists.
     * onCreateOptionsMenu replays the animation once refreshItem is found.
     */
    private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists and is kept across recreation.
	 */
	private boolean refreshAvailable;
    /**
     * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog only fills the dialog while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheController cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been looked up yet. onCreate resolves it once per
     * instance.
     */
    int appNameRes = -1;
    /**
     * pendingRequestCode holds ringtone command 1, 2 or 3 while a permission dialog or the
     * settings screen is open, and pendingPermissionIndex holds the playlist position. Both fall
     * back to -1 when the flow ends in any way.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionIndex = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
    /**
     * These defaults apply until applyThemeColor derives the real colors from the toolbar theme at
     * the end of onCreate.
     */
    private int themeColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding covers the gap between
     * bindService and that callback, so onStart never binds twice and onStop unbinds in either
     * state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionShown = true;
    /**
     * Visibility phase of the elapsed-time text. Each blink tick shows the text when the flag is
     * true and hides it when false, then flips the flag.
     */
    private boolean blinkState = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted to it from task callbacks therefore touch views on the main thread.
     */
    private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track position requested through the AutoPlayTrack intent extra, or -1 for none. It is
	 * played once a playlist and the service are both ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new AudioPlayerServiceConnection();
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection();

    /**
     * Each tick alternates the current-time view between visible and invisible so a paused
     * position flashes. stopBlinking stops the timer and forces the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkState)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

    /**
     * Refreshes the seek bar and elapsed time from the service, then schedules itself again 1000
     * ms later while the service is playing. The chain ends on its own once playback stops or the
     * service or seek bar is gone. A position of -1 from the service shows as "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				int pos = audioService.getCurrentPosition();
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
	            }
			}
		}
    };

    /**
     * True only when both the service and a playlist are present and the service's list is the
     * same playlist as this activity's. Most service-facing UI updates are gated on this check.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        if (audioService == null || playlist == null)
        {
            return false;
        }
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The info string is the title followed by whichever of album, artist and year are non-empty,
     * comma-separated in that order and inside parentheses. For example, title "Song" with no
     * album, artist "A" and year "1999" gives "Song (A, 1999)", and with none of the three just
     * "Song". A web link then gets a space and its uri appended. Without a title only the uri is
     * used. A null item formats the listening_to string with an empty argument.
     */
    private String describeItem(AudioItem item)
    {
        boolean hasAlbum = false;
        boolean hasArtist = false;
        boolean hasYear = false;
        String info = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    info += title + " (";
                    if (hasAlbum)
                    {
                        info += album;
                        if (hasArtist)
                        {
                            info += (", " + artist);
                        }
                        if (hasYear)
                        {
                            info += (", " + year);
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            info += artist;
                            if (hasYear)
                            {
                                info += (", " + year);
                            }
                        }
                        else if (hasYear)
                        {
                            info += year;
                        }
                    }
                    info += ")";
                }
                else
                    info += title;
                if (item.isWebLink())
                {
                    if (info.length() > 0)
                    {
                        info += " ";
                    }
                    info += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    info += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as the
     * oldest saved copy the caller accepts. The outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent i = new Intent("com.mivorio.dev546104.app972790.Audio532110.PlaylistManager.action.LOAD",null,this, Audio532110_PlaylistManager.class);
        i.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME","Audio532110_playlist.json");
        i.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
        startService(i);
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three RingtoneManager constants.
     */
    private String getSoundTypeName(int type)
    {
        int nameId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
       			break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * commandId 1, 2 or 3 selects ringtone, notification or alarm, and it also serves as the
     * permission request code that onRequestPermissionsResult switches on. With storage permission
     * already granted the ringtone is set at once and the pending fields are cleared. Otherwise
     * the request is made either directly or after a rationale dialog, whose OK button reuses
     * pendingRequestCode and whose Cancel or dismissal clears the pending state.
     */
    private void requestSavePermission(int commandId,int index)
    {
        pendingRequestCode = commandId;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio532110.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),listener,cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},commandId);
            }
        }
        else
        {
            switch (commandId)
            {
                case 1:
                    setRingtoneFromTrack(index,RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(index,RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(index,RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons, and it tells them apart by the button constant
     * it receives. Dismissing the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message,DialogInterface.OnClickListener clickListener,DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Opens the system write-settings screen for this package with request code 50.
     * onActivityResult picks that code up and resumes with requestSavePermission when the
     * permission was granted. Cancelling at the dialog clears the pending command.
     */
    private void requestWriteSettingsPermission(int commandId,int index)
    {
        pendingRequestCode = commandId;
        pendingPermissionIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app972790"));
                        startActivityForResult(intent,50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingPermissionIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),listener,cancelListener);
    }

	/**
	 * Checks run in a fixed order: external storage is mounted, a playlist exists, the index is
	 * valid, the item is not a live stream, and the device has telephony when the target is the
	 * ringtone. The first failed check shows its toast and stops. When all pass, the item, the
	 * playlist folder and the type go to SetRingtoneService.
	 */
	private void setRingtoneFromTrack(int index,int ringtoneType)
	{
		// First make sure there's an external storage.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// Get the current playlist item
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				if (item != null)
				{
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
					// Set the ringtone in the background.
					Intent i = new Intent(this,SetRingtoneService.class);
					i.putExtra("com.mivorio.dev546104.app972790.SetRingtoneService.AUDIO_ITEM", item);
					i.putExtra("com.mivorio.dev546104.app972790.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					i.putExtra("com.mivorio.dev546104.app972790.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(i);
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
					.show();
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
	 * reports false, which blocks the ringtone option on phone-less devices.
	 */
	private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                return false;
        }
        return true;
    }

	/**
	 * SHUFFLE only retints whatever drawable is already set with the theme color. SEQUENTIAL and
	 * any other mode reset the plain shuffle icon in the dimmer indicator color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor,PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color,PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode is applied to the activity's list and to the service's list, because the two can be
	 * different objects. The mode is then saved under PLAYLIST_MODE, where getShuffleMode reads it
	 * first, so the stored value decides the indicator and menu check state afterwards.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
	{
        if (playlist != null)
        {
    		playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
		Playlist currentPlaylist = null;
		if (audioService != null)
		{
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean reshuffle = true;
                // Only re-shuffle the service's playlist if it differs from this one.
                if (playlist != null)
                {
                    reshuffle = !currentPlaylist.sharesOrderWith(playlist);
                }
                if (reshuffle)
                {
                    currentPlaylist.shuffle();
                }
            }
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE",mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

    /**
     * ONE_TRACK swaps in the repeat-one icon, and ALL_TRACKS keeps the plain icon. Both active
     * modes end with the theme color, while OFF and any unexpected mode use the dimmer indicator
     * color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this,R.attr.colorPrimary));
                    color = themeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor,PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color,PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated as well as the activity's list. The mode is stored under REPEAT_MODE,
     * which getRepeatMode reads before anything else.
     */
    private void setRepeatMode(Playlist.RepeatMode mode,String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE",mode.name());
				editor.commit();
			}
		}
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

	/**
	 * statusText is kept even when the title view is not found yet. updatePlaybackUi and the
	 * receivers compare it with the no_track string to decide whether to overwrite the title.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Builds the lowercase string "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
    protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio532110_activity_title);
	}

	@Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isParentReachable()
	{
		return parentResolver.isParentReachable(this,"material");
	}

	@Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The playlist built here has no tracks yet. It is handed to the manager through a static
	 * setter before the service starts so the manager can fill it from the four resource arrays.
	 * The save flag asks the manager to write the JSON file after expanding. The refresh animation
	 * started here stops when PlaylistManagerReceiver receives EXPANDED or an ERROR_EXPANDING
	 * status.
	 */
	protected void startPlaylistExpand()
	{
		Intent i = new Intent("com.mivorio.dev546104.app972790.Audio532110.PlaylistManager.action.EXPAND",null,getApplicationContext(), Audio532110_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio532110/playlist_972790_546104_532110";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio532110_PlaylistManager.setCurrentPlaylist(builder.build());
		i.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILES_RES_ID", R.array.Audio532110_track_files);
		i.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio532110_track_titles);
		i.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio532110_track_descriptions);
		i.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio532110_track_types);
		i.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", "Audio532110_playlist.json");
		i.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		startRefreshAnimation();
	}

	/**
	 * The adapter is created on the first call and only given the new list afterwards. A cache
	 * sync is started and the list scrolls back to the saved listIndex. An AutoPlayTrack request
	 * plays only when the service is stopped, or paused on a different list, and is cleared either
	 * way. For example, autoPlayTrack 3 with the service paused on this same list leaves playback
	 * alone and resets the request to -1. autoPlayPending works the same way for track 0.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio532110));
			((PlaylistAdapter)recyclerView.getAdapter()).cacheStatusSource = this;
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex",0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList))
				{
					playTrackAt(0);
				}
			}
			else
			{
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Unknown stored names make valueOf throw IllegalArgumentException. The fallback to the
	 * playlist, the service or SEQUENTIAL runs only if getPrefs yields null, because getString
	 * otherwise returns the SEQUENTIAL name as its default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Try to get the setting from the preference
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE",Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null)
		{
			// Next, try to get the setting from the current or loaded playlist.
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				// Without a playlist, fall back to the audio service's mode.
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

    /**
     * This mirrors getShuffleMode. The stored REPEAT_MODE name wins, it defaults to OFF, and the
     * playlist, service and OFF fallbacks apply only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Try to get the setting from the preference
        Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE",Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
        if (mode == null)
        {
            // Next, try to get the setting from the current or loaded playlist.
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                // Without a playlist, fall back to the audio service's mode.
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

	/**
	 * This named preferences file holds only the shuffle and repeat modes. List scroll state goes
	 * to the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev546104.app972790.AudioActivity",MODE_PRIVATE);
	}

	/**
	 * The live playlist object is passed to the manager through its static holder rather than in
	 * the intent, so the manager saves exactly this instance to the JSON file.
	 */
	private void savePlaylist()
	{
		Intent i = new Intent("com.mivorio.dev546104.app972790.Audio532110.PlaylistManager.action.SAVE",null,this, Audio532110_PlaylistManager.class);
		i.putExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.FILENAME", "Audio532110_playlist.json");
		Audio532110_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Records the first fully visible row, using 0 when no row is fully visible, as listIndex,
	 * which refreshPlaylistView scrolls back to. The playback state and current index of the list
	 * are written alongside it. Nothing is saved without a layout manager.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The refresh item's action view is expanded to show progress. When the menu has not been
	 * created yet, progressWhenReady defers the animation until onCreateOptionsMenu runs.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * One Toast instance is reused, so rapid mode toggles replace the visible message instead of
     * queueing new toasts. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose cached path exists on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Installs newList into the service while keeping its place. If the service's list differs
     * from the activity's list, it is replaced only when newList is a refresh of that same
     * playlist. In that case the position is rebuilt: when the service's index no longer points at
     * the playing item, the item is looked up in newList by identity and then by uri. For example,
     * an item playing at index 2 that moved to index 5 makes newList current at 5. The service's
     * playback state is always copied, and the error count resets.
     */
    private void updateServicePlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist service = audioService.getPlaylist();
            if (service != null)
            {
                Playlist.checkState();
                if (!service.matches(playlist))
                {
                    // Only a refresh of the same list is taken over.
                    if (!service.isSamePlaylist(newList))
                    {
                        return;
                    }
                    // Find the current item in the new list, since it may have moved.
                    int pos = service.getCurrentIndex();
                    if (pos == -1 || !AudioItem.isSame(service.getItem(pos),audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            pos = newList.indexOf(current);
                            if (pos == -1)
                            {
                                pos = newList.indexOf(current.uri);
                            }
                        }
                        else
                        {
                            pos = -1;
                        }
                    }
                    if (newList.isValidIndex(pos))
                    {
                        newList.setCurrentIndex(pos);
                    }
                }
                // Keep the actual player state.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.errorCount = 0;
        }
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Continuing may in turn show the storage-permission request. A denied write-settings
	 * permission drops the pending command.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		// Returning from the WRITE_SETTINGS screen: continue the pending ringtone request if allowed.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingPermissionIndex != -1)
				{
					requestSavePermission(pendingRequestCode,pendingPermissionIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode,resultCode,data);
	}

	/**
	 * Play first gives the service this activity's playlist, so pressing it always switches
	 * playback to this list, at its current index or at 0 without a list. Previous and Next go to
	 * the service only while it plays this list. Otherwise they just move this list's cursor and
	 * redraw the rows. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.mivorio.dev546104.app972790.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.mivorio.dev546104.app972790.extra.PLAYER_TYPE", 0);
					startService(i);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingCurrentPlaylist())
				{
					// Let the service handle it
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					// Let the service handle it
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
				}
			}
            else if (id == R.id.indicator_repeat)
            {
				Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
		}
	}

	/**
	 * Wires the controls, restores dialog and title state from the bundle, then obtains the
	 * playlist. That happens by a manager load when the list is expandable, by building it from
	 * resources otherwise, or by waiting when the manager is already busy. Services are bound
	 * later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio532110_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated panel keeps the id its own layout declares instead of taking
			// the stub's id.
			stub.setInflatedId(View.NO_ID);
			View controlPanel = stub.inflate();
			if (controlPanel == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }
		// The layout must contain the recycler view, because the next line dereferences it without
		// a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
        {
            appNameRes = ResourceHelper.getAppNameRes(this);
        }

        // Set when the activity is recreated while track info is shown or being fetched. It makes
        // the playlist load below pass 0 instead of a day as the accepted age.
        boolean paused = false;

        if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            paused = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                paused = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
		}
		autoPlayPending = false;
		// Only one load or expansion runs at a time. When the manager is already busy, the result
		// arrives through the receiver, and only the refresh flags and animation are restored
		// here.
		if (!Audio532110_PlaylistManager.isLoadingOrExpanding(this))
		{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio532110_track_types, R.array.Audio532110_track_files);
				if (playlistExpandable)
				{
					refreshAvailable = true;
					long maxAgeMillis = 0;
					if (!showingTrackInfo && !paused)
					{
						// Accept a cached playlist up to a day old.
						maxAgeMillis = DateUtils.DAY_IN_MILLIS;
					}
					loadPlaylist(maxAgeMillis);
				}
				else
				{
					Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                    builder.path = "Audio532110/playlist_972790_546104_532110";
					Playlist.PlaylistExpander filled = builder.fromResources(this,R.array.Audio532110_track_files,R.array.Audio532110_track_titles,
												R.array.Audio532110_track_descriptions,R.array.Audio532110_track_types);
					filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
					filled.shuffleMode = getShuffleMode();
					filled.repeatMode = getRepeatMode();
					filled.id = getClass().getName();
					playlist = filled.build();
					refreshPlaylistView();
				}
        }
		else
		{
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio532110_track_types, R.array.Audio532110_track_files);
                refreshAvailable = playlistExpandable;
            }
			if (Audio532110_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this,contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

        // -1 makes applyThemeColor derive the colors from the toolbar theme. onToolbarSwatchReady
        // repeats the call later with an explicit text color.
        applyThemeColor(-1);
    }

    /**
     * With color -1, the theme color becomes the contrast color of the toolbar theme's background,
     * and without a toolbar theme the previous themeColor stays. The indicator color is a
     * secondary shade computed from that background and the theme color. The result tints the
     * play, pause, previous and next buttons and the time and title texts with themeColor, and the
     * shuffle and repeat indicators with indicatorColor.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this,R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this,themeId));
                themeColor = color;
            }
        }
        else
        {
            themeColor = color;
        }
        indicatorColor = themeColor;
        int themeId = ThemeUtils.getAttrResourceId(this,R.attr.toolbar_theme);
        if (themeId != 0)
        {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeBackgroundColor(this,themeId),themeColor);
        }
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(themeColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(themeColor,PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(themeColor);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(themeColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(themeColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(themeColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(indicatorColor,PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(indicatorColor,PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(themeColor);
		}
    }

    /**
     * -1 means no tint color is available, so the control panel background is left as it is. The
     * text color is applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int tintColor,int textColor)
    {
        if (tintColor != -1)
        {
            // The control panel follows the toolbar color.
            toolbarColor = tintColor;
            LinearLayout controlPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (controlPanel != null)
            {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the indeterminate progress shown while info
     * is fetched. As managed dialogs they are created once and then refilled by onPrepareDialog on
     * every showDialog call.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            // Removing the dialog, rather than just dismissing it, makes the next
                            // showDialog(3) run onCreateDialog and onPrepareDialog again, which
                            // starts a fresh lookup.
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the action bar when enabled. The refresh item is kept only for
     * expandable playlists and is remembered so startRefreshAnimation can expand it. A deferred
     * animation starts as soon as the item exists.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
		if (refreshAvailable)
		{
			refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater,menu,false);
	}

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes, so the radio
     * state reflects preferences and not the menu's last click.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu m;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            m = item.getSubMenu();
            if (m != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id =  R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    id =  R.id.shuffle_mode_off;
                item = m.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            m = item.getSubMenu();
            if (m != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int id =  R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id =  R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id =  R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = m.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this,contentAdLayout);
	}

	@Override
	protected void onDestroy()
	{
        if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items this method does not mark as handled go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
			{
                savePlaylistState();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
                break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The text is built from the service's now-playing text while a track is loaded, with
            // the uri added for web links. Otherwise it comes from the current playlist item
            // through describeItem. When both are empty it falls back to the app name inside the
            // listening_to string.
            case R.id.share:
            {
                Intent i;
                String text = "";
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isWebLink())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ResourceHelper.getAppName(this,appNameRes));
                }
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                handled = true;
                break;
            }
			case R.id.stop:
                if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				handled = true;
			}
		}
		return handled;
	}

    /**
     * The item id carries the playlist position and the group id selects the command. Groups 1, 2,
     * 3, 4, 6 and 11 to 19 match those added in onCreateItemContextMenu. A position of -1 goes to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
	{
		int pos = item.getItemId();
		if (pos == -1)
		{
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		switch (group)
		{
            // The progress dialog is shown first. onPrepareDialog for id 3 then reads pendingItem
            // and starts the actual metadata lookup.
            case 6:
                // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
			// Cases 1 to 3 first make sure writing system settings is allowed and then go through
			// the storage-permission flow. The command number is reused as the permission request
			// code.
			case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSavePermission(1, pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSavePermission(2,pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2,pos);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSavePermission(3,pos);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3,pos);
                    }
                }
                return true;
            case 4:
                if (shareMenuEnabled)
				{
                    Intent i = null;
	        		if (playlist != null)
	        		{
		        		AudioItem selectedItem = playlist.getItem(pos);
		        		if (selectedItem != null)
		        		{
                            String text = describeItem(selectedItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                        ResourceHelper.getAppName(this,appNameRes));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, text);
		        		}
		        		else
		        		{
		        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
		        				.show();
		        		}
	        		}
	        		else
	        		{
	        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
        					.show();
	        		}
                    if (i != null)
                    {
    					startActivity(i);
                        return true;
                    }
                }
                return true;
            // The autoplay intent carries the track position, the playlist id and a PendingIntent
            // for reloading the playlist file. The cache service can then start this track after
            // the download even if the activity is gone. A bound cache service is called directly;
            // otherwise a DOWNLOAD intent with the autoplay flag is sent.
            case 11:
                // Download, then play
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator.nextId().
                        // The platform matches PendingIntents by request code and intent without
                        // comparing extras, and with flags 0 an existing match comes back with its
                        // old extras. A shared code could therefore start another download's
                        // track.
                        int requestCode = IdGenerator.nextId();
                        Playlist list = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev546104.app972790.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app972790.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYER_TYPE", 0);
                        if (list != null)
                        {
                            playIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio532110_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev546104.app972790.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio532110_PlaylistManager.createLoadIntent(this, "Audio532110_playlist.json");
                        playIntent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (autoplayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null)
                        {
                            cacheService.downloadItem(selectedItem.uri, false, true, autoplayIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev546104.app972790.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev546104.app972790.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev546104.app972790.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev546104.app972790.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                // Download
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(selectedItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev546104.app972790.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev546104.app972790.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev546104.app972790.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null)
                    {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;
            // Both play entries play the row at pos, which also makes this activity's list the
            // service's list. Leaving the switch through break runs the tail after it.
            case 14:
            case 15:
                playTrackAt(pos);
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // When the track is the one currently loaded, the player seeks to 0 and its stored
            // position is cleared. For any other track only the stored position is reset, and only
            // with a bound cache service. The rows are redrawn when something changed.
            case 18:
                // Reset the playback position
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setPlaybackPosition(playlist.getUri(pos), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPlaybackPosition(playlist.getUri(pos), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                // Delete the download
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(selectedItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev546104.app972790.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev546104.app972790.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
			default:
				return super.onContextItemSelected(item);
		}
		getEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * The scroll position is saved on every pause, so a later refreshPlaylistView restores it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		wasRetained = false;
	}

    /**
     * For id 2 the title line is always filled, using track_has_no_title when empty. Each of the
     * artist, album, year, stream-status and description sections is shown only when its text is
     * non-empty and hidden with its heading and divider otherwise. For id 3 the metadata lookup
     * that matches the pending item's kind is started.
     */
    @Override
    protected void onPrepareDialog(int id,Dialog dialog)
    {
        super.onPrepareDialog(id,dialog);
        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv;
                    View vHeading;
                    View vLine;
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        String title;
                        if (trackTitle != null && trackTitle.length() > 0)
                        {
                            title = trackTitle;
                        }
                        else
                        {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }
                    // Artist
                    boolean show = false;
                    vHeading = trackInfoView.findViewById(R.id.artist_heading);
                    vLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0))
                    {
                        show = true;
                    }
                    if (show)
                    {
                        if (vHeading != null)
                        {
                            vHeading.setVisibility(View.VISIBLE);
                        }
                        if (vLine != null)
                        {
                            vLine.setVisibility(View.VISIBLE);
                        }
                         if (tv != null)
                        {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vHeading != null)
                        {
                            vHeading.setVisibility(View.GONE);
                        }
                        if (vLine != null)
                        {
                            vLine.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    show = false;
                    vHeading = trackInfoView.findViewById(R.id.album_heading);
                    vLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0))
                    {
                        show = true;
                    }
                    if (show)
                    {
                        if (vHeading != null)
                        {
                            vHeading.setVisibility(View.VISIBLE);
                        }
                        if (vLine != null)
                        {
                            vLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vHeading != null)
                        {
                            vHeading.setVisibility(View.GONE);
                        }
                        if (vLine != null)
                        {
                            vLine.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    show = false;
                    vHeading = trackInfoView.findViewById(R.id.year_heading);
                    vLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0))
                    {
                        show = true;
                    }
                    if (show)
                    {
                        if (vHeading != null)
                        {
                            vHeading.setVisibility(View.VISIBLE);
                        }
                        if (vLine != null)
                        {
                            vLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vHeading != null)
                        {
                            vHeading.setVisibility(View.GONE);
                        }
                        if (vLine != null)
                        {
                            vLine.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    show = false;
                    vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    vLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                    {
                        show = true;
                    }
                    if (show)
                    {
                        if (vHeading != null)
                        {
                            vHeading.setVisibility(View.VISIBLE);
                        }
                        if (vLine != null)
                        {
                            vLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (vHeading != null)
                        {
                            vHeading.setVisibility(View.GONE);
                        }
                        if (vLine != null)
                        {
                            vLine.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    show = true;
                    vHeading = trackInfoView.findViewById(R.id.description_heading);
                    vLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription == null) || (trackDescription.length() == 0))
                    {
                        show = false;
                    }
                    if (show)
                    {
                        if (vHeading != null)
                        {
                            vHeading.setVisibility(View.VISIBLE);
                        }
                        if (vLine != null)
                        {
                            vLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // The scroll is posted so it runs after the new description text
                                // is laid out. Scrolling right away could clamp against the old
                                // content height.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0,trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (vHeading != null)
                        {
                            vHeading.setVisibility(View.GONE);
                        }
                        if (vLine != null)
                        {
                            vLine.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // A live stream is fetched with StreamMetadataTask unless its uri matches lastBadHtml.
            // A bundled asset is read through an asset file descriptor under the playlist folder,
            // for example folder "a" and uri "b.mp3" open "a/b.mp3". Anything else is fetched
            // remotely. Each task reports back through a callback bound to this activity and the
            // item.
            case 3:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            pendingItem = item;
                            StreamMetadataTask streamTask = new StreamMetadataTask(new Audio532110TrackInfoActionListener(this, item));
                            pendingTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item,TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoCallback infoCallback = new Audio532110TrackInfoLoadedCallback(this, item);
                        if (item.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(infoCallback);
                            pendingTask = assetTask;
                            try
                            {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(getAssets().openFd(path));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio532110ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(infoCallback);
                            pendingTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Without an item there is nothing to look up. The dialog removal and the
                    // failure toast are posted so they run after preparation finishes.
                    if (handler != null)
                    {
                        handler.post(new Audio532110UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
            }
        }
    }

	/**
	 * Codes 1 to 3 come from requestSavePermission, and a grant sets the matching sound type for
	 * the pending position. The pending state is cleared after every result, so a denial needs the
	 * user to choose the command again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// If request is cancelled, the result arrays are empty.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
			    super.onRequestPermissionsResult(requestCode,permissions,grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * After an expansion the list is expanded again. A saved list is reloaded if it is up to a day
	 * old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.resetAdState();
			PlaylistStatus status = Audio532110_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
				return;
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
    {
		super.onResume();
	}

	/**
	 * The flag records that a configuration change is retaining state. onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		wasRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match the ones onCreate reads, "LastBad7Html" included. The dialog's scroll
	 * offset is read from the view only while track info is showing. Otherwise the last known
	 * offset field is kept, but it is not stored in the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo",pendingItem);
        }
        outState.putString("LastBad7Html",lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",trackTitle);
        outState.putString("TrackInfoAlbum",trackAlbum);
        outState.putString("TrackInfoArtist",trackArtist);
        outState.putString("TrackInfoYear",trackYear);
        outState.putString("TrackInfoShoutcast",trackShoutcast);
        outState.putString("TrackInfoDescription",trackDescription);
        outState.putBoolean("StartProgressWhenActionReady",progressWhenReady);
        outState.putBoolean("NeedRefreshAction",refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outState.putString("StatusText",statusText);
    }

	/**
	 * The player service is bound only when neither bound nor binding, with a START action intent.
	 * The cache service is bound on every start. Each receiver is created and registered only when
	 * its field is null, and onStop nulls the fields so the next start registers fresh ones.
	 */
	@Override
    protected void onStart()
    {
    	super.onStart();
    	// Get the audio output mode from the preferences
        playbackMode = PodcastPreferences.getPlayerType(this);

		// Start/bind to the service
		if (!serviceBound && !serviceBinding)
		{
	        serviceBinding = true;
	        Intent intent = new Intent("com.mivorio.dev546104.app972790.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.mivorio.dev546104.app972790.extra.PLAYER_TYPE", 0);
			bindService(intent,playerConnection,Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioReceiver == null)
		{
			// set up filter
	        IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app972790.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev546104.app972790.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev546104.app972790.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev546104.app972790.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev546104.app972790.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        // Create & register the receiver
	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null)
		        broadcastManager.registerReceiver(audioReceiver,filter);
		}
		if (cacheReceiver == null)
		{
	        IntentFilter filter = new IntentFilter(AudioCacheService.ACTION_STATUS_CHANGE);
	        filter.addAction(AudioCacheService.ACTION_DELETED);
	        filter.addAction(AudioCacheService.ACTION_LOADED);
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new AudioCacheServiceReceiver();
	        broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			// set up filter
	        IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app972790.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev546104.app972790.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        // Create & register the receiver
			ringtoneReceiver = new SetRingtoneReceiver();
	        if (ringtoneReceiver != null)
	        	broadcastManager.registerReceiver(ringtoneReceiver,filter);
		}
		if (playlistReceiver == null)
		{
			// set up filter
	        IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app972790.Audio532110.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev546104.app972790.Audio532110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev546104.app972790.Audio532110.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev546104.app972790.Audio532110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivorio.dev546104.app972790.Audio532110.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        // Create & register the receiver
			playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null)
	        	broadcastManager.registerReceiver(playlistReceiver,filter);
		}
		updatePlaybackUi();
    }

	/**
	 * The playlist is saved only when expandable and no save or expansion is running, because
	 * resource-built lists are rebuilt on each creation. Views cached in titleView and seekBar are
	 * dropped so the next update looks them up again.
	 */
	@Override
    protected void onStop()
    {
		super.onStop();

		if (playlistExpandable && !Audio532110_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind still waiting for its connection is undone too. The next connection restarts the
		// blink of a paused track.
		stopBlinking();
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;
        if (cacheReceiver != null)
        {
	        broadcastManager.unregisterReceiver(cacheReceiver);
	        cacheReceiver = null;
		}
        if (audioReceiver != null)
        {
	        broadcastManager.unregisterReceiver(audioReceiver);
	        audioReceiver = null;
		}
        if (ringtoneReceiver != null)
        {
	        broadcastManager.unregisterReceiver(ringtoneReceiver);
	        ringtoneReceiver = null;
		}
        if (playlistReceiver != null)
        {
	        broadcastManager.unregisterReceiver(playlistReceiver);
	        playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * When the service is missing or plays another list, the controls are reset to an idle "no
	 * track" state. Otherwise the seek bar range is set from the track duration, the title is
	 * filled only if none is shown yet, and the one-second progressUpdater chain starts while
	 * playing. The listener seeks only when the user drags and this list is playing, but the time
	 * text follows the thumb in both cases.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				boolean prepared = audioService.isTrackLoaded();
				if (prepared)
				{
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int currentTime = audioService.getCurrentPosition();
					String currentDisplay;
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						currentDisplay = TimeFormatter.format(currentTime);
					}
					else
					{
						seekBar.setProgress(0);
						currentDisplay = "0:00";
					}
					setCurrentTimeText(currentDisplay);
					int duration = audioService.getDuration();
					String totalDisplay;
					if (duration != -1)
					{
						totalDisplay = TimeFormatter.format(duration);
					}
					else
					{
						totalDisplay = "0:00";
					}
					setTotalTimeText(totalDisplay);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
        				}
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
				updatePlayButtons(audioService.isPlaying());
            }
		}
	}

	/**
	 * Resets the bar and elapsed time without touching the total time, which the Stopped state
	 * keeps.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String currentDisplay)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentDisplay);
		}
	}

	private void setTotalTimeText(String totalDisplay)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalDisplay);
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible. Playing on another activity's list
	 * still shows the play button here.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		/* ignore the playing flag unless this activity's playlist is the one playing */
		if (isPlaying && !isPlayingCurrentPlaylist())
		{
			isPlaying = false;
		}
	    if (playButton == null)
	    {
	        playButton = (ImageButton)findViewById(R.id.play);
	    }
	    if (playButton != null)
	    {
		    if (isPlaying)
		        playButton.setVisibility(View.GONE);
		    else
		        playButton.setVisibility(View.VISIBLE);
	    }
	    if (pauseButton == null)
	    {
	        pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    if (pauseButton != null)
	    {
		    if (isPlaying)
		        pauseButton.setVisibility(View.VISIBLE);
		    else
		        pauseButton.setVisibility(View.GONE);
	    }
	}

	/**
	 * The adapter's item at pos serves as a validity check, and nothing plays when it is null. The
	 * service receives this activity's list, has its error count and auto-resume reset, and is
	 * started with the track index. Without a bound service the same play intent is used to bind,
	 * and onServiceConnected refreshes the UI. Otherwise the UI refreshes at once.
	 */
	private void playTrackAt(int pos)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(pos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (adapter != null)
		{
			selectedItem = adapter.getItem(pos);
		}
		if ((selectedItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev546104.app972790.extra.TRACK_INDEX", pos);
			startService(i);
			// Dropping the cached title view makes the next setTrackTitle look the view up again.
			titleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
		        bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
		        updatePlaybackUi();
			}
		}
	}

    /**
     * Before Android M, writing system settings needs no runtime grant, so this always reports
     * true there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

	/**
	 * Negative positions, which RecyclerView uses for rows without a position, are ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the command and the item id the position, as decoded by
	 * onContextItemSelected. Download entries depend on the cache record: 11 and 12 for
	 * downloadable non-stream tracks not yet downloaded or queued, 13 while queued or downloading,
	 * and 19 once downloaded. Player entries depend on whether this row is the loaded, non-stopped
	 * track. For example, a playing downloaded file gets 16, 17, 18 and 19.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu,int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
		    AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony())
		    {
    			contextMenu.add(1,position,0,R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
    			contextMenu.add(2,position,0,R.string.audio_context_menu_notification_sound);
    		}
            if (alarmMenuEnabled)
    		{
                contextMenu.add(3,position,0,R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
                contextMenu.add(4,position,0,R.string.audio_context_menu_share);
            if (audioItem != null)
            {
                // The download entries follow the track's cache record, the player entries the
                // player.
                CacheItem cacheItem = cacheService != null ? cacheService.getItem(audioItem.uri) : CacheItem.empty();
                boolean downloading = cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING;
                boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped();
                if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream() && !cacheItem.downloaded && !downloading)
                {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading)
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                if (current && audioService.isPlaying())
                    contextMenu.add(16, position, 0, R.string.pause);
                else
                    contextMenu.add(14, position, 0, R.string.play);
                if (current)
                    contextMenu.add(17, position, 0, R.string.stop);
                if (current && !audioItem.trackType.isLiveStream())
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
                if (cacheItem.downloaded)
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
	}

    /**
     * A null uri counts as not new, so the caller shows empty info without fetching.
     */
    private boolean isNewBadHtml(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Called when a metadata lookup ends. The dialog work is posted to the handler so it runs on
     * the main thread whatever thread calls this. Only a real TrackInfo2, checked by identity
     * against empty(), adds a song title and stream statistics. For example, item title "Radio"
     * and song "X" give "Radio", a blank line, then "X". Artist, album and year are always cleared
     * for this dialog.
     */
    void showTrackInfo(final AudioItem item,final TrackInfo2 trackInfo)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcast = "";
                    if (trackInfo != null && trackInfo != TrackInfo2.empty())
                    {
                        String lineEnd = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            trackTitle = item.title + lineEnd + lineEnd + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackTitle = item.title;
                        }
                        // A non-zero status is reported as online. The listener, peak, maximum and
                        // bitrate lines follow, one per line, using the platform line separator.
                        shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.reportedListeners) + lineEnd +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineEnd +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineEnd +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

	/**
	 * Returns null while the cache service is not bound. Callers in the adapter must handle that.
	 */
	@Override
	public CacheItem getCacheItem(String uri)
	{
		return cacheService != null ? cacheService.getItem(uri) : null;
	}

	/**
	 * Reconciles the cache records with the files and the player once the cache service and a
	 * playlist are both there; a sync still running is cancelled first.
	 */
	private void startCacheSync()
	{
		if (cacheService != null && playlist != null)
		{
			// Only the most recent sync is kept. The earlier task stops at its next isCancelled
			// check.
			if (cacheTask != null)
			{
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Called when this activity's track is paused, from the connection and the receivers.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * The timer is stopped only once the current-time view has been found, because the view is
	 * also reset to visible here.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null)
		{
			if (currentTimeView != null)
			{
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The background pass over the playlist returns Boolean true when any cache record changed,
	 * and only then does onPostExecute redraw the rows. The owning activity is set through the
	 * field before execute is called.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio532110 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean result = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Turning caching off makes every downloaded flag fail verification, so a sync
				// then clears all of them.
				boolean cachingEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// Clean up the playlist:
					// - flip downloaded flags for any missing files
					// - reset playing/streaming states of tracks that aren't the current one
					boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isPlayingCurrentPlaylist)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
                        // An empty item stands for no current track when the service plays another
                        // list, so no row matches it.
                        currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i=0; i<count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									boolean verifiedStatus = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (!verifiedStatus)
									{
										activity.cacheService.setDownloaded(uri, false);
										result = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									boolean verifiedStatus = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (verifiedStatus)
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									result = true;
								}
								CacheItem.Status cacheState = cacheItem.status;
								if (autoDownload && cacheState == CacheItem.Status.QUEUED)
								{
                                    if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    {
										activity.cacheService.queueDownload(item.uri);
									}
								}
								else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING)
								{
									if (!isPlayingCurrentPlaylist || !isCurrentItem)
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
										result = true;
									}
								}
							}
							// The loaded track's record is forced to match the player: STREAMING
							// or PLAYING while playing, PAUSED while paused. A stopped player
							// leaves it alone.
							if (isPlayingCurrentPlaylist && isCurrentItem)
							{
								// fix up current track status
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}
									result = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Clean up the playlist:
					// - flip downloaded flags for any missing files
					int count = activity.playlist.size();
					for (int i=0; i<count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									boolean verifiedStatus = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (!verifiedStatus)
									{
										activity.cacheService.setDownloaded(uri, false);
										result = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									boolean verifiedStatus = cachingEnabled && activity.cachedFileExists(cacheItem.fileName);
									if (verifiedStatus)
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			return result;
		}

        @Override
		protected void onPostExecute(Object result)
		{
			// A cancelled task skips the redraw even if records changed, because a newer sync will
			// report them.
			boolean ok = (Boolean) result;
			if (!isCancelled() && ok && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
	 * playlist while keeping the stored shuffle and repeat modes. They reconcile the service's
	 * list, redraw, and hand the new list to the service when the service was on this activity's
	 * old list. NOT_LOADED falls back to expansion, and an expansion error only stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action = intent.getAction();
			if ("com.mivorio.dev546104.app972790.Audio532110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The playlist was loaded
				boolean sameList = true;
	    		if (audioService == null)
	    		{
	    			sameList = false;
	    		}
	    		else
	    		{
	    			Playlist oldList = audioService.getPlaylist();
	    			if (oldList != null && !oldList.isSamePlaylist(playlist))
	    				sameList = false;
	    		}
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		Playlist newList = Audio532110_PlaylistManager.getCurrentPlaylist();
	    		if (newList != null)
	    		{
                    playlist = newList;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
		    		// Try to update the service's playlist in-place.
		    		updateServicePlaylist(playlist);
		    		refreshPlaylistView();
                    updateModeIndicators();
		    		// A freshly loaded list is saved again right away, while an expanded one is
		    		// not, since the expansion request already asked the manager to save.
		    		savePlaylist();
		    		if (sameList)
		    		{
		    			// Move the playlist to the service.
		    			audioService.setPlaylist(playlist);
		    			audioService.errorCount = 0;
		    		}
		    		updatePlaybackUi();
					// The blink restarts here because updatePlaybackUi does not start it for a
					// paused track.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
	    		}
			}
			else if ("com.mivorio.dev546104.app972790.Audio532110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// The playlist couldn't be loaded, so expand it
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev546104.app972790.Audio532110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
	    		boolean sameList = true;
	    		if (audioService == null)
	    		{
	    			sameList = false;
	    		}
	    		else
	    		{
	    			Playlist oldList = audioService.getPlaylist();
	    			if (oldList != null && !oldList.isSamePlaylist(playlist))
	    				sameList = false;
	    		}
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		Playlist newList = Audio532110_PlaylistManager.getCurrentPlaylist();
	    		if (newList != null)
	    		{
	    			playlist = newList;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
		    		// Try to update the service's playlist in-place.
		    		updateServicePlaylist(playlist);
		    		refreshPlaylistView();
                    updateModeIndicators();
		    		if (sameList)
		    		{
		    			// Move the playlist to the service.
		    			audioService.setPlaylist(playlist);
		    			audioService.errorCount = 0;
		    		}
	    		}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev546104.app972790.Audio532110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// NO-OP
			}
			else if ("com.mivorio.dev546104.app972790.Audio532110.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev546104.app972790.PlaylistManager.extra.STATUS");
				if (error != null)
				{
					// The status extra must name a PlaylistStatus constant, otherwise valueOf
					// throws.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app972790.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev546104.app972790.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
	}

	/**
	 * Broadcasts are ignored unless the service is playing this activity's list. STATE_CHANGED
	 * moves the buttons, blink and title through Preparing, Stopped, Playing and Paused and then
	 * redraws the rows. POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED updates the
	 * title, and ERROR shows the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.mivorio.dev546104.app972790.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev546104.app972790.extra.STATE");
				// The state extra must be a PlaybackState name. A missing or unknown value makes
				// valueOf throw.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
				        updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						// The title is cleared on stop unless it already reads no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev546104.app972790.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.mivorio.dev546104.app972790.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev546104.app972790.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev546104.app972790.extra.NOW_PLAYING_TEXT");
				// A blank now-playing text shows no_track. A non-blank text arriving while stopped
				// is replaced by an empty title unless no_track is already shown.
				if (nowPlaying == null || nowPlaying.length() == 0){
					nowPlaying = getString(R.string.no_track);
				}
				else{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying="";
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev546104.app972790.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev546104.app972790.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev546104.app972790.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
			// A cache record changed, so the rows showing it are redrawn.
			if (recyclerView.getAdapter() != null)
			{
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
    }

    /**
     * Takes the service from the binder's reference and refreshes the UI. A same playlist already
     * in the service replaces the activity's copy, so both share one object. A service with no
     * tracks receives the activity's list instead. A pending autoplay request is honored here for
     * the case where the playlist was ready before the service.
     */
    private class AudioPlayerServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName componentName,IBinder iBinder)
        {
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
        	serviceBound = true;
    		updatePlaybackUi();
        	if (audioService != null && isPlayingCurrentPlaylist()
        			&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        	{
    			startBlinking();
        	}
    		if (playlist != null && audioService != null)
    		{
	    		Playlist serviceList = audioService.getPlaylist();
	    		// A service list that is non-empty but is a different playlist is left alone, so
	    		// another activity's playback continues.
	    		if (serviceList != null && serviceList.size() != 0)
	    		{
	    			if (playlist.isSamePlaylist(serviceList))
	    			{
    					playlist = serviceList;
    					audioService.errorCount = 0;
    	    			audioService.setAutoResume(false);
	    				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    				if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
	    			}
	    		}
	    		else
	    		{
	    			audioService.setPlaylist(playlist);
    				audioService.errorCount = 0;
	    			audioService.setAutoResume(false);
	    		}
	    		if (autoPlayTrack >= 0)
	    		{
	    			playTrackAt(autoPlayTrack);
	    			autoPlayTrack = -1;
	    			autoPlayPending = false;
	    		}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
    		}
    		updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
	        // Only the bound flag changes here. audioService keeps its last reference.
	        serviceBound = false;
        }
    }

    /**
     * The cache file is set, the activity's own cache file is merged in, and the sync then runs so
     * it sees the merged records.
     */
    private class AudioCacheServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName componentName,IBinder iBinder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
        	cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio532110_cache.dat");
			startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
	        cacheBound = false;
	        // The cache service reference itself is not cleared here.
	        cacheHelper = null;
        }
    }
}
