/*
 * Four private fields behind getter and setter pairs. Setting a text leaves its custom flag
 * unchanged, so callers set the flag themselves.
 */
package ui_Controller.state;

/**
 * A live title and description, the one being edited or a saved one; a saved one is flagged where
 * the user changed it from the default. Never null: the screen measures them.
 */
public class PlatformDraft {
	/**
	 * Texts start empty and flags false, so a new draft reads as the defaults, unchanged.
	 */
	private String title = "";
	private String description = "";
	private boolean customTitle = false;
	private boolean customDescription = false;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean hasCustomTitle() {
		return customTitle;
	}

	public void setCustomTitle(boolean customTitle) {
		this.customTitle = customTitle;
	}

	public boolean hasCustomDescription() {
		return customDescription;
	}

	public void setCustomDescription(boolean customDescription) {
		this.customDescription = customDescription;
	}
}
