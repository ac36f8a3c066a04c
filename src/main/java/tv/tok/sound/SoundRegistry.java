/*
 * Keeps the published list of canned sounds and pushes it to registered SoundSource listeners.
 * initialize queues load on a single background thread. That thread first publishes the stored
 * list, keeping only entries whose files are already in the download cache. It then fetches the
 * list from the sounds URL, downloads each icon and audio file, saves the raw JSON and publishes
 * again. publish swaps the volatile array and calls the listeners on the main thread. register and
 * unregister add no locking of their own around the shared sources list.
 */
package tv.tok.sound;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.tok.AppConfig;
import tv.tok.media.Downloader;
import tv.tok.util.IoUtils;

/**
 * The canned sounds of the carousel and the attachment panels. The list comes from the sounds URL
 * setting as a JSON array of {id, name, image, sound, sponsored}; a sound is offered once its
 * icon and its audio are in the download cache. The last list is kept so a start without network
 * shows the cached sounds.
 */
public class SoundRegistry {

    /**
     * The four strings a sound message carries, in the order the panels pass them: iconUrl,
     * soundUrl, soundId and name.
     */
    public static class Sound {
        /**
         * Taken from the JSON "id"; an entry without it is dropped in parse.
         */
        public String id;
        public boolean sponsored;
        public String imageUrl;
        /**
         * The cached icon file; every sound that parse returns has it set.
         */
        public File file;
        /**
         * Same value as imageUrl; it fills the panels' iconUrl argument.
         */
        public String iconUrl;
        public String soundUrl;
        /**
         * Same value as id, kept under the name the sound message uses.
         */
        public String soundId;
        public String name;
    }

    /**
     * Receives each published array on the main thread, and the current array once at register.
     */
    public interface SoundSource {
        void setSounds(Sound[] sounds);
    }

    private static final String TAG = "TokTv.SoundRegistry";
    private static final String LIST_FILE = "sounds.json";

    /**
     * Lets publish run on the main thread whichever thread load runs on.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs loads one at a time in call order, so a second initialize queues a
     * second full load behind the first.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final List<SoundSource> sources = new ArrayList<>();
    /**
     * Volatile so getSounds on any thread sees the array last published; it starts empty, so early
     * callers get a zero-length array rather than null.
     */
    private static volatile Sound[] sounds = new Sound[0];

    public static void initialize(Context context) {
        // The application context is used so the queued load does not hold on to the caller.
        final Context app = context.getApplicationContext();
        // Downloader must be ready before load runs, since parse asks it for cached or fetched
        // files.
        Downloader.initialize(app);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                load(app);
            }
        });
    }

    public static Sound[] getSounds() {
        return sounds;
    }

    /**
     * The sound with the given id or audio URL, or null.
     */
    public static Sound getSound(String idOrUrl) {
        if (idOrUrl == null) {
            return null;
        }
        // Linear scan in published order; if two entries share an id or URL, the earlier one is
        // returned.
        for (Sound sound : sounds) {
            if (idOrUrl.equals(sound.id) || idOrUrl.equals(sound.soundUrl)) {
                return sound;
            }
        }
        return null;
    }

    public static void register(SoundSource source) {
        // A listener registered twice is kept once but still gets the current array right away.
        if (!sources.contains(source)) {
            sources.add(source);
        }
        // Runs on the caller's thread; a listener registered before the first publish gets an
        // empty array, then later arrays through publish.
        source.setSounds(sounds);
    }

    public static void unregister(SoundSource source) {
        sources.remove(source);
    }

    private static void load(Context context) {
        File listFile = new File(AppConfig.getStorageDir(context, true), LIST_FILE);
        // With fetch off, the stored list shows only sounds already cached, so a start without
        // network still has them.
        if (listFile.isFile()) {
            try {
                publish(parse(readText(new FileInputStream(listFile)), false));
            } catch (Exception e) {
                // A bad stored file is only logged, and the network fetch below still runs.
                Log.w(TAG, "cannot read the stored sound list", e);
            }
        }
        String url = AppConfig.getSoundsUrl(context);
        HttpURLConnection connection = null;
        try {
            // Any failure from here on lands in the one catch below, leaving the last published
            // list in place.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (AppConfig.userAgent != null) {
                connection.setRequestProperty("User-Agent", AppConfig.userAgent);
            }
            int code = connection.getResponseCode();
            // A non-200 reply throws here, before the stored file is touched.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String text = readText(connection.getInputStream());
            // Parsing comes before the write, so invalid JSON throws and the old stored list
            // survives; with fetch on, this also blocks the executor while missing files download.
            Sound[] loaded = parse(text, true);
            // The raw text is saved, not the filtered result, so the next start filters it again
            // against the cache.
            OutputStream out = new FileOutputStream(listFile);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                IoUtils.closeQuietly(out);
            }
            // Runs only after the write succeeded; a failed write skips this publish.
            publish(loaded);
        } catch (Exception e) {
            Log.w(TAG, "cannot load the sound list from " + url, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sounds whose icon and audio are cached; with fetch, missing files are downloaded first.
     */
    private static Sound[] parse(String text, boolean fetch) throws JSONException {
        // Text that is not a JSON array, or an element that is not an object, throws and drops the
        // whole list.
        JSONArray array = new JSONArray(text);
        List<Sound> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Sound sound = new Sound();
            // A missing key gives the null fallback, which the check below turns into a skipped
            // entry.
            sound.id = o.optString("id", null);
            sound.sponsored = o.optBoolean("sponsored", false);
            sound.imageUrl = o.optString("image", null);
            sound.iconUrl = sound.imageUrl;
            sound.soundUrl = o.optString("sound", null);
            sound.soundId = sound.id;
            sound.name = o.optString("name", "");
            // The check comes after the fields are filled; an entry lacking id, image or sound is
            // skipped without any download.
            if (sound.id == null || sound.imageUrl == null || sound.soundUrl == null) {
                continue;
            }
            try {
                // An IOException is caught per entry, so a failed download affects only this
                // sound.
                if (fetch) {
                    sound.file = Downloader.fetch(sound.imageUrl, null);
                    Downloader.fetch(sound.soundUrl, null);
                } else {
                    // Offline the icon file counts only if the audio is also cached; otherwise
                    // file is cleared and the entry is left out.
                    sound.file = Downloader.getCachedFile(sound.imageUrl);
                    if (Downloader.getCachedFile(sound.soundUrl) == null) {
                        sound.file = null;
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "cannot fetch sound " + sound.id, e);
            }
            // Example: three entries, one with no "sound" key and one whose icon is not cached,
            // give a one-element array.
            if (sound.file != null) {
                list.add(sound);
            }
        }
        return list.toArray(new Sound[0]);
    }

    private static void publish(final Sound[] loaded) {
        // Posting keeps every write to sounds and every listener call on the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sounds = loaded;
                // A copy is iterated so a listener that unregisters inside setSounds does not
                // break the loop.
                for (SoundSource source : new ArrayList<>(sources)) {
                    source.setSounds(loaded);
                }
            }
        });
    }

    /**
     * Reads the whole stream as UTF-8 and closes it even when reading throws.
     */
    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IoUtils.copy(in, out);
            return out.toString("UTF-8");
        } finally {
            IoUtils.closeQuietly(in);
        }
    }
}
