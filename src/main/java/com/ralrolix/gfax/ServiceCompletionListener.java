/*
 * Releases a FaxService MediaPlayer as soon as its sound has finished, freeing the player's
 * resources.
 */
package com.ralrolix.gfax;

import android.media.MediaPlayer;

class ServiceCompletionListener implements MediaPlayer.OnCompletionListener {
	final FaxService service;
	ServiceCompletionListener(FaxService service){
		this.service=service;
	}
	
    /** Called when MediaPlayer is done playing audio */
    @Override
    public void onCompletion(MediaPlayer player) { player.release(); }
}
