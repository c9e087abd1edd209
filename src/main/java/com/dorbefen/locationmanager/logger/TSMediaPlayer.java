package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

import com.dorbefen.locationmanager.config.TSConfig;

/** Plays the SDK's debug sounds (raw resources named by the caller) while {@code logger.debug} is on. */
public class TSMediaPlayer {
    public static final TSMediaPlayer INSTANCE = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return INSTANCE;
    }

    /** Plays the raw resource {@code soundName} when debug is on; an unknown name does nothing. */
    public void debug(Context context, String soundName) {
        if (!TSConfig.getInstance(context).logger().debug) return;
        int id = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
        if (id == 0) {
            TSLog.logger.warn(TSLog.warn("TSMediaPlayer: no sound named " + soundName));
            return;
        }
        try {
            MediaPlayer player = MediaPlayer.create(context, id);
            if (player == null) return;
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        } catch (Exception e) {
            TSLog.logger.warn(TSLog.warn("TSMediaPlayer: failed to play " + soundName), e);
        }
    }
}
