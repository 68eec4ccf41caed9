package lorvilia.opencart.mobikul;

// Holds data specific to an attribute
public class Attributes{
    public String attributeLabel;

    public Attributes(String p_attributeLabel){
        attributeLabel = p_attributeLabel ;
    }
}
