/*
 * Plays short voice clips from raw resources through a SoundPool that has a single stream. The
 * constructor preloads every known clip, and sound() caches the pool's sample id per resource so
 * each clip is loaded once. play starts a clip, playNow cuts off the current clip and any queued
 * ones, and playAll queues a list on the main handler 700 ms apart.
 */
package su.zenlebex.client158_Anjivoditelskiyterminal.service;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import su.zenlebex.client158_Anjivoditelskiyterminal.R;

/** Голосовые подсказки из res/raw */
public class SoundPlayer {
    /** Пауза между клипами при последовательном воспроизведении */
    private static final long CLIP_MS = 700;
    private static final int[] DIGITS = {R.raw.d0, R.raw.d1, R.raw.d2, R.raw.d3, R.raw.d4,
            R.raw.d5, R.raw.d6, R.raw.d7, R.raw.d8, R.raw.d9};

    public final Sounds sounds = new Sounds();

    private final Context context;
    /**
     * One stream at most, so clips never overlap.
     */
    private final SoundPool pool = new SoundPool.Builder().setMaxStreams(1).build();
    private final Map<Integer, Integer> loaded = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stream id of the last play, which playNow stops.
     */
    private int stream;

    public static class Sounds {
        public int hello() {
            return R.raw.hello;
        }

        public int pricePrefix() {
            return R.raw.price;
        }

        public int thanks() {
            return R.raw.thanks;
        }

        /** Клип на каждую цифру суммы в целых единицах */
        public List<Integer> amount(double amount) {
            List<Integer> clips = new ArrayList<>();

            // The amount is first rounded to whole units: 1234.6 becomes 1235, which gives the
            // clips d1, d2, d3, d5.
            for (char c : Long.toString(Math.round(amount)).toCharArray()) {
                clips.add(DIGITS[c - '0']);
            }

            return clips;
        }
    }

    public SoundPlayer(Context context) {
        this.context = context;

        for (int id : new int[]{R.raw.hello, R.raw.price, R.raw.thanks, R.raw.order_sound}) {
            sound(id);
        }

        for (int id : DIGITS) {
            sound(id);
        }
    }

    private synchronized int sound(int resId) {
        Integer id = loaded.get(resId);

        if (id == null) {
            id = pool.load(context, resId, 1);
            loaded.put(resId, id);
        }

        return id;
    }

    public synchronized void play(int resId) {
        stream = pool.play(sound(resId), 1f, 1f, 1, 0, 1f);
    }

    public synchronized void playNow(int resId) {
        // Clears the clips queued by playAll, then stops the one that is sounding.
        handler.removeCallbacksAndMessages(null);
        pool.stop(stream);
        play(resId);
    }

    public void playAll(List<Integer> clips) {
        long delay = 0;

        for (int id : clips) {
            // Clip n starts at n × 700 ms, so three clips start at 0, 700 and 1400 ms.
            handler.postDelayed(() -> play(id), delay);
            delay += CLIP_MS;
        }
    }

    /** Клип по имени ресурса: "orderSound" ищется как raw/order_sound */
    public void playNamed(String name) {
        // Camel case becomes snake case, so orderSound gives order_sound; getIdentifier returns 0
        // when no such raw resource exists, and then nothing plays.
        String res = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
        int id = context.getResources().getIdentifier(res, "raw", context.getPackageName());

        if (id != 0) {
            play(id);
        }
    }
}
