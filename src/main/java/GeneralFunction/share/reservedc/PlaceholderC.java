/*
 * Declares an empty public class with no fields or methods.
 */
package GeneralFunction.share.reservedc;

public class PlaceholderC {
}
