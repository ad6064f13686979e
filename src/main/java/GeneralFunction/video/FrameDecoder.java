package GeneralFunction.video;

/** Held in a state field only; nothing else uses it. */
public class FrameDecoder {
}
