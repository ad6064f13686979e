package ui_Controller.state;

/** The title and description being edited for one live platform. Never null: the screen measures them. */
public class PlatformDraft {
	private String title = "";
	private String description = "";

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
}
