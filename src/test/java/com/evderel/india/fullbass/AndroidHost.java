/*
 * Drives the Audio528601 activity and its services under Robolectric for scripted tests. The
 * constructor routes async tasks, storage, the media store, the media player and the tag reader
 * through the host, then newProcess wires each bind intent to a service instance kept once per
 * class. Tests call launch, then run one command at a time. Each command ends in settle, which
 * drains the main looper, hands pending starts to services and runs IntentService workers until no
 * new start appears. screen renders the resulting state as text, while describe, readWav and
 * mediaInfo derive lengths and tags from WAV bytes so that playback timing follows the audio data.
 */
package com.evderel.india.fullbass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric, and no more: bound services get their own
 * onBind binder, started services their onStartCommand (an IntentService its worker), the media
 * player and the tag reader what the audio data says, and the screen is read back as text.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both are replaced by launch and rotate; run and screen read the current activity field.
     */
    ActivityController<Audio528601> controller;
    Audio528601 activity;
    /**
     * One controller per service class; finishWork and relaunch drop entries, so the next request
     * builds a fresh instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    final MediaStoreStandIn mediaStore;
    private final List<Intent> binds;
    /**
     * The Intent object last delivered; seeing the same object again skips it, so it reaches
     * onStartCommand only once.
     */
    private Intent lastStarted;
    /**
     * Numbers deliveries the way the system numbers starts, and is not reset by newProcess.
     */
    private int startId;

    AndroidHost() {
        // AsyncTask background work runs synchronously when a task is executed; the results it
        // posts are then drained by settle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // External storage reads as mounted for the app.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under MediaStore.AUTHORITY, so the app's inserts and queries on media URIs,
        // such as SetRingtoneService's insert, reach this provider, which tests can inspect
        // through mediaStore.
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // File-descriptor sources are named by describe from their contents, so the player and tag
        // reader can look them up by that name.
        DataSource.setFileDescriptorTransform(AndroidHost::describe);
        // Every source's duration is decided by mediaInfo.
        ShadowMediaPlayer.setMediaInfoProvider(AndroidHost::mediaInfo);
        // The intents the app binds with; the host answers each with its service's own binder.
        binds = Arrays.asList(new Intent("com.evderel.india.fullbass.audio.action.START", null, app, AudioService.class),
                new Intent("com.evderel.india.fullbass.audio.action.PLAY", null, app, AudioService.class),
                new Intent(app, AudioCacheService.class));
        // The first process also starts from cleared static state.
        newProcess();
    }

    /** A new process over the same files: no broadcast manager, cache registry or playlist from an earlier one. */
    private void newProcess() {
        // Static fields outlive a process inside the JVM, so clearing them makes the app rebuild
        // them as a freshly started process would; the fields are reached by their names mInstance
        // and audioCaches, so renaming either breaks this.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCaches", null);
        Audio528601_PlaylistManager.setCurrentPlaylist(null);
        // Each bind intent is answered with the binder of the instance service() returns, so
        // binding to and starting one class reach the same object; after relaunch has emptied
        // services, these are new instances.
        for (Intent bind : binds) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service(serviceClass(bind)).onBind(bind));
        }
    }

    /**
     * Loads the component class by name; an intent without a component throws NullPointerException
     * here.
     */
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    Audio528601 launch() {
        // setup runs create, start, postCreate, resume and visible; settle then lets the starts
        // and posted work this causes finish.
        controller = Robolectric.buildActivity(Audio528601.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Saves a playlist file of the given tracks, stamped the given time ago. */
    void savePlaylist(long ageMillis, String... titles) throws IOException {
        // The playlist is saved with the timestamp Storage holds; the text rewrite below moves it
        // back by ageMillis, e.g. 3,600,000 makes the playlist look an hour old.
        Playlist.Builder builder = new Playlist.Builder("Audio528601/playlist_969083_779295_528601", null);
        builder.name = builder.id;
        Playlist playlist = builder.addTracks(titles, titles, titles, new String[0]).build();
        Playlist.Storage storage = new Playlist.Storage(playlist);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(app.getFileStreamPath("Audio528601_playlist.json")))) {
            storage.write(out);
        }
        // The replace only matches "timestamp": directly followed by the number; if the JSON is
        // written otherwise, nothing changes and the file keeps its fresh stamp.
        String text = new String(Files.readAllBytes(app.getFileStreamPath("Audio528601_playlist.json").toPath()), StandardCharsets.UTF_8);
        Files.write(app.getFileStreamPath("Audio528601_playlist.json").toPath(),
                text.replace("\"timestamp\":" + storage.timestamp, "\"timestamp\":" + (storage.timestamp - ageMillis)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The first request for a class builds and creates the service; later ones return that same
     * instance until its controller is removed from services.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type, null).create()).get();
    }

    /** Runs what is posted and hands every started service its intent, until nothing is left. */
    void settle() {
        // At most 200 rounds, so starts that keep causing new starts cannot loop forever; settle
        // then just returns.
        for (int round = 0; round < 200; round++) {
            // Each round first runs everything due on the main looper, including results posted by
            // tasks and broadcast deliveries.
            shadowOf(Looper.getMainLooper()).idle();
            // Every start reaches onStartCommand on the main thread before the workers run.
            Set<IntentService> working = new LinkedHashSet<>();
            boolean delivered = false;
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric lists a bind as a start too; a bind only creates the service (done already).
                if (started == lastStarted || binds.stream().anyMatch(started::filterEquals) && !"com.evderel.india.fullbass.audio.action.PLAY".equals(started.getAction())) {
                    continue;
                }
                lastStarted = started;
                delivered = true;
                Service service = service(serviceClass(started));
                // startId grows by one per delivery, as a system-issued start id would.
                service.onStartCommand(started, 0, ++startId);
                if (service instanceof IntentService) {
                    working.add((IntentService) service);
                }
            }
            // A round with no new start ends settle; the looper was already drained at its top.
            if (!delivered) {
                return;
            }
            // Workers run only after every start of the round is delivered, so each IntentService
            // has all its intents queued and stopSelf with the latest id stops it only after the
            // last one.
            working.forEach(this::finishWork);
        }
    }

    /** Lets an IntentService's worker run its queue; once it stops itself the system destroys it. */
    void finishWork(IntentService service) {
        // IntentService keeps its worker looper in the private field mServiceLooper; idling it
        // runs each queued intent through onHandleIntent.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        shadowOf(worker).idle();
        // A service that stopped itself is destroyed and dropped from services, so a later start
        // creates a new instance, as after the system ends it.
        if (shadowOf(service).isStoppedBySelf()) {
            services.remove(service.getClass()).destroy();
        }
    }

    void wait(int millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Advances the clock in steps of at most 100 ms and settles after each, so timers and the
        // starts they cause interleave; e.g. wait 250 idles 100, 100, then 50.
        for (int done = 0; done < millis; done += 100) {
            looper.idleFor(Duration.ofMillis(Math.min(100, millis - done)));
            settle();
        }
    }

    int id(String name) {
        // Resolves a view or menu id from its resource name; an unknown name gives 0.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    View row(int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A row off screen has no view holder until scrolling to it and idling lays it out; a
        // position past the adapter's end still has none, and itemView then throws
        // NullPointerException.
        if (recycler.findViewHolderForAdapterPosition(position) == null) {
            recycler.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A row's long-press menu, filled as the window would fill it. */
    ContextMenuBuilder contextMenu(int position) {
        // createContextMenu also reaches the activity's onCreateContextMenu when the row was
        // registered for a context menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Runs one command of the start's script. */
    void run(String command) {
        // A user's commands lie apart in time, as the app's clock reads it (its cache is saved when
        // a change is later than the last save).
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Commands are words split on whitespace; a missing argument throws
        // ArrayIndexOutOfBoundsException and an unknown first word IllegalArgumentException.
        String[] words = command.trim().split("\\s+");
        switch (words[0]) {
            case "tap":
                // tap N clicks the view of adapter row N.
                row(Integer.parseInt(words[1])).performClick();
                break;
            case "click":
                // click and menu take resource id names, e.g. "click play" clicks R.id.play.
                activity.findViewById(id(words[1])).performClick();
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(words[1]));
                break;
            case "context":
                // context G N opens row N's menu, prints each item as [group] title, then selects
                // every item whose group id is G, in menu order, so a group of several items
                // selects them all.
                ContextMenuBuilder menu = contextMenu(Integer.parseInt(words[2]));
                StringBuilder items = new StringBuilder("menu:");
                for (int i = 0; i < menu.size(); i++) {
                    items.append(" [").append(menu.getItem(i).getGroupId()).append("] ").append(menu.getItem(i).getTitle());
                }
                System.out.println(items);
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).getGroupId() == Integer.parseInt(words[1])) {
                        activity.onContextItemSelected(menu.getItem(i));
                    }
                }
                break;
            case "seek":
                SeekBar seekBar = activity.findViewById(R.id.seekbar);
                // setProgress tells the listener of a change with fromUser false; the direct call
                // then delivers the same progress as a user drag, so the listener sees both.
                seekBar.setProgress(Integer.parseInt(words[1]));
                shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, Integer.parseInt(words[1]), true);
                break;
            case "button":
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(words[1].equals("ok") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            case "settings":
                // The right to change system settings, as the system's screen for it leaves it.
                shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                        Process.myUid(), app.getPackageName(), words[1].equals("allow") ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
                // Only started screens for this package's write-settings page get RESULT_OK; every
                // other request for a result is read off the queue and dropped.
                Intent screen = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + app.getPackageName()));
                for (ShadowActivity.IntentForResult shown; (shown = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                    if (screen.filterEquals(shown.intent)) {
                        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);
                    }
                }
                break;
            case "permission":
                // The user's answer to the last permission request, handed back as the system's screen for it
                // does, so that the framework ends the request.
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                // A new int array holds zeros, which equal PERMISSION_GRANTED, so allow needs no
                // fill.
                int[] results = new int[request.requestedPermissions.length];
                if (words[1].equals("allow")) {
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                } else {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                // receiveResult matches the request by this intent, so it has to equal the one
                // buildRequestPermissionsIntent gave the framework.
                shadowOf(activity).receiveResult(app.getPackageManager().buildRequestPermissionsIntent(request.requestedPermissions),
                        Activity.RESULT_OK, answer);
                break;
            case "wait":
                wait(Integer.parseInt(words[1]));
                break;
            case "rotate":
                // The old window's dialogs go with it; the new activity restores its own.
                ShadowDialog.reset();
                // recreate destroys the old instance; the field must follow controller.get or
                // later commands act on the destroyed activity.
                controller.recreate();
                activity = controller.get();
                break;
            case "relaunch":
                // The activity is taken down before its services, so work it starts while ending
                // still runs in the old process.
                controller.pause().stop().destroy();
                ShadowDialog.reset();
                // The old process finishes what its services start as they end before the new one begins.
                while (!services.isEmpty()) {
                    List<ServiceController<? extends Service>> ending = new ArrayList<>(services.values());
                    services.clear();
                    ending.forEach(ServiceController::destroy);
                    settle();
                }
                // newProcess clears static state and binds fresh services; launch then builds a
                // new activity over the same files.
                newProcess();
                launch();
                break;
            case "restart":
                // Passes through onRestart while keeping the same activity instance and its
                // dialogs.
                controller.pause().stop().restart().start().resume();
                break;
            default:
                throw new IllegalArgumentException("Unknown command: " + command);
        }
        // Every command ends settled, so screen sees the state after all its consequences.
        settle();
    }

    /** What the screen shows, a line each. */
    String screen() {
        StringBuilder out = new StringBuilder();
        out.append("action bar: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Only rows with a laid-out view holder are listed; rows scrolled out of view are left
        // out.
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                out.append("row ").append(i).append(": ").append(text(holder.itemView, R.id.row_title))
                        .append("  ").append(text(holder.itemView, R.id.row_state)).append('\n');
            }
        }
        out.append("track: ").append(text(activity.getWindow().getDecorView(), R.id.track_title)).append('\n');
        out.append("time: ").append(text(activity.getWindow().getDecorView(), R.id.time_current)).append(" / ")
                .append(text(activity.getWindow().getDecorView(), R.id.time_total)).append('\n');
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        out.append("seek bar: ").append(seekBar.getProgress()).append(" of ").append(seekBar.getMax()).append('\n');
        // Prints play, pause, both run together as playpause, or nothing, depending on which
        // buttons are visible.
        out.append("button: ").append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "")
                .append(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "").append('\n');
        // Cache entries come from the private items map of the audio_cache.dat cache, in that
        // map's iteration order.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache != null) {
            Map<String, CacheItem> items = ReflectionHelpers.getField(cache, "items");
            items.forEach((url, item) -> out.append("cache: ").append(url).append(' ').append(item.status)
                    .append(item.downloaded ? " downloaded to " + item.path : "").append('\n'));
        }
        // Reading started activities removes them from the queue, so each one appears in a single
        // screen call.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            out.append("started: ").append(started.getAction()).append(' ').append(started.getStringExtra(Intent.EXTRA_TEXT)).append('\n');
        }
        // Only the latest dialog is shown, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:").append(texts(dialog.getWindow().getDecorView())).append('\n');
        }
        // The latest toast of the test is reported even when an earlier command showed it.
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    /** The visible texts under a view, in order. */
    private static String texts(View view) {
        // Hidden subtrees are skipped whole and empty texts are left out; a TextView's own text
        // stands for it and its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().length() > 0 ? " [" + ((TextView) view).getText() + "]" : "";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A view missing from the tree yields an empty string instead of failing.
        return view != null ? view.getText().toString() : "";
    }

    /** Draws the window into a PNG; false where this machine's graphics can't. */
    boolean writePng(String path) {
        try {
            View decor = activity.getWindow().getDecorView();
            // A window that is not laid out has width or height 0, and createBitmap then throws
            // IllegalArgumentException, which the catch turns into false.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(path)) {
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (IOException | RuntimeException | UnsatisfiedLinkError e) {
            return false;
        }
    }

    // ---- what the device would read from the audio data ----

    /** Names a file-descriptor source by what it holds, and records its tags for the tag reader. */
    private static String describe(java.io.FileDescriptor fd, long offset) {
        // The channel shares the app's descriptor, so it is read in place and left open.
        try {
            // The positional read leaves the descriptor's own position unchanged.
            FileChannel channel = new FileInputStream(fd).getChannel();
            // At most 1 MiB is read from the offset on, so tags placed after the first 1 MiB are
            // not seen.
            ByteBuffer bytes = ByteBuffer.allocate((int) Math.min(1 << 20, channel.size() - offset));
            channel.read(bytes, offset);
            Map<Integer, String> tags = new HashMap<>();
            // The name joins a hash of the bytes with the length, e.g. fd12345#ms=2000, so equal
            // content gives an equal name and mediaInfo reads the length back without opening
            // anything.
            String name = "fd" + Arrays.hashCode(bytes.array()) + "#ms=" + readWav(bytes.array(), tags);
            addTags(name, tags);
            return name;
        } catch (IOException | RuntimeException e) {
            // A name without #ms= makes mediaInfo try it as a path, fail to open it and treat it
            // as unreachable.
            return "fd:" + fd + ":" + offset;
        }
    }

    static void addTags(String source, Map<Integer, String> tags) {
        // Tags are stored against the DataSource made from the same name, which is how the tag
        // reader finds them later.
        tags.forEach((key, value) -> ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), key, value));
    }

    /** A WAV file's length in milliseconds (-1 when it isn't one), with its title, album, artist and year tags. */
    static long readWav(byte[] data, Map<Integer, String> tags) {
        ByteBuffer wav = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The chunk walk only runs for a RIFF header of at least 12 bytes, and end is clipped to
        // the bytes at hand, e.g. RIFF size 36 in a 100-byte array gives end 44; otherwise end is
        // 0, nothing is read and the result is -1.
        int end = data.length >= 12 && new String(data, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")
                ? (int) Math.min(data.length, 8L + wav.getInt(4)) : 0;
        int byteRate = 0;
        long dataSize = 0;
        // The walk starts at byte 12, past the RIFF header and form type; each chunk's 8-byte
        // header must fit before end.
        for (int at = 12; at + 8 <= end; ) {
            String chunk = new String(data, at, 4, StandardCharsets.US_ASCII);
            int size = wav.getInt(at + 4);
            if (chunk.equals("fmt ")) {
                // The byte rate lies 8 bytes into the fmt body, 16 from the chunk start, after
                // format, channel count and sample rate.
                byteRate = wav.getInt(at + 16);
            } else if (chunk.equals("data")) {
                dataSize = size;
            } else if (chunk.equals("LIST")) {
                // Subchunks start after the 4-byte list type and end where the LIST body ends.
                for (int tag = at + 12; tag + 8 <= at + 8 + size; ) {
                    int length = wav.getInt(tag + 4);
                    // INAM, IPRD, IART and ICRD map in that order to title, album, artist and
                    // year; other tags are skipped.
                    int key = Arrays.asList("INAM", "IPRD", "IART", "ICRD").indexOf(new String(data, tag, 4, StandardCharsets.US_ASCII));
                    if (key >= 0) {
                        tags.put(new int[]{MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                                MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR}[key],
                                new String(data, tag + 8, length, StandardCharsets.UTF_8).replace("\0", ""));
                    }
                    // Chunks are padded to even length, so a tag of length 5 advances 8 + 5 + 1 =
                    // 14 bytes.
                    tag += 8 + length + (length & 1);
                }
            }
            at += 8 + size + (size & 1);
        }
        // The length in ms is data bytes over bytes per second, e.g. 176,400 bytes at 88,200 bytes
        // per second gives 2000; without a fmt chunk the result is -1.
        return byteRate > 0 ? dataSize * 1000 / byteRate : -1;
    }

    /** The media player learns a source's length from its data: a file's, or a URL's first bytes. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // The source's name is read from the private field dataSource of DataSource.
        String name = ReflectionHelpers.getField(source, "dataSource");
        // Names from describe already carry #ms=; paths and http URLs are read here up to 1 MiB,
        // and tags found in that read are discarded.
        if (!name.contains("#ms=")) {
            try (InputStream in = name.startsWith("http") ? new URL(name).openStream() : new FileInputStream(name)) {
                name += "#ms=" + readWav(in.readNBytes(1 << 20), new HashMap<>());
            } catch (IOException e) {
                // As on a device, a source that can't be reached fails once it starts.
                ShadowMediaPlayer.MediaInfo unreachable = new ShadowMediaPlayer.MediaInfo(1000, 0);
                // The source claims 1000 ms and raises MEDIA_ERROR_UNKNOWN with extra
                // MEDIA_ERROR_IO 1 ms into playback.
                unreachable.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                return unreachable;
            }
        }
        // A live stream has no length of its own: it plays on.
        int length = name.contains("#ms=") ? Integer.parseInt(name.substring(name.indexOf("#ms=") + 4)) : -1;
        // A length of -1, from data that isn't WAV such as a stream URL, becomes one hour,
        // 3,600,000 ms.
        return new ShadowMediaPlayer.MediaInfo(length >= 0 ? length : 3_600_000, 0);
    }
}
