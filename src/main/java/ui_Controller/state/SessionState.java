/*
 * Groups one session's PlayerState with three MediaBuffers, one each for phone, SD card and album
 * storage, all created with the session. AppState.reset() replaces the whole session.
 */
package ui_Controller.state;

import GeneralFunction.media.MediaBuffer;
import GeneralFunction.media.MediaInfo;

public class SessionState {

	public PlayerState viewState = new PlayerState();
	public int mode = 1;
	public int count = 0;
	public MediaInfo mediaInfo = null;
	public boolean paused = false;
	public boolean ready = false;
	public MediaBuffer phoneBuffer = new MediaBuffer(MediaBuffer.PHONE);
	public MediaBuffer sdCardBuffer = new MediaBuffer(MediaBuffer.SD_CARD);
	public MediaBuffer albumBuffer = new MediaBuffer(MediaBuffer.ALBUM);
}
