/*
 * Holds a configurable product's attribute list, template string, base price as both an int and
 * formatted text, product id, choose text and tax configuration JSONObject. The constructor fills
 * all seven fields at once, and each field also has its own getter and setter. Getters return the
 * stored references directly, so edits to the returned list or JSONObject change this object.
 */
package lorvilia.opencart.mobikul;

import java.util.List;

import org.json.JSONObject;

public class ConfigurableProductData {
    List<AttributeData> attributesList;
    String template;
    /**
     * basePrice is an int, so it holds whole numbers only, while the display text is kept
     * separately in formatedBasePrice.
     */
    int basePrice, productId;
    String formatedBasePrice, chooseText;
    JSONObject taxConfig;

    public ConfigurableProductData(List<AttributeData> attributesList, String template, int basePrice, String formatedBasePrice, int productId, String chooseText, JSONObject taxConfig) {
        this.attributesList = attributesList;
        this.template = template;
        this.basePrice = basePrice;
        this.formatedBasePrice = formatedBasePrice;
        this.productId = productId;
        this.chooseText = chooseText;
        this.taxConfig = taxConfig;
    }

    /**
     * Returns attributesList unchanged, which is null if the constructor or setAttributes received
     * null.
     */
    public List<AttributeData> getAttributes() {
        return attributesList;
    }

    public void setAttributes(List<AttributeData> attributesList) {
        this.attributesList = attributesList;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public int getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(int basePrice) {
        this.basePrice = basePrice;
    }

    public String getFormattedBasePrice() {
        return formatedBasePrice;
    }

    public void setFormattedBasePrice(String formatedBasePrice) {
        this.formatedBasePrice = formatedBasePrice;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getChooseText() {
        return chooseText;
    }

    public void setChooseText(String chooseText) {
        this.chooseText = chooseText;
    }

    /**
     * Returns the same JSONObject that was passed in, so changes made through it affect this
     * object.
     */
    public JSONObject getTaxConfig() {
        return taxConfig;
    }

    public void setTaxConfig(JSONObject taxConfig) {
        this.taxConfig = taxConfig;
    }
}
