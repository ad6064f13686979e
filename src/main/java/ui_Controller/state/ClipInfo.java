/*
 * Plain holder for one clip's frame range, track, layer, flags and media source, with no logic.
 */
package ui_Controller.state;

import GeneralFunction.media.MediaList;

public class ClipInfo {

	public int startFrame = 0;
	public int endFrame = 0;
	public int trackIndex = -1;
	public int layer = 0;
	public boolean locked = false;
	public boolean muted = false;
	public boolean hidden = false;
	public MediaList source = null;
}
