package ui_Controller.CustomWidget.thumbnail.strip;

/** Held in a state field only; nothing else uses it. */
public class ThumbnailAdapter {
}
