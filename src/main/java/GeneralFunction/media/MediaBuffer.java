package GeneralFunction.media;

public class MediaBuffer {
}
