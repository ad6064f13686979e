package GeneralFunction.media;

public class MediaInfo {
}
