/*
 * Defines the player contract the library's engine wrappers implement, so callers drive playback
 * and receive callbacks through one type whichever engine is behind it; PlayerType names that
 * engine. Listeners receive the IPlayer itself, and the boolean from OnErrorListener is what a
 * wrapper hands back to its engine.
 */
package ru.drarira.stblib;

import android.content.Context;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.io.IOException;

public interface IPlayer {
    enum PlayerType {Native, Exo, IJK}

    interface OnCompletionListener {
        void onCompleted(IPlayer mp);
    }

    interface OnPreparedListener {
        void onPrepared(IPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IPlayer mp, int what, int extra);
    }

    interface OnSeekCompleteListener {
        void onSeekCompleted(IPlayer mp);
    }

    void pause();

    void start();

    void stop();

    int getDuration();

    void seekTo(int ms);

    int getCurrentPosition();

    void reset();

    void release();

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setDisplay(SurfaceHolder holder);

    void setDataSource(Context ctx, Uri v) throws IOException;

    void prepareAsync();

    PlayerType getType();
}
