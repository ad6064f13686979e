package GeneralFunction.transfer;

/** Held in a state field only; nothing else uses it. */
public class DataReader {
}
