package ThirdParty.stream;

/** Held in a state field only; nothing else uses it. */
public class StreamReader {
}
