/*
 * A plain holder that groups four string values for one attribute option, and the constructor
 * copies each argument into a public, mutable field.
 */
package lorvilia.opencart.mobikul;

// Holds data specific to an attribute option
public class AttributeOptions
{
    public String attributeCode;
    public String attributeOptionLabel;
    public String attributeOptionId;
    /**
     * Kept as a String rather than a number, so callers must parse it before doing arithmetic.
     */
    public String productCount;

    public AttributeOptions(String p_attributeCode, String p_attributeOptionLabel, String p_attributeOptionId, String p_productCount)
    {
        attributeCode = p_attributeCode;
        attributeOptionLabel = p_attributeOptionLabel;
        attributeOptionId = p_attributeOptionId;
        productCount = p_productCount;

    }
}
