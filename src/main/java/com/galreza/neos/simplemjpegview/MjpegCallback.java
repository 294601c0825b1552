package com.galreza.neos.simplemjpegview;

/**
 * A client receives the state 3 when a frame read fails and the thread stops.
 */
public interface MjpegCallback {

	/**
	 * To be implemented by the callback client of a MjpegView. Called whenever
	 * the player changes state.
	 * 
	 * @param state
	 *            integer specifying the player state
	 */
	void onStateChange(int state);

}
