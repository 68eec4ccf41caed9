package lorvilia.opencart.mobikul;

// Holds data specific to an attribute
public class AttributeData{
    public String attributeLabel;

    public AttributeData(String p_attributeLabel){
        attributeLabel = p_attributeLabel ;
    }
}
