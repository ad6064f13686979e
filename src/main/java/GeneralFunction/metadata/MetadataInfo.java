/*
 * Plain holder for the three strings that MetadataWriter writes as text boxes. Any field left null
 * is written as empty text.
 */
package GeneralFunction.metadata;

/** What a recording says about the camera that made it. */
public class MetadataInfo {
    public String serialNumber;
    public String firmwareVersion;
    public String productName;
}
