package GeneralFunction.media;

public class MediaList {
}
