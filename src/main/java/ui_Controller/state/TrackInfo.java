/*
 * Plain record of one track: label, start and end indices (both -1 at first), path and flags.
 */
package ui_Controller.state;

public class TrackInfo {

	public String label;
	public int endIndex = -1;
	public int startIndex = -1;
	public String path = null;
	public boolean visible = true;
	public boolean selected = false;
}
