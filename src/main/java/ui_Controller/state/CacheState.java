package ui_Controller.state;

/** Held in a state field only; nothing else uses it. */
public class CacheState {
}
