/*
 * Holds only a private tag constant built from the class name.
 */
package GeneralFunction.video;

public class LogTag {

    private static final String TAG = LogTag.class.getSimpleName();
}
