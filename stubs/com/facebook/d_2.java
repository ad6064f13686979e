// Stand-in for the Facebook SDK's session type (not served); only SessionHolder names it.
package com.facebook;

public class d_2 {
}
