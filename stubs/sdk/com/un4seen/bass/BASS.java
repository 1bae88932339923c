// Stand-in for the BASS audio library, whose native code and audio device can't be had here:
// it plays nothing, but reads each channel's URL in the background so that position, length,
// buffer and the end sync come from the real bytes.
package com.un4seen.bass;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BASS {

    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_SYNC_END = 2;
    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_PAUSED = 3;
    public static final int BASS_FILEPOS_DOWNLOAD = 1;
    public static final int BASS_FILEPOS_END = 2;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_FILEOPEN = 2;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    // No error.
    private static final int ERROR_NONE = 0;

    // The stream is taken to be 8 kHz 16-bit mono PCM: 16000 bytes a second.
    private static final long BYTES_PER_SECOND = 16000;

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 15000;
    private static final long TICK_MS = 20;

    private static final Map<Integer, Channel> CHANNELS = new ConcurrentHashMap<Integer, Channel>();
    private static final AtomicInteger NEXT_HANDLE = new AtomicInteger(1);
    private static final AtomicInteger NEXT_SYNC = new AtomicInteger(1);

    private static volatile int lastError = ERROR_NONE;

    private BASS() {
    }

    /**
     * Offset and flags are ignored here and no BASS_Init is needed, whereas the library fails with
     * BASS_ERROR_INIT before initialisation and starts the download at the given offset.
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags) {
        HttpURLConnection connection = null;
        InputStream in;
        long contentLength;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                connection.disconnect();
                lastError = BASS_ERROR_FILEOPEN;
                return 0;
            }
            contentLength = connection.getContentLengthLong();
            in = connection.getInputStream();
        } catch (Exception e) {
            if (connection != null) {
                connection.disconnect();
            }
            lastError = BASS_ERROR_FILEOPEN;
            return 0;
        }

        Channel channel = new Channel(NEXT_HANDLE.getAndIncrement(), connection, contentLength);
        CHANNELS.put(channel.handle, channel);
        channel.start(in);
        lastError = ERROR_NONE;
        return channel.handle;
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel channel = channel(handle);
        if (channel == null) {
            return false;
        }
        synchronized (channel) {
            long now = System.currentTimeMillis();
            if (restart) {
                channel.basePosition = 0;
                channel.endReached = false;
            } else {
                channel.basePosition = channel.position(now);
            }
            channel.since = now;
            channel.state = BASS_ACTIVE_PLAYING;
        }
        return true;
    }

    public static boolean BASS_ChannelPause(int handle) {
        Channel channel = channel(handle);
        if (channel == null) {
            return false;
        }
        synchronized (channel) {
            // Gives true even when the channel is not playing, a case hold leaves as it is; the
            // library's BASS_ChannelPause fails with an error code then.
            channel.hold(BASS_ACTIVE_PAUSED);
        }
        return true;
    }

    public static boolean BASS_ChannelStop(int handle) {
        Channel channel = channel(handle);
        if (channel == null) {
            return false;
        }
        synchronized (channel) {
            channel.hold(BASS_ACTIVE_STOPPED);
        }
        return true;
    }

    public static boolean BASS_StreamFree(int handle) {
        Channel channel = CHANNELS.remove(handle);
        if (channel == null) {
            lastError = BASS_ERROR_HANDLE;
            return false;
        }
        channel.free();
        lastError = ERROR_NONE;
        return true;
    }

    public static int BASS_ChannelIsActive(int handle) {
        Channel channel = channel(handle);
        if (channel == null) {
            return BASS_ACTIVE_STOPPED;
        }
        synchronized (channel) {
            channel.update(System.currentTimeMillis());
            // Stays playing while the position waits at the downloaded bytes, whereas the library
            // reports BASS_ACTIVE_STALLED while playback waits for data.
            return channel.state;
        }
    }

    /** Every sync is taken as an end sync (BASS_SYNC_END, the only one the app sets). */
    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Channel channel = channel(handle);
        if (channel == null) {
            return 0;
        }
        Sync sync = new Sync(NEXT_SYNC.getAndIncrement(), proc, user);
        synchronized (channel) {
            channel.syncs.add(sync);
        }
        return sync.handle;
    }

    public static long BASS_ChannelGetLength(int handle, int mode) {
        Channel channel = channel(handle);
        if (channel == null) {
            return -1;
        }
        // Mode is ignored and the length is the body's byte count, -1 with no error while unknown;
        // the library gives the decoded length in the requested unit and -1 with an error code
        // when it can't.
        return channel.length;
    }

    /**
     * Mode is ignored, and the position counts body bytes rather than decoded sample bytes.
     */
    public static long BASS_ChannelGetPosition(int handle, int mode) {
        Channel channel = channel(handle);
        if (channel == null) {
            return -1;
        }
        synchronized (channel) {
            return channel.update(System.currentTimeMillis());
        }
    }

    public static boolean BASS_ChannelSetPosition(int handle, long pos, int mode) {
        Channel channel = channel(handle);
        if (channel == null) {
            return false;
        }
        synchronized (channel) {
            long clamped = Math.max(0, Math.min(pos, channel.downloaded));
            channel.basePosition = clamped;
            channel.since = System.currentTimeMillis();
            long length = channel.length;
            if (length < 0 || clamped < length) {
                channel.endReached = false;
            }
        }
        return true;
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Channel channel = channel(handle);
        if (channel == null) {
            return -1;
        }
        // One fixed rate for every channel, whereas the library converts by the channel's own
        // sample format.
        return pos / (double) BYTES_PER_SECOND;
    }

    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        Channel channel = channel(handle);
        if (channel == null) {
            return -1;
        }
        if (mode == BASS_FILEPOS_DOWNLOAD) {
            return channel.downloaded;
        }
        if (mode == BASS_FILEPOS_END) {
            return channel.length;
        }
        // Other modes the library offers, such as BASS_FILEPOS_CURRENT or BASS_FILEPOS_BUFFER,
        // give -1 here.
        return -1;
    }

    /**
     * A single value shared by all threads, while the library keeps the last error per thread.
     */
    public static int BASS_ErrorGetCode() {
        return lastError;
    }

    private static Channel channel(int handle) {
        Channel channel = CHANNELS.get(handle);
        lastError = channel == null ? BASS_ERROR_HANDLE : ERROR_NONE;
        return channel;
    }

    private static final class Sync {
        final int handle;
        final SYNCPROC proc;
        final Object user;

        Sync(int handle, SYNCPROC proc, Object user) {
            this.handle = handle;
            this.proc = proc;
            this.user = user;
        }
    }

    private static final class Channel {
        final int handle;
        final HttpURLConnection connection;

        volatile long downloaded;
        // Content-Length when given, else the byte count once the body ends; -1 while unknown.
        volatile long length;
        volatile boolean bodyEnded;
        volatile boolean freed;

        // Guarded by this channel's lock.
        int state = BASS_ACTIVE_STOPPED;
        long basePosition;
        long since;
        boolean endReached;
        boolean endPending;
        final List<Sync> syncs = new ArrayList<Sync>();

        Channel(int handle, HttpURLConnection connection, long contentLength) {
            this.handle = handle;
            this.connection = connection;
            this.length = contentLength >= 0 ? contentLength : -1;
        }

        void start(final InputStream in) {
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    read(in);
                }
            }, "BASS reader " + handle);
            reader.setDaemon(true);
            reader.start();

            Thread ticker = new Thread(new Runnable() {
                @Override
                public void run() {
                    tick();
                }
            }, "BASS ticker " + handle);
            ticker.setDaemon(true);
            ticker.start();
        }

        private void read(InputStream in) {
            byte[] buffer = new byte[8192];
            try {
                int n;
                while (!freed && (n = in.read(buffer)) != -1) {
                    downloaded += n;
                }
            } catch (IOException e) {
                // A broken body ends the stream where the bytes stopped.
            }
            if (freed) {
                return;
            }
            long count = downloaded;
            if (length < 0 || count < length) {
                length = count;
            }
            bodyEnded = true;
            try {
                in.close();
            } catch (IOException e) {
                // Nothing more to read anyway.
            }
        }

        private void tick() {
            while (!freed) {
                List<Sync> toFire = null;
                synchronized (this) {
                    update(System.currentTimeMillis());
                    if (endPending) {
                        endPending = false;
                        toFire = new ArrayList<Sync>(syncs);
                    }
                }
                if (toFire != null) {
                    // Outside the lock: the procs may call back into BASS, even free this channel.
                    for (Sync sync : toFire) {
                        sync.proc.SYNCPROC(sync.handle, handle, 0, sync.user);
                    }
                }
                try {
                    Thread.sleep(TICK_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        // Caller holds the lock. Position at the given time while playing, never beyond the
        // downloaded bytes (playback waits for them instead of skipping ahead).
        long position(long now) {
            if (state != BASS_ACTIVE_PLAYING) {
                return basePosition;
            }
            long pos = basePosition + (now - since) * BYTES_PER_SECOND / 1000;
            long available = downloaded;
            if (pos > available) {
                basePosition = available;
                since = now;
                pos = available;
            }
            return pos;
        }

        // Caller holds the lock. Moves the clock on and stops the channel at the end of the body.
        long update(long now) {
            long pos = position(now);
            long total = length;
            if (state == BASS_ACTIVE_PLAYING && bodyEnded && total >= 0 && pos >= total) {
                pos = total;
                basePosition = total;
                since = now;
                state = BASS_ACTIVE_STOPPED;
                if (!endReached) {
                    endReached = true;
                    endPending = true;
                }
            }
            return pos;
        }

        // Caller holds the lock.
        void hold(int newState) {
            long now = System.currentTimeMillis();
            basePosition = update(now);
            since = now;
            if (state == BASS_ACTIVE_PLAYING || newState == BASS_ACTIVE_STOPPED) {
                state = newState;
            }
        }

        void free() {
            freed = true;
            synchronized (this) {
                state = BASS_ACTIVE_STOPPED;
                syncs.clear();
                endPending = false;
            }
            connection.disconnect();
        }
    }
}
