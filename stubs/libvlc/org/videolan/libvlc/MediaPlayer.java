// Stand-in for libVLC's MediaPlayer (the native engine cannot load on the JVM): it decodes nothing, but opens the address, reports Playing, a clock-driven position and EndReached at a WAV's length, or EncounteredError, on the main thread.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {

    public static class Event {
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;
        private final float buffering;

        Event(int type, float buffering) {
            this.type = type;
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public enum ScaleType {
        SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final LibVLC libVLC;
    private final Handler main = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    /** Set once the media has been opened; -1 until then or when it failed. */
    private long length = -1;
    private boolean opened;
    /** True while the worker thread opens the media; playWhenOpened says whether to start then. */
    private boolean opening;
    private boolean playWhenOpened;
    private boolean playing;
    /** Position at startedAt (uptime); the position moves on from it while playing. */
    private long baseTime;
    private long startedAt;
    private float rate = 1f;
    /** Bumped by every new media or stop, so a late open or end from before is dropped. */
    private int generation;
    private final Runnable endTask = this::onEnd;
    private final List<TrackDescription> audioTracks = new ArrayList<>();
    private int audioTrack = -1;
    private int spuTrack = -1;
    private ScaleType scaleType = ScaleType.SURFACE_BEST_FIT;
    private VLCVideoLayout layout;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        stopClock();
        generation++;
        this.media = media;
        opened = false;
        opening = false;
        length = -1;
        baseTime = 0;
        audioTracks.clear();
        audioTrack = -1;
        spuTrack = -1;
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        if (media == null || playing) return;
        playWhenOpened = true;
        if (opening) return;
        if (opened) {
            startClock();
            post(Event.Playing, 0f);
            return;
        }
        final int gen = generation;
        final Uri uri = media.uri;
        opening = true;
        post(Event.Opening, 0f);
        post(Event.Buffering, 0f);
        Thread opener = new Thread(() -> {
            long found;
            try {
                found = open(uri);
            } catch (IOException | RuntimeException e) {
                main.post(() -> {
                    if (gen != generation) return;
                    opening = false;
                    emit(Event.EncounteredError, 0f);
                });
                return;
            }
            final long mediaLength = found;
            main.post(() -> {
                if (gen != generation) return;
                opening = false;
                opened = true;
                length = mediaLength;
                // Once opened, the track list here is always a disable entry plus one track, where
                // libVLC lists the tracks it finds in the media.
                audioTracks.add(new TrackDescription(-1, "Disable"));
                audioTracks.add(new TrackDescription(1, "Track 1"));
                audioTrack = 1;
                emit(Event.Buffering, 100f);
                if (!playWhenOpened) {
                    emit(Event.Paused, 0f);
                    return;
                }
                startClock();
                emit(Event.Playing, 0f);
            });
        }, "libvlc-standin-open");
        opener.setDaemon(true);
        opener.start();
    }

    public void pause() {
        playWhenOpened = false;
        if (!playing) return;
        stopClock();
        post(Event.Paused, 0f);
    }

    public void stop() {
        boolean wasActive = playing || opened || opening;
        stopClock();
        generation++;
        opened = false;
        opening = false;
        baseTime = 0;
        if (wasActive) post(Event.Stopped, 0f);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        if (media == null) return -1;
        long time = baseTime;
        if (playing) time += (long) ((SystemClock.uptimeMillis() - startedAt) * rate);
        return length > 0 ? Math.min(time, length) : time;
    }

    public void setTime(long time) {
        baseTime = Math.max(0, length > 0 ? Math.min(time, length) : time);
        startedAt = SystemClock.uptimeMillis();
        if (playing) scheduleEnd();
    }

    public long getLength() {
        return length;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        baseTime = getTime();
        startedAt = SystemClock.uptimeMillis();
        this.rate = rate;
        if (playing) scheduleEnd();
    }

    public void setVideoScale(ScaleType type) {
        scaleType = type;
    }

    public ScaleType getVideoScale() {
        return scaleType;
    }

    public TrackDescription[] getAudioTracks() {
        return audioTracks.isEmpty() ? null : audioTracks.toArray(new TrackDescription[0]);
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setAudioTrack(int index) {
        for (TrackDescription t : audioTracks) {
            if (t.id == index) {
                audioTrack = index;
                return true;
            }
        }
        return false;
    }

    /** The stand-in reads no embedded subtitle tracks. */
    public TrackDescription[] getSpuTracks() {
        return null;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setSpuTrack(int index) {
        // Only a negative id, which turns subtitles off, succeeds here; libVLC selects the
        // embedded subtitle track that is asked for.
        if (index >= 0) return false;
        spuTrack = index;
        return true;
    }

    public boolean addSlave(int type, Uri uri, boolean select) {
        // Subtitle slaves get false in this stub, unlike libVLC, which adds them as a subtitle
        // track.
        if (type != Media.Slave.Type.Audio) return false;
        int id = audioTracks.size() + 1;
        if (audioTracks.isEmpty()) audioTracks.add(new TrackDescription(-1, "Disable"));
        audioTracks.add(new TrackDescription(id, uri.getLastPathSegment() == null ? "Track " + id : uri.getLastPathSegment()));
        if (select) audioTrack = id;
        return true;
    }

    /**
     * Nothing is drawn: the layout is only kept, while libVLC renders the video into it.
     */
    public void attachViews(VLCVideoLayout layout, DisplayManager displayManager, boolean enableSubtitles, boolean useTextureView) {
        this.layout = layout;
    }

    public void detachViews() {
        layout = null;
    }

    public void release() {
        stopClock();
        generation++;
        listener = null;
        media = null;
        layout = null;
    }

    private void startClock() {
        startedAt = SystemClock.uptimeMillis();
        playing = true;
        scheduleEnd();
    }

    private void stopClock() {
        if (playing) baseTime = getTime();
        playing = false;
        main.removeCallbacks(endTask);
    }

    private void scheduleEnd() {
        main.removeCallbacks(endTask);
        if (length > 0) main.postDelayed(endTask, Math.max(0L, (long) ((length - getTime()) / rate)));
    }

    private void onEnd() {
        if (!playing) return;
        baseTime = length;
        playing = false;
        emit(Event.EndReached, 0f);
    }

    private void post(int type, float buffering) {
        final int gen = generation;
        main.post(() -> {
            if (gen == generation || type == Event.Stopped) emit(type, buffering);
        });
    }

    private void emit(int type, float buffering) {
        EventListener l = listener;
        if (l != null) l.onEvent(new Event(type, buffering));
    }

    /**
     * Opens the address and returns the media length in ms from a WAV header, or -1 when it is not
     * known. Throws when the address cannot be read.
     */
    private long open(Uri uri) throws IOException {
        String scheme = uri.getScheme() == null ? "file" : uri.getScheme();
        InputStream in;
        HttpURLConnection connection = null;
        if (scheme.equals("http") || scheme.equals("https")) {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Of the media options only the user agent is applied, and only to HTTP requests;
            // libVLC applies the other options too.
            for (String option : media.options) {
                if (option.startsWith(":http-user-agent=")) connection.setRequestProperty("User-Agent", option.substring(17));
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                connection.disconnect();
                throw new IOException("HTTP " + code);
            }
            in = connection.getInputStream();
        } else if (scheme.equals("file")) {
            in = new FileInputStream(new File(uri.getPath()));
        } else {
            in = libVLC.context.getContentResolver().openInputStream(uri);
            if (in == null) throw new IOException("cannot open " + uri);
        }
        try {
            byte[] head = new byte[4096];
            int read = 0;
            while (read < head.length) {
                int n = in.read(head, read, head.length - read);
                if (n < 0) break;
                read += n;
            }
            if (read == 0) throw new IOException("empty media");
            // The length comes only from a WAV header, so any other media reports -1, where libVLC
            // finds the length of the media it can read.
            return wavLength(head, read);
        } finally {
            in.close();
            if (connection != null) connection.disconnect();
        }
    }

    private static long wavLength(byte[] b, int n) {
        if (n < 12 || !tag(b, 0, "RIFF") || !tag(b, 8, "WAVE")) return -1;
        long byteRate = 0;
        int pos = 12;
        while (pos + 8 <= n) {
            long size = le32(b, pos + 4);
            if (tag(b, pos, "fmt ") && pos + 20 <= n) byteRate = le32(b, pos + 16);
            if (tag(b, pos, "data")) {
                if (byteRate <= 0 || size <= 0 || size == 0xFFFFFFFFL) return -1;
                return size * 1000L / byteRate;
            }
            if (size >= n) break;
            pos += 8 + (int) size + (int) (size & 1);
        }
        return -1;
    }

    private static boolean tag(byte[] b, int at, String tag) {
        for (int i = 0; i < 4; i++) if (b[at + i] != tag.charAt(i)) return false;
        return true;
    }

    private static long le32(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }
}
