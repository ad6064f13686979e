package GeneralFunction.Player.player;

/** Held in a state field only; nothing else uses it. */
public class VideoPlayer {
}
