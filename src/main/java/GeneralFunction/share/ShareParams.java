/*
 * A mutable bag that the caller fills; nothing here checks it. ShareHelper.share reads only uris,
 * extraUris, dataType and action from it, while sendRequest hands the whole object to
 * WeiboShareHelper.
 */
package GeneralFunction.share;

import android.net.Uri;

import java.util.ArrayList;

/**
 * What to share. The Weibo upload and card read title, description, thumbPath, url, filePath and
 * actionCode (36865 post, 36866 cancel); the share to other apps reads the paths, the content URIs,
 * dataType (4097 image, 4098 video, 4101 several) and action.
 */
public class ShareParams {
    public String title;
    public String description;
    public String thumbPath;
    public String url;
    public String filePath;
    public int actionCode;

    public ArrayList<String> filePaths;
    public ArrayList<String> extraFilePaths;
    public ArrayList<Uri> uris;
    public ArrayList<Uri> extraUris;
    public int originType;
    public int dataType;
    public String imagePath;
    public String videoPath;
    public int action;

    public ArrayList<String> attachNames;
    public ArrayList<String> attachValues;
    public ArrayList<String> extraNames;
    public ArrayList<String> extraValues;
    public int commandType;
    public int commandCode;
}
