/*
 * Holds one process-wide, mutable static d_2 reference that has no synchronization.
 */
package GeneralFunction.share.session;

import com.facebook.d_2;

public class SessionHolder {
    public static d_2 session;
}
