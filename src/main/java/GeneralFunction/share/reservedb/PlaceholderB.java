/*
 * Declares an empty public class with no fields or methods.
 */
package GeneralFunction.share.reservedb;

public class PlaceholderB {
}
