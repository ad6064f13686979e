package GeneralFunction.playback;

/** Held in a state field only; nothing else uses it. */
public class PlaybackSource {
}
