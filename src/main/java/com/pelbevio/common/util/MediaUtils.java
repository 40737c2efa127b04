/*
 * Finds an audio file's length by opening it with MediaPlayer and then releasing the player. It
 * returns whole seconds, rounded up, or 0 when the file is absent or cannot be opened.
 */
package com.pelbevio.common.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

public class MediaUtils {
    /**
     * 获取音频文件时长（秒）
     * @param context
     * @param mediaPath
     * @return
     */
    public static int getAudioDurationSeconds(Context context, String mediaPath){
        if(new File(mediaPath).exists()){
            try{
                MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.parse(mediaPath));
                try {
                    // Rounds up, so 2,001 ms gives 3. The finally block releases the player after
                    // the value has been computed.
                    return (int)Math.ceil(mediaPlayer.getDuration() / 1000.0f);
                } finally {
                    mediaPlayer.release();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return 0;
    }
}
