/*
 * Frees each notification-sound MediaPlayer created by MainReceiver once it has finished playing.
 */
package com.ralrolix.gfax;

import android.media.MediaPlayer;

class SoundCompletionListener implements MediaPlayer.OnCompletionListener {
	final MainReceiver mainReceiver;
	SoundCompletionListener(final MainReceiver mainReceiver){
		this.mainReceiver=mainReceiver;
	}
	
    @Override
    public void onCompletion(MediaPlayer player) { player.release(); }
}
