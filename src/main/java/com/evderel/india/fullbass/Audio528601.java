/*
 * Plays one audio playlist through a bound playback service and shows its transport controls, seek
 * bar, track list, context actions and a track-info dialog. onStart binds the playback and cache
 * services and registers local broadcast receivers, and onStop undoes each of these, so the
 * service fields are meant to be used only between those two callbacks. The playlist is either
 * built from resource arrays or loaded and expanded by a separate playlist manager service. That
 * service answers through broadcasts that replace the playlist field, push it into the playback
 * service and rebind the list adapter. Shuffle and repeat modes are stored in named shared
 * preferences and copied into both the local and the service playlist whenever they change. A
 * background task compares cache entries with files on storage and with the player's state, and
 * redraws the list if anything changed.
 */
package com.evderel.india.fullbass;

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
import android.content.res.Resources;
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
import android.support.v7.app.ActionBar;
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
import java.util.ArrayList;

/**
 * Acts as click listener for the transport buttons and mode indicators, and as track-click and
 * track-menu listener for PlaylistAdapter rows, so every user action on the list ends in one of
 * this class's methods.
 */
public class Audio528601 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

	private static boolean firstLaunch = true;

	/**
	 * Static so the ad decision is made once per process and reused by every later instance;
	 * shouldShowAds fills it on its first call.
	 */
	private static AndromoActivity.CachedFlag adState = new AndromoActivity.CachedFlag();

	private int backgroundColor;
	/**
	 * Starting value that applyThemeColors replaces; used for the play, pause, prev and next
	 * icons, the time and title texts, and for a mode indicator whose mode is switched on.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * The accent blended with the toolbar theme colour by applyThemeColors; mode indicators use it
	 * while their mode is off, so on and off states differ in colour.
	 */
	private int indicatorColor = 0xDFFFFFFF;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * in the instance state and compared with the no_track string to decide whether a new title
	 * may overwrite it.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	private AudioService audioService;
	/**
	 * True once onServiceConnected has run, false after onServiceDisconnected or onStop.
	 */
	private boolean audioServiceBound = false;
	/**
	 * Set as soon as bindService is called and cleared only in onStop, so onStart does not bind
	 * twice while a connection is pending and onStop still unbinds when the callback never
	 * arrived.
	 */
	private boolean audioServiceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Taken from bindService's return value, so it is true as soon as the bind request is
	 * accepted, before audioCacheService is assigned in the connection callback.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioCacheApi pendingLoader;
	private CacheSyncTask cacheSyncTask;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private Toast toast = null;

	private boolean retainingInstance;
	/**
	 * Request code of a ringtone, notification or alarm action that is waiting for a permission;
	 * 1, 2 and 3 select the sound type and -1 means nothing is waiting.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the track that the waiting sound action applies to, or -1; it survives the
	 * round trip to the system settings screen and the permission dialog.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * When set, the next service connection or adapter binding starts track 0 and then clears it.
	 */
	private boolean playlistRefreshPending;

	/**
	 * True when a saved playlist exists. The activity then relies on the playlist manager to load
	 * or expand the list, saves it in onStop and reloads or re-expands it in onRestart.
	 */
	private boolean playlistExpandable;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These flags gate both the context menu entries that populateContextMenu adds and the
	 * handling of those entries in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInActionBar = true;

	/**
	 * The visibility the next blink tick applies to the elapsed time text; each tick flips it.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();

	private LocalBroadcastManager broadcastManager;
	/**
	 * Position of this class in R.array.activity_000_classes, found in onCreate, and used to look
	 * up the activity title for share text; -1 when not listed.
	 */
	int activityIndex = -1;

	private View trackInfoView;
	/**
	 * True while the track-info dialog is meant to be visible; saved with the instance state and
	 * cleared by the dialog's OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * A live item whose URL equals this value skips the metadata fetch. Declared volatile so a
	 * write from another thread is seen by the UI thread; saved and restored with the instance
	 * state.
	 */
	volatile String lastBad7HtmlUrl;

	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being looked up; non-null means a lookup is in progress. onCreate
	 * treats a restored value as a pending lookup.
	 */
	AudioItem pendingInfoItem;

	/**
	 * Vertical scroll offset of the info dialog's scroll view, read in onSaveInstanceState and
	 * reapplied after the description text is set.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when a saved, expandable
	 * playlist exists.
	 */
	private boolean needRefreshAction;

	private int displayRotation = -1;

	/**
	 * Index taken from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once,
	 * either by the service connection or by bindPlaylistAdapter, whichever reaches it first with
	 * a service present.
	 */
	private int autoPlayTrack = -1;

	// --------------------------------------------------------------------------------------------
	// region Service Connections

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs when the playback service is bound: stores the service, refreshes the controls,
		// then reconciles this activity's playlist with the one the service holds before starting
		// any requested playback.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService)((AudioBinder)service).serviceRef.get();
			audioServiceBound = true;

			refreshPlaybackUi();

			// A pause that began before this activity bound produces no state broadcast here, so
			// the blinking for the paused state is started directly.
			if (audioService != null && isCurrentPlaylistActive()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// Reconciling needs both sides. If the service already holds a non-empty playlist that
			// matches ours, the service's instance is adopted so both share one object. A
			// non-matching one is left alone. An empty or missing one is replaced by ours.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.currentIndex = 0;
						audioService.setReloadRequired(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.currentIndex = 0;
					audioService.setReloadRequired(false);
				}

				// An auto-play request wins over a pending refresh; clearing
				// playlistRefreshPending here stops track 0 from also being started.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playlistRefreshPending = false;
				}
				else if (playlistRefreshPending) {
					playTrack(0);
					playlistRefreshPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioServiceBound = false;
		}
	};

	/**
	 * Runs when the cache service is bound: points it at the shared cache file, asks for this
	 * activity's own cache file to be merged in, and starts a CacheSyncTask.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService)((AudioBinder)service).serviceRef.get();
			cacheServiceBound = true;

			// Switch the cache service over to the shared cache file.
			// When the service holds a cache under another name, that cache is saved and unloaded
			// before switching. Entries written under the old name are therefore kept. If no cache
			// is loaded at all, the service simply switches.
			String cacheFileName = "audio_cache.dat";
			if (cacheFileName.length() > 0) {
				if (audioCacheService.cache != null) {
					if (!cacheFileName.equals(audioCacheService.currentFile)) {
						if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
							audioCacheService.setCurrentFile(cacheFileName, true);
						} else {
							audioCacheService.saveCache(audioCacheService.currentFile);
							audioCacheService.unloadFile(audioCacheService.currentFile);
							audioCacheService.setCurrentFile(cacheFileName, false);
						}
					}
				} else {
					audioCacheService.setCurrentFile(cacheFileName, false);
				}
			}

			// Merge this activity's own cache file into the shared one and delete it.
			String activityCacheFileName = "Audio528601_cache.dat";
			// The merge is not requested again while a loader for the same file is queued or when
			// that file is already the current one, so repeated connections do not queue duplicate
			// merges.
			if (activityCacheFileName.length() > 0 && !AudioCacheService.isLoaderQueued(audioCacheService, activityCacheFileName)
					&& !activityCacheFileName.equals(audioCacheService.currentFile)) {
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.evderel.india.fullbass.extra.FILENAME", activityCacheFileName);
				intent.putExtra("com.evderel.india.fullbass.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}

			// A fresh sync task starts on each connection; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};

	// endregion
	// --------------------------------------------------------------------------------------------
	// region Blinking / Progress

	private BlinkController blinker = new BlinkController(new Runnable() {
		// Blink tick. It does nothing until currentTimeView has been found, so blinking that
		// starts before the view exists has no visible effect.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and elapsed time once per second. It posts itself again only while the
	 * service reports playing, so the loop ends by itself after a pause or stop. refreshPlaybackUi
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position, and the time text then
					// falls back to "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio528601.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// endregion
	// --------------------------------------------------------------------------------------------
	// region Service Receivers

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Handles playback broadcasts. Each branch updates only the controls its event affects,
		 * and a state change also redraws the list so the rows can show the new state.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore service events we got for a different playlist.
			if (!isCurrentPlaylistActive()) return;

			if ("com.evderel.india.fullbass.broadcast.STATE_CHANGED".equals(action)) {
				String sPlayerState = intent.getStringExtra("com.evderel.india.fullbass.extra.STATE");

				// The STATE extra must hold the name of an AudioService.PlayerState constant;
				// valueOf throws for any other string and for a missing extra.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(sPlayerState);
				switch (playerState) {

					// A new track is being prepared: take the title from the service, show the
					// pause button, stop blinking and reset the seek bar and the time to zero.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;

					// Paused keeps the position but swaps to the play button and starts blinking
					// the elapsed time.
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;

					// onStop clears seekBar, so it is looked up again here. The title is blanked
					// unless it already shows the no_track text, which is left in place.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;

				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.evderel.india.fullbass.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek notifications move the bar and the elapsed time together; they are ignored
				// while no seek bar is known.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.evderel.india.fullbass.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.formatTime(seekPosition));
				}
			}
			else if ("com.evderel.india.fullbass.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. While the player is stopped, any other text is
				// replaced by an empty title unless the title currently shows no_track. For
				// example, when stopped with the title "Song A", a new text "Song B" shows as
				// empty.
				String nowPlayingText = intent.getStringExtra("com.evderel.india.fullbass.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);

			}
			else if ("com.evderel.india.fullbass.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.evderel.india.fullbass.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; an error broadcast without a message
				// changes nothing.
				String error = intent.getStringExtra("com.evderel.india.fullbass.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles replies from the playlist manager service. Load and expand results replace the
	 * playlist and are pushed to the playback service, a failed load triggers an expansion, and an
	 * expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evderel.india.fullbass.Audio528601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced. It is false when no service is
				// bound or when the service holds a different playlist. It stays true when the
				// service holds none, because a missing service playlist short-circuits the check.
				boolean matchesCurrent = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					matchesCurrent = false;
				}

				// The stored shuffle and repeat modes override whatever the loaded playlist
				// carried, so the user's current choice survives a reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist payload = Audio528601_PlaylistManager.getCurrentPlaylist();
				if (payload != null) {
					playlist = payload;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: the service is reconciled first, then the adapter is rebound,
					// which may consume autoPlayTrack, and then the loaded list is written back
					// through savePlaylist.
					syncServicePlaylist(playlist);
					bindPlaylistAdapter();
					updateModeIndicators();
					savePlaylist();
					if (matchesCurrent) {
						audioService.setPlaylist(playlist);
						audioService.currentIndex = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistActive()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// No saved list could be loaded, so the list is rebuilt through expansion; its reply
			// arrives as PLAYLIST_EXPANDED or ERROR.
			if ("com.evderel.india.fullbass.Audio528601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same handling as a load, except that nothing is saved here, because expandPlaylist
			// already asks the manager to save after expanding, and the refresh spinner is stopped
			// whether or not a playlist came back.
			if ("com.evderel.india.fullbass.Audio528601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matchesCurrent = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
					matchesCurrent = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist payload = Audio528601_PlaylistManager.getCurrentPlaylist();
				if (payload != null) {
					playlist = payload;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					bindPlaylistAdapter();
					updateModeIndicators();
					if (matchesCurrent) {
						audioService.setPlaylist(playlist);
						audioService.currentIndex = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			// Only the ERROR action gets past this test. Its STATUS extra must name a
			// PlaylistStatus constant, since valueOf throws otherwise, and only ERROR_EXPANDING
			// has an effect.
			if (!"com.evderel.india.fullbass.Audio528601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.evderel.india.fullbass.Audio528601.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.evderel.india.fullbass.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// endregion
	// --------------------------------------------------------------------------------------------
	// region Activity Callbacks

	@Override
	public final String[] getActivityClasses() {
		// Class names relative to the package; onCreate uses the same array to find activityIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getSectionName() {
		return "Audio";
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio528601_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// The check runs once per process because adState is static; ads are shown when AdHelper
		// returns a non-null ad unit.
		if (!adState.evaluated) {
			// Show ads if the ad unit isn't null.
			adState.value = AdHelper.getAdUnit(this) != null;
			adState.evaluated = true;
		}
		return adState.value;
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();

		// Load the ad into the top level layout
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadInto(this, adLayout);
	}

	@Override
	protected final void applyColorScheme(int backgroundColor, int foregroundColor) {
		// -1 keeps the current background. The foreground value goes on to applyThemeColors, where
		// -1 means "derive from the theme".
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.backgroundColor);
			}
		}

		applyThemeColors(foregroundColor);
	}

	/** Activity lifecycle. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Receivers are registered and unregistered through this manager in onStart and onStop, so
		// they only see broadcasts sent through the local broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setTitle(R.string.Audio528601_activity_title);
		}

		// The stub and the inflated controls share the id music_controls, so later lookups by that
		// id find the inflated LinearLayout, as applyColorScheme expects.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps the id its own root already has.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// ---------------------
		// Set up the player button handlers

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleMode = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleMode != null) {
			shuffleMode.setOnClickListener(this);
		}

		ImageButton repeatMode = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatMode != null) {
			repeatMode.setOnClickListener(this);
		}

		// The recycler view must exist: playTrack, refreshPlaybackUi and the receivers call
		// getAdapter on it without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Finds this class in R.array.activity_000_classes, whose entries are relative to the
		// package. For example, "com.evderel.india.fullbass" + "." + "Audio528601" equals
		// getClass().getName(). Stays -1 if the class is not listed.
		if (activityIndex == -1) {
			// Get the list of activity class names.
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String current = getClass().getName();
			String prefix = getPackageName() + ".";
			int idx = -1;
			for (int i = 0, count = classNames.length; i < count; i++) {
				String className = prefix + classNames[i];
				if (current.equals(className)) {
					idx = i;
					break;
				}
			}
			activityIndex = idx;
		}

		// True when a restored state shows the info dialog was open or a lookup was running; it
		// forces a max age of 0 for the playlist load below.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBad7HtmlUrl = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text at once instead of waiting for the service to send one.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// The spinner and refresh flags are restored so onCreateOptionsMenu rebuilds the same
			// menu state.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// A recreated screen keeps its launch intent, whose auto-play track has already been played.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		playlistRefreshPending = false;
		// While the manager is loading or expanding, its broadcast will deliver the playlist, so
		// nothing is started here.
		if (!Audio528601_PlaylistManager.isLoadingOrExpanding(this)) {
			// With a saved playlist present, the file is loaded; without one, the playlist is
			// built at once from the four resource arrays.
			playlistExpandable = Playlist.hasSavedPlaylist(this);
			if (playlistExpandable) {
				needRefreshAction = true;

				// The playlist may be a day old. 0 is passed instead while track info is showing or
				// pending.
				long maxAge = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAge);
			}
			else {
				Playlist.Builder builder = new Playlist.Builder(this);
				// The same name expandPlaylist gives its builder, so both routes produce playlists
				// with one name.
				builder.name = "Audio528601/playlist_969083_779295_528601";
				builder.expanderState = Playlist.Builder.ExpanderState.NONE;

				Resources resources = getResources();
				builder.addTracks(
						resources.getStringArray(R.array.Audio528601_track_files),
						resources.getStringArray(R.array.Audio528601_track_titles),
						resources.getStringArray(R.array.Audio528601_track_descriptions),
						resources.getStringArray(R.array.Audio528601_track_types));

				// Modes come from the stored preferences so a rebuilt list keeps the user's
				// shuffle and repeat choice.
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				bindPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start both flags are set from whether a saved playlist exists; on a
				// restore they keep their saved values.
				needRefreshAction = playlistExpandable = Playlist.hasSavedPlaylist(this);
			}

			// Shows the spinner for an expansion already running; if the menu is not built yet,
			// startRefreshAnimation only records that it is wanted.
			if (Audio528601_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Route the volume buttons to the media channel.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up the ad banner
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadInto(this, adLayout);

		// Note the current display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can return null, in which case displayRotation stays -1.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors pick colours from the toolbar theme instead of a passed
		// foreground colour.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// In action-bar mode the share item is forced into the bar and given its own icon;
		// otherwise it is removed from the menu.
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Set the share button icon for action bar mode.
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only while the refresh action is wanted, and a spinner requested
		// before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.populateOptionsMenu(inflater, menu);
	}

	/** Activity lifecycle. */
	@Override
	protected void onPause() {
		// Stores the list scroll position and the player state each time the activity leaves the
		// foreground.
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outData) {
		super.onSaveInstanceState(outData);

		// Written only when a lookup is running; onCreate treats its presence as a pending lookup.
		if (pendingInfoItem != null) outData.putParcelable("GettingTrackInfo", pendingInfoItem);
		outData.putString("LastBad7Html", lastBad7HtmlUrl);
		outData.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is left out and the restore uses 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outData.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// Every track-info field is saved so a recreated info dialog shows the same text.
		outData.putString("TrackInfoTitle", trackInfoTitle);
		outData.putString("TrackInfoAlbum", trackInfoAlbum);
		outData.putString("TrackInfoArtist", trackInfoArtist);
		outData.putString("TrackInfoYear", trackInfoYear);
		outData.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outData.putString("TrackInfoDescription", trackInfoDescription);

		outData.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outData.putBoolean("NeedRefreshAction", needRefreshAction);
		outData.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outData.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Activity lifecycle. */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds both services and registers the three receivers. Each step is guarded so that a second
	 * onStart without an onStop between them does nothing twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get the player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service if it exists, or create it if it does not exist.
		if (!audioServiceBound && !audioServiceBinding) {
			// Set before bindService so a second onStart does not bind again while the first
			// connection is still pending.
			audioServiceBinding = true;
			Intent service = new Intent("com.evderel.india.fullbass.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.evderel.india.fullbass.extra.PLAYER_TYPE", 0);
			bindService(service, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// bindService returns false when the cache service cannot be bound, and then no unbind
			// happens in onStop.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Register receivers for the audio service and the ringtone service.
		if (audioServiceReceiver == null) {
			// Receivers are created only when their field is null; onStop unregisters them and
			// sets the fields back to null, which keeps registration one to one.
			IntentFilter filter = new IntentFilter("com.evderel.india.fullbass.broadcast.STATE_CHANGED");
			filter.addAction("com.evderel.india.fullbass.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evderel.india.fullbass.broadcast.POSITION_CHANGED");
			filter.addAction("com.evderel.india.fullbass.broadcast.TRACK_CHANGED");
			filter.addAction("com.evderel.india.fullbass.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evderel.india.fullbass.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evderel.india.fullbass.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.evderel.india.fullbass.Audio528601.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evderel.india.fullbass.Audio528601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evderel.india.fullbass.Audio528601.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evderel.india.fullbass.Audio528601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evderel.india.fullbass.Audio528601.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// audioService is not cleared in onStop, so on a restart this can briefly show the earlier
		// service reference's state until the new connection arrives and refreshes again.
		refreshPlaybackUi();
	}

	/** Activity lifecycle. */
	@Override
	protected void onRestart() {
		// On return from the background, an expandable playlist is expanded again or reloaded,
		// depending on what the manager last stored.
		super.onRestart();

		// Expand or reload the playlist if needed
		if (playlistExpandable) {

			AdLoader.refresh();

			PlaylistStatus status = Audio528601_PlaylistManager.getStoredStatus(this);
			// EXPANDED re-runs the expansion; SAVED reloads the file with a one-day max age; any
			// other status does nothing.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/** Activity lifecycle. */
	@Override
	protected void onStop() {
		super.onStop();

		// Saves on every stop unless a save or expansion is still in flight, so two writes of the
		// playlist file are not started at once.
		if (playlistExpandable && !Audio528601_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling stops the loop early and keeps onPostExecute from redrawing after the
		// activity has stopped.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service, also while its connection has not yet arrived.
		if (audioServiceBound || audioServiceBinding) {
			// Both flags are reset so the next onStart binds again from scratch.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// audioCacheService is set to null, so menu actions issued before the next bind fall back
		// to starting the cache service with intents.
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up lazily by their setters, so clearing them makes the next
		// update find them again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/** Activity lifecycle. */
	@Override
	protected void onDestroy() {
		// The lookup is cancelled and the pending item dropped, so a late result does not post to
		// a destroyed activity's handler.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50: returning from the "modify system settings" screen.
		if (requestCode == 50) {
			// On return from the settings screen, the stored action continues with the storage
			// permission step. If the right is still missing, the stored request is dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// endregion
	// --------------------------------------------------------------------------------------------
	// region Dialogs

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: id 2 is the track-info dialog and id 3 is the progress dialog shown
		// during a lookup. onPrepareDialog fills or starts them on each showDialog.
		switch (id) {

			// Track info
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// read and fill it.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			// Getting track info
			case 3:
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				// Cancelling during a lookup stops the task and removes the dialog, so the next
				// showDialog(3) builds a new one.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dlg;

			default:
				return super.onCreateDialog(id);

		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For id 2 every field is filled from the trackInfo fields: an empty or null value hides
		// its heading, line and text, and an empty title shows the track_has_no_title string
		// instead.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) { artistText.setText(trackInfoArtist); artistText.setVisibility(View.VISIBLE); }
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) { albumText.setText(trackInfoAlbum); albumText.setVisibility(View.VISIBLE); }
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) { yearText.setText(trackInfoYear); yearText.setVisibility(View.VISIBLE); }
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) { shoutcastText.setText(trackInfoShoutcast); shoutcastText.setVisibility(View.VISIBLE); }
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the description text has been laid
						// out. It is applied only when a description is shown.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Preparing dialog 3 is what starts the lookup, so callers must set pendingInfoItem
			// before showDialog(3).
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				if (item.type.isLive()) {
					// A live item's metadata is fetched only when its URL differs from
					// lastBad7HtmlUrl. Otherwise the dialog opens at once with an empty result.
					if (isNotLastBad7Html(item.url)) {
						pendingInfoItem = item;

						// The live-stream lookup reports through LiveTrackInfoListener, which
						// receives this activity and the item.
						MetadataFetchTask task = new MetadataFetchTask(new LiveTrackInfoListener(this, item));
						trackInfoTask = task;
						task.execute(item.url);
						return;
					}
					// With no fetch, the dialog opens with only the item's title and description,
					// since ResultItem.none() skips the stream status lines.
					showTrackInfo(item, ResultItem.none());
					return;
				}

				pendingInfoItem = item;
				// Shared by the local and remote lookups. The dialog work is posted to the
				// handler, which was created with the activity on the main thread.
				LocalInfoListener callback = new LocalInfoListener() {
					@Override
					public void onComplete(final String title, final String album, final String artist, final String year) {
						trackInfoTask = null;
						pendingInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									// A tag title wins; an empty or missing one falls back to the
									// playlist item's title.
									trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

				if (item.isLocal()) {
					LocalInfoTask task = new LocalInfoTask(callback);
					trackInfoTask = task;
					try {
						String url = item.url;
						String folder = playlist.folder;
						// Local tracks are opened from the app's assets, under the playlist folder
						// when one is set. For example, folder "music" with url "a.mp3" gives
						// "music/a.mp3", and a null or empty folder gives "a.mp3".
						String localUrl = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(getAssets().openFd(localUrl));
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						// On failure the lookup state is cleared before the error toast is posted,
						// so a later request can start cleanly.
						trackInfoTask = null;
						pendingInfoItem = null;
						if (handler != null) {
							handler.post(new TrackInfoErrorToast(this));
						}
						return;
					}
				}

				// Items that are neither live nor local are looked up remotely by URL with the
				// same callback.
				RemoteInfoTask task = new RemoteInfoTask(callback);
				trackInfoTask = task;
				task.execute(item.url);
				return;
			}
			// With no item to look up, the progress dialog is removed on the next loop turn.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	// endregion Dialogs
	// --------------------------------------------------------------------------------------------
	// region Options Menu

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {

			// This entry always shows the no_current_track toast and never scrolls the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The scroll position is saved before the list is rebuilt by expansion.
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				handled = true;
				break;

			// Share text is taken in this order: the service's now-playing text, followed by a
			// space and the URL when the current item is a stream; else the playlist's current
			// item; else the activity title.
			case R.id.share:
				String shareText = "";

				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0) {
						if (!nowPlaying.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, nowPlaying);
						}
					}

					// Append a reference to a "live" stream.
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						if (current.isStream()) {
							if (shareText.length() > 0) shareText += " ";
							shareText += current.url;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getListeningToText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(
						R.string.listening_to,
						ActivityTitles.getTitleForIndex(this, activityIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				handled = true;
				break;

			// The shuffle entries leave handled false, so the base class also sees the item after
			// the mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
				handled = true;
				break;

		}

		// Anything this switch did not handle goes to the base class.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes, so the menu reflects changes
		// made with the indicator buttons.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				MenuItem menuItem = submenu.findItem(
					getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on
				);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = submenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		int itemId = item.getItemId();

		// If no item id is set, let the parent handle this.
		if (itemId == -1) return super.onContextItemSelected(item);

		// The group id selects the action and the item id carries the playlist index, as
		// populateContextMenu adds them.
		int type = item.getGroupId();
		switch (type) {

			// Set as ringtone
			case 1:
				// The sound actions first need the right to change system settings, then the
				// storage permission, and only then is the track set as a sound.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				return true;

			// Set as notification sound
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				return true;

			// Set as alarm sound
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				return true;

			// Share
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String shareText = getListeningToText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										ActivityTitles.getTitleForIndex(this, activityIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;

			// Track info
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// The item is stored before showDialog(3), because onPrepareDialog reads
						// it to start the lookup.
						pendingInfoItem = audioItem;
						showDialog(3);
					}
				}
				return true;

			// Download and play
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {

						// A fresh request code per PendingIntent keeps this play intent and the
						// load intent below from replacing earlier PendingIntents with equal
						// intents.
						int requestCode = RequestCodes.next();

						Playlist current = playlist;
						String title = audioItem.title;

						Intent serviceIntent = new Intent("com.evderel.india.fullbass.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.evderel.india.fullbass.extra.TRACK_INDEX", itemId);
						serviceIntent.putExtra("com.evderel.india.fullbass.extra.PLAYER_TYPE", 0);

						if (current != null) {
							serviceIntent.putExtra("com.evderel.india.fullbass.extra.PLAYLIST_ID", current.id);
						}
						serviceIntent.putExtra("com.evderel.india.fullbass.extra.PLAYLIST_MANAGER_PREFIX", Audio528601_PlaylistManager.getPrefsName());
						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra("com.evderel.india.fullbass.extra.TITLE", title);
						}
						// The load intent lets the service reload this playlist from its file when
						// it plays the downloaded track.
						Intent loadIntent = Audio528601_PlaylistManager.createLoadIntent(this, "Audio528601_playlist.json");
						serviceIntent.putExtra("com.evderel.india.fullbass.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if (pendingPlayIntent != null) {
							// With the cache service bound, the download is requested directly;
							// otherwise the same request, with the play intent to run when done,
							// is sent as a start intent.
							if (audioCacheService != null) {

								// Download the track then play it.
								audioCacheService.downloadFile(audioItem.url, false, true, pendingPlayIntent);

							} else {

								// Start the AudioCacheService with the request; it plays the track when done.
								Intent service = new Intent("com.evderel.india.fullbass.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.evderel.india.fullbass.extra.FROM_URI", audioItem.url);
								service.putExtra("com.evderel.india.fullbass.extra.AUTOPLAY", true);
								service.putExtra("com.evderel.india.fullbass.extra.AUTOPLAY_INTENT", pendingPlayIntent);

								startService(service);

							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;

			// Download
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url);

						} else {

							// Pass the download request to the AudioCacheService which isn't bound.
							Intent service = new Intent("com.evderel.india.fullbass.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.evderel.india.fullbass.extra.FROM_URI", audioItem.url);
							service.putExtra("com.evderel.india.fullbass.extra.AUTOPLAY", false);
							startService(service);

						}
					}
				}
				return true;

			// Cancel downloading
			case 13:
				// Cancelling needs the bound cache service, and it is only sent for an item that
				// is QUEUED or DOWNLOADING, to the downloader service with the current cache file
				// name.
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String url = audioItem.url;
						if (audioCacheService.cache != null && url != null && url.length() > 0) {
							CacheItem.Status status = audioCacheService.cache.getStatus(url);
							if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
								Intent cancelIntent = new Intent("com.evderel.india.fullbass.FileDownloader.action.CANCEL",
										null, audioCacheService.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.evderel.india.fullbass.extra.FROM_URI", url);
								cancelIntent.putExtra("com.evderel.india.fullbass.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.evderel.india.fullbass.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
								audioCacheService.startService(cancelIntent);
							}
						}
					}
				}
				return true;

			// Play
			case 14:
			case 15:
				playTrack(itemId);
				return true;

			// Pause
			case 16:
				// Pause and stop act only when this playlist is the service's and the chosen row
				// is its current track; other rows are ignored.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrent(itemId))
				{
					audioService.currentIndex = 0;
					audioService.setReloadRequired(false);

					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				return true;

			// Stop
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrent(itemId))
				{
					audioService.currentIndex = 0;
					audioService.setReloadRequired(false);

					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				return true;

			// Reset the playback position
			case 18:
				// For the current track the player also seeks to 0; for other rows only the stored
				// progress is cleared, which needs the bound cache service. The list redraws when
				// either happened.
				if (audioService != null && playlist != null) {
					boolean updateView = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
						audioService.currentIndex = 0;
						audioService.setReloadRequired(false);

						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
						}
						updateView = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemKey(itemId), 0);
						updateView = true;
					}
					if (updateView) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			// Delete from cache
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// A bound cache service deletes directly; otherwise the delete is sent as
						// a start intent.
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.url);

						} else {
							Intent service = new Intent("com.evderel.india.fullbass.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.evderel.india.fullbass.extra.FROM_URI", audioItem.url);
							startService(service);
						}
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);

		}
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int itemId) {
		// Only valid indexes get a menu. The group ids used here are the ones
		// onContextItemSelected switches on, and the ringtone entry appears only on devices with a
		// phone radio.
		if (playlist != null && playlist.isValidIndex(itemId)) {

			AudioItem audioItem = playlist.getItem(itemId);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isCellularCapable()) {
				menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// endregion Options Menu
	// --------------------------------------------------------------------------------------------
	// region View, OnClickListener

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			// Start service playing the current track
			if (viewId == R.id.play) {
				// Hands this playlist to the service and plays from its current index, or from
				// index 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.currentIndex = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.evderel.india.fullbass.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.evderel.india.fullbass.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
				}
			}

			// Pause the service
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}

			// Stop the service
			else if (viewId == R.id.stop){
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}

			// Play the previous URL
			else if (viewId == R.id.prev) {
				// When this playlist is playing, the service moves to the previous track;
				// otherwise only the local selection moves and the list redraws, without starting
				// playback.
				if (isCurrentPlaylistActive()) {
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			// Play the next URL
			else if (viewId == R.id.next) {
				if (isCurrentPlaylistActive()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (viewId == R.id.indicator_shuffle) {
				// The indicator switches between the two shuffle modes and shows a toast naming
				// the new one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}

			else if (viewId == R.id.indicator_repeat) {
				// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
				// OFF, with a toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	// endregion
	// --------------------------------------------------------------------------------------------
	// region Playlist Accessories

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions, such as an adapter's "no position" value, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
	}

	// endregion
	// --------------------------------------------------------------------------------------------
	// region Instance Helpers

	private String getListeningToText(AudioItem item) {
		// Builds the share text for one item. For example, title "Song" with artist "Band" and
		// year "1999" but no album gives "Song (Band, 1999)". A stream item then gets a space and
		// its URL. An item with no title uses its URL alone.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					// Append the available details as "title (artist, album, year)".
					StringBuilder details = new StringBuilder(title).append(" (");
					String separator = "";
					if (hasArtist) {
						details.append(artist);
						separator = ", ";
					}
					if (hasAlbum) {
						details.append(separator).append(album);
						separator = ", ";
					}
					if (hasYear) {
						details.append(separator).append(year);
					}
					title = details.append(")").toString();
				}
				text = item.isStream() ? (title.length() > 0 ? title + " " : title) + item.url : title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}
		// Whatever text was built is passed through the listening_to format string.
		return getString(R.string.listening_to, text);
	}

	private void setTrackTitle(String nowPlayingText) {
		// statusText is stored even when the view is not found, so saved state and later
		// comparisons still see the text.
		statusText = nowPlayingText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(nowPlayingText);
		}
	}

	private void setTotalTimeText(String positionText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(positionText);
		}
	}

	private void setCurrentTimeText(String positionText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(positionText);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			// The running flag prevents posting the blink task twice; the first toggle happens one
			// interval after the start.
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
				blinker.running = true;
			}
		}
	}

	private void stopBlinking() {
		// Needs a known currentTimeView; it also makes the time visible again in case a tick left
		// it hidden.
		if (blinker != null && currentTimeView != null) {
			blinker.handler.removeCallbacks(blinker.task);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCurrentPlaylistActive() {
		// True only when a service is bound, a playlist exists and the service is playing a
		// playlist that matches it; most controls act on the service only in that case.
		return (audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist()));
	}

	private boolean isNotLastBad7Html(String url) {
		return url != null && !url.equals(lastBad7HtmlUrl);
	}

	private boolean isCachedFileAvailable(String path) {
		// Requires the bound cache service, which turns the stored path into a file path that is
		// checked on disk.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	private void savePlaybackPosition() {
		// Saves the first fully visible row; -1, when no row is fully visible, is stored as 0.
		// bindPlaylistAdapter scrolls back to it.
		if (layoutManager != null) {

			// Remember the current scroll position.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1) {
				topIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private String getSoundTypeName(int soundType) {
		// Only the three RingtoneManager types are valid here; any other value throws
		// IllegalArgumentException.
		int stringId;
		switch (soundType) {

			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringId);
	}

	private void refreshPlaybackUi() {
		// Re-reads every control from the service. An active playlist enables seeking and shows
		// its position, duration and title; otherwise all controls are reset to the no_track
		// state.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistActive()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the current one only when none is shown yet or
					// the title shows no_track, so an error or status text stays visible.
					if (trackTitleView == null
							|| statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.formatTime(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Restarts the once-per-second progress loop while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each refresh. Only user moves are handled, and they
				// seek only when this playlist is active; the time text follows the thumb either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				// With no active playlist the seek bar is disabled and the list redraws so no row
				// still shows a playing state.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayButtons(boolean playerIsPlaying) {

		// Show the pause button only while this playlist is playing.
		boolean showPause = playerIsPlaying && isCurrentPlaylistActive();

		// Exactly one of play and pause is visible: pause only while the player is playing this
		// playlist.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void playTrack(int trackIndex) {

		// The index is set on the local playlist first, and the item is then read through the
		// adapter's playlist.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null);

		// Without a matching item or a service nothing is played, though the local index has
		// already moved.
		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.currentIndex = 0;
			audioService.setReloadRequired(false);

			// The play intent carries the track index; the service is started and also receives
			// this playlist through setPlaylist.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.evderel.india.fullbass.extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);

			// Clearing the view makes the next title update look it up again.
			trackTitleView = null;
			// When not yet bound, the service is bound with the same intent and the refresh is
			// left to onServiceConnected.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setTrackAsSound(final int trackIndex, final int soundType) {
		// Checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, and for a ringtone a device with a phone radio. Each failure shows its own
		// toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(trackIndex)
						? playlist.getItem(trackIndex)
						: null);
				if (item != null) {
					if (!item.type.isLive()) {
						if (isCellularCapable() || soundType != RingtoneManager.TYPE_RINGTONE) {
							// SetRingtoneService gets the item, the playlist folder and the
							// RingtoneManager type to apply.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.evderel.india.fullbass.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.evderel.india.fullbass.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.evderel.india.fullbass.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 the right to change system settings is granted at install time, so
		// the check is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean isCellularCapable() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A device with no telephony service counts as phone-capable here.
		if (tm == null) return true;
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick);
		// OK and Cancel share one listener, which tells them apart by the which argument.
		builder.setNegativeButton(android.R.string.cancel, onClick);
		builder.setOnCancelListener(onCancel).create().show();
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the one shown instead of queueing
			// behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// Stores the pending action and, on OK, opens the system screen for changing settings for
		// this package. Its result arrives in onActivityResult with request code 50; Cancel or
		// dismissal drops the pending action.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.evderel.india.fullbass"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * The track index is kept in pendingTrackIndex so that onRequestPermissionsResult knows which
	 * track to set once permission arrives.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// When the permission is already granted the sound is set at once. Otherwise the system
		// asks, after a rationale dialog when one is due, and the result arrives in
		// onRequestPermissionsResult.
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode is read when OK is pressed, so it
										// must still hold the request code stored above.
										ActivityCompat.requestPermissions(Audio528601.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
			switch (requestCode) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// Cleared after an immediate set so a later permission result does not repeat the
			// action.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The track comes from pendingTrackIndex because the callback carries only the request
		// code. Both pending values are cleared for every code.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void applyThemeColors(int foregroundColor) {

		// -1 derives a colour that contrasts with the toolbar theme; if that theme attribute does
		// not resolve, the current accentColor stays.
		if (foregroundColor == -1) {

			// Use a color that contrasts with the toolbar theme.
			int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				foregroundColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeValue(this, resId));
				accentColor = foregroundColor;
			}
		} else {
			accentColor = foregroundColor;
		}

		// Indicators start from the accent and are blended with the toolbar colour when the theme
		// attribute resolves.
		indicatorColor = accentColor;

		// Blend the accent color with the toolbar theme for the mode indicators.
		int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			indicatorColor = ThemeUtils.blendColor(ThemeUtils.getThemeValue(this, resId), accentColor);
		}

		// Set the play button color.
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the pause button color.
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the track title color.
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(accentColor);
		}

		// Set the elapsed time text color.
		title = (TextView)findViewById(R.id.time_current);
		if (title != null) {
			title.setTextColor(accentColor);
		}

		// Set the prev button color.
		image = (ImageView)findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the next button color.
		image = (ImageView)findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the total time text color.
		title = (TextView)findViewById(R.id.time_total);
		if (title != null) {
			title.setTextColor(accentColor);
		}
	}

	private void startRefreshAnimation() {
		boolean pending;
		// The spinner is the refresh item's action view. Without the item, only the flag is set,
		// and onCreateOptionsMenu starts the spinner later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			pending = false;
		} else {
			// The menu isn't ready yet; start once it is.
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);
		}
		startProgressWhenReady = false;
	}

	void showTrackInfo(final AudioItem item, final ResultItem result) {
		// Called with a live item's metadata result. It clears the lookup at once and fills the
		// dialog fields on the main thread.
		trackInfoTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					if (result != null && result != ResultItem.none()) {
						String lineEnding = System.getProperty("line.separator");
						// Notes follow the item title after a blank line. For example, notes "x"
						// give the title, two line separators, then "x".
						trackInfoTitle = (result.getNotes().length() > 0)
								? item.title + lineEnding + lineEnding + result.getNotes()
								: item.title;
						// Five lines are built: online or offline (by result.online being
						// non-zero), current listeners out of the limit, peak, maximum, and
						// bitrate.
						trackInfoShoutcast =
								getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding +
										getString(R.string.metadata_current_listeners, result.currentListeners, result.listenerLimit) + lineEnding +
										getString(R.string.metadata_peak_listeners, result.peakListeners) + lineEnding +
										getString(R.string.metadata_max_listeners, result.maxListeners) + lineEnding +
										getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Live items have no artist, album or year here, so those rows are hidden by
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/** Forgets the fields of the last track shown. */
	void clearTrackInfo() {
		trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
	}

	/** Fills an open track-info dialog again from the fields. */
	void refreshTrackInfoDisplay() {
		if (trackInfoView != null && showingTrackInfo) {
			showDialog(2);
		}
	}

	/** Ends the lookup: no task, no item waiting, the dialog scrolled to the top. */
	void resetTrackInfoState() {
		trackInfoTask = null;
		pendingInfoItem = null;
		trackInfoScrollY = 0;
	}

	// endregion
	// --------------------------------------------------------------------------------------------
	// region Playlist

	private void bindPlaylistAdapter() {
		// Creates the adapter once and later only swaps its playlist, then scrolls back to the
		// saved row before handling any requested playback.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean active = playlist.matches(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on another playlist;
				// a playing service and a pause on this playlist are left alone. For example,
				// paused on this playlist means the track is not started.
				if (audioService.isStopped() || audioService.isPaused() && !active) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!playlistRefreshPending) {
					return;
				}
				boolean active = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !active) {
					playTrack(0);
				}
			}
			// Reached only when a service and playlist exist, so a request made earlier waits for
			// the service connection instead.
			playlistRefreshPending = false;
		}
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service. When the service's list differs, it first carries the
		// service's current track over to the matching row of the new list and copies the
		// service's player state into it.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validateState();
				boolean samePlaylist = true;
				// Two separate objects count as the same when every listed field, including items
				// and shuffle order, is equal.
				if (playlist != servicePlaylist) {
					samePlaylist = playlist != null
							&& ObjectUtils.equal(servicePlaylist.name, playlist.name)
							&& ObjectUtils.equal(servicePlaylist.id, playlist.id)
							&& ObjectUtils.equal(servicePlaylist.activityClassName, playlist.activityClassName)
							&& ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
							&& ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
							&& ObjectUtils.equal(servicePlaylist.loadMode, playlist.loadMode)
							&& ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
							&& ObjectUtils.equal(servicePlaylist.expanderState, playlist.expanderState)
							&& ObjectUtils.equal(servicePlaylist.items, playlist.items)
							&& ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
				}
				if (!samePlaylist) {
					// A service playing a playlist that does not match the new one keeps its own
					// playlist and receives nothing.
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// Find the service's current track in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// The service playlist's index is kept when it points at the service's current
					// item. Otherwise the new list is searched by equals, and then by URL ignoring
					// case.
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						index = -1;
						if (current != null) {
							if (newPlaylist.items != null) {
								for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
									if (current.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String url = current.url;
								if (newPlaylist.items != null && url != null) {
									for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
										if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index not found (-1) leaves the new playlist's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.currentIndex = 0;
		}
	}

	private void expandPlaylist() {
		// Starts a fresh expansion. The manager receives an empty playlist with this activity's
		// name and modes, plus the resource ids of the track arrays. It replies with
		// PLAYLIST_EXPANDED or ERROR.
		Intent serviceIntent = new Intent("com.evderel.india.fullbass.Audio528601.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio528601_PlaylistManager.class);

		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.name = "Audio528601/playlist_969083_779295_528601";
		playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		Audio528601_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		serviceIntent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.FILES_RES_ID", R.array.Audio528601_track_files);
		serviceIntent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio528601_track_titles);
		serviceIntent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio528601_track_descriptions);
		serviceIntent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio528601_track_types);
		serviceIntent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.FILENAME", "Audio528601_playlist.json");
		// The manager saves the expanded list itself, which is why the EXPANDED handler does not
		// call savePlaylist.
		serviceIntent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		startRefreshAnimation();
	}

	private void loadPlaylist(long maxAge) {
		Intent serviceIntent = new Intent("com.evderel.india.fullbass.Audio528601.PlaylistManager.action.LOAD", null, this, Audio528601_PlaylistManager.class);
		serviceIntent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.FILENAME", "Audio528601_playlist.json");
		// A saved file older than maxAge counts as not loaded; 0 is passed while track info is
		// showing or pending. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		serviceIntent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.evderel.india.fullbass.Audio528601.PlaylistManager.action.SAVE", null, this, Audio528601_PlaylistManager.class);
		serviceIntent.putExtra("com.evderel.india.fullbass.PlaylistManager.extra.FILENAME", "Audio528601_playlist.json");
		// The manager saves whatever it holds as current, so the playlist is handed over before
		// the service starts.
		Audio528601_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	// endregion
	// --------------------------------------------------------------------------------------------
	// region Shuffle / Repeat

	private SharedPreferences getPlaylistPrefs() {
		// A named preferences file, separate from the per-activity getPreferences file used for
		// the scroll position.
		return getSharedPreferences("com.evderel.india.fullbass.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPlaylistPrefs();
		// The stored name must match a ShuffleMode constant, since valueOf throws otherwise; a
		// missing entry reads as SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = (prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null);
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPlaylistPrefs();
		// Same as getShuffleMode: a missing entry reads as OFF and an unknown stored name makes
		// valueOf throw.
		Playlist.RepeatMode repeatMode = (prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null);
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Both indicators are drawn from the stored modes, not from either playlist.
	 */
	private void updateModeIndicators() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorView == null) return;
		int color;
		// Shuffle off uses the indicator colour with the standard icon; shuffle on keeps the
		// current icon and uses the accent colour.
		switch (shuffleMode) {
			case SEQUENTIAL:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;
			case SHUFFLE:
				color = accentColor;
				break;
			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorView == null) return;

		// Set the icon and color overlay for the selected repeat type.
		int color;
		// OFF and ALL_TRACKS share one icon, ONE_TRACK has its own, and both repeating modes use
		// the accent colour.
		switch (repeatMode) {
			case OFF:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				break;

			case ONE_TRACK:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;

			case ALL_TRACKS:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;

			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Turning shuffle on reshuffles the local playlist first, so its new order is ready to
		// copy to the service.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Reuse this playlist's shuffle order so both stay in step.
				boolean shuffleSet = false;
				Playlist sourcePlaylist = playlist;
				// The order is copied when the sizes agree or the service list is empty. For
				// example, a 10-entry order is copied to a 10-item service list, while a 12-item
				// service list is shuffled on its own.
				if (sourcePlaylist != null && sourcePlaylist.shuffleOrder != null
						&& (servicePlaylist.items == null
						|| servicePlaylist.items.size() == 0
						|| sourcePlaylist.shuffleOrder.size() == servicePlaylist.items.size()))
				{
					servicePlaylist.shuffleOrder = new ArrayList<>(sourcePlaylist.shuffleOrder);
					shuffleSet = true;
				}
				if (!shuffleSet) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);
		// The mode is stored so later getShuffleMode calls, the menu and a rebuilt playlist use
		// it; a toast appears only for a non-empty message.
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The service and the local playlist get the mode directly, and it is stored for later
		// reads.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// endregion
	// --------------------------------------------------------------------------------------------
	// region Cache Sync

	/** Brings the cache states of the playlist's tracks in line with the files and the player. */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

		/**
		 * Runs on a worker thread and reads activity fields directly; returns whether any cache
		 * entry was changed.
		 */
		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				String externalStorageState = Environment.getExternalStorageState();
				// A read-only mount counts as available, since cached files only need to be
				// readable.
				boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
				// Read once per run; queued items are only started while on Wi-Fi.
				boolean onWifi = ConnectivityUtils.isOnWifi();
				if (audioService != null) {
					boolean active = playlist.matches(audioService.getPlaylist());
					// When the service plays another playlist, a placeholder item stands in so no
					// row counts as current.
					AudioItem current = active ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.url;
						// Rows match the playing item by URL after normalizeUrl, ignoring case.
						boolean isCurrent = current != null && item.url != null && current.url != null
								&& AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(current.url));
						if (audioCacheService.hasItem(url)) {
							CacheItem cached = audioCacheService.getItem(url);
							// A downloaded entry whose file is gone loses its flag. A DOWNLOADED
							// status without the flag gets the flag when the file exists, and is
							// reset to NONE when it does not.
							if (cached.downloaded) {
								if (!(storageAvailable && isCachedFileAvailable(cached.path))) {
									audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (cached.status == CacheItem.Status.DOWNLOADED) {
								if (storageAvailable && isCachedFileAvailable(cached.path)) {
									audioCacheService.setItemFlag(url, true);
								} else {
									audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
								}
								changed = true;
							}
							CacheItem.Status status = cached.status;
							// On Wi-Fi, queued items that can be downloaded and are not live start
							// downloading. Stale PLAYING or STREAMING marks on rows that are not
							// playing become STOPPED.
							if (onWifi && status == CacheItem.Status.QUEUED) {
								if (item.isDownloadable() && !item.type.isLive()) {
									audioCacheService.download(item.url);
								}
							} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
									&& (!active || !isCurrent)) {
								audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
								changed = true;
							}
						}
						// The current row gets STREAMING, PLAYING or PAUSED from the service. A
						// stopped player leaves the row's status as it is.
						if (active && isCurrent) {
							CacheItem.Status newStatus;
							if (audioService.isPlaying()) {
								newStatus = audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
							} else if (audioService.isPaused()) {
								newStatus = CacheItem.Status.PAUSED;
							} else {
								continue;
							}
							audioCacheService.setItemStatus(url, newStatus);
							changed = true;
						}
					}
				} else {
					// With no service bound, only the file checks run, since no row can be
					// current.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.url;
						if (audioCacheService.hasItem(url)) {
							CacheItem cached = audioCacheService.getItem(url);
							if (cached.downloaded) {
								if (storageAvailable && isCachedFileAvailable(cached.path)) {
									continue;
								}
								audioCacheService.setItemFlag(url, false);
							} else {
								if (cached.status != CacheItem.Status.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && isCachedFileAvailable(cached.path)) {
									audioCacheService.setItemFlag(url, true);
								} else {
									audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// The list redraws only when an entry changed and the task was not cancelled in the
			// meantime.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// endregion
}
