/*
 * Holds one selectable value of a bundle option: its ids, a title, quantity and default flags as
 * ints, and prices and quantities as boxed Doubles that may be null. Three constructors serve
 * callers that know both ids, only id, or neither; any id not passed stays 0. The fields are
 * package-visible, so code in the same package may read them directly as well as through the
 * accessors.
 */
package lorvilia.opencart.mobikul;

class MultiBundleOptionData {

    /**
     * Both id fields are plain ints, so a value of 0 cannot be told apart from an id that was
     * never set.
     */
    int id;
    int optionId;
    String title;
    /**
     * isQtyUserDefined and isDefault are stored exactly as given; nothing here checks that they
     * are 0 or 1.
     */
    int isQtyUserDefined;
    int isDefault;
    int optionValueId;
    String formattedPrice;
    Double price;
    /**
     * defaultQuantity and noOfQtyAddedByUser are kept apart, so the quantity entered by the user
     * can be changed through setNoOfQtyAddedByUser while the default stays as received.
     */
    Double defaultQuantity;
    Double noOfQtyAddedByUser;

    public int getOptionId() {
        return optionId;
    }

    public void setOptionId(int optionId) {
        this.optionId = optionId;
    }

    public MultiBundleOptionData(int id, int optionId, String title, int isQtyUserDefined, int isDefault, int optionValueId, String formattedPrice, Double price, Double defaultQuantity, Double noOfQtyAddedByUser) {
        this.id = id;
        this.optionId = optionId;
        this.title = title;
        this.isQtyUserDefined = isQtyUserDefined;
        this.isDefault = isDefault;
        this.optionValueId = optionValueId;
        this.formattedPrice = formattedPrice;
        this.price = price;
        this.defaultQuantity = defaultQuantity;
        this.noOfQtyAddedByUser = noOfQtyAddedByUser;


    }

    /**
     * Leaves optionId at 0; call setOptionId afterwards when the owning option is known.
     */
    public MultiBundleOptionData(int id, String title, int isQtyUserDefined, int isDefault, int optionValueId, String formattedPrice, Double price, Double defaultQuantity, Double noOfQtyAddedByUser) {
        this.id = id;
        this.title = title;
        this.isQtyUserDefined = isQtyUserDefined;
        this.isDefault = isDefault;
        this.optionValueId = optionValueId;
        this.formattedPrice = formattedPrice;
        this.price = price;
        this.defaultQuantity = defaultQuantity;
        this.noOfQtyAddedByUser = noOfQtyAddedByUser;


    }

    /**
     * Leaves both id and optionId at 0.
     */
    public MultiBundleOptionData(String title, int isQtyUserDefined, int isDefault, int optionValueId, String formattedPrice, Double price, Double defaultQuantity, Double noOfQtyAddedByUser) {
        this.title = title;
        this.isQtyUserDefined = isQtyUserDefined;
        this.isDefault = isDefault;
        this.optionValueId = optionValueId;
        this.formattedPrice = formattedPrice;
        this.price = price;
        this.defaultQuantity = defaultQuantity;
        this.noOfQtyAddedByUser = noOfQtyAddedByUser;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns null when null was passed in; unboxing the result to a double would then throw
     * NullPointerException.
     */
    public Double getNoOfQtyAddedByUser() {
        return noOfQtyAddedByUser;
    }

    public void setNoOfQtyAddedByUser(Double noOfQtyAddedByUser) {
        this.noOfQtyAddedByUser = noOfQtyAddedByUser;
    }

    /**
     * 
     * @return
     *     The title
     */
    public String getTitle() {
        return title;
    }

    /**
     * 
     * @param title
     *     The title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * 
     * @return
     *     The isQtyUserDefined
     */
    public int getIsQtyUserDefined() {
        return isQtyUserDefined;
    }

    /**
     * 
     * @param isQtyUserDefined
     *     The is_qty_user_defined
     */
    public void setIsQtyUserDefined(int isQtyUserDefined) {
        this.isQtyUserDefined = isQtyUserDefined;
    }

    /**
     * 
     * @return
     *     The isDefault
     */
    public int getIsDefault() {
        return isDefault;
    }

    /**
     * 
     * @param isDefault
     *     The is_default
     */
    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;

    }

    /**
     * 
     * @return
     *     The optionValueId
     */
    public int getOptionValueId() {
        return optionValueId;
    }

    /**
     * 
     * @param optionValueId
     *     The option_value_id
     */
    public void setOptionValueId(int optionValueId) {
        this.optionValueId = optionValueId;
    }

    /**
     * 
     * @return
     *     The formattedPrice
     */
    public String getFormattedPrice() {
        return formattedPrice;
    }

    /**
     * 
     * @param formattedPrice
     *     The formatted_price
     */
    public void setFormattedPrice(String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    /**
     * 
     * @return
     *     The price
     */
    public Double getPrice() {
        return price;
    }

    /**
     * 
     * @param price
     *     The price
     */
    public void setPrice(Double price) {
        this.price = price;
    }

    /**
     * 
     * @return
     *     The defaultQuantity
     */
    public Double getDefaultQuantity() {
        return defaultQuantity;
    }

    /**
     * 
     * @param defaultQuantity
     *     The default_quantity
     */
    public void setDefaultQuantity(Double defaultQuantity) {
        this.defaultQuantity = defaultQuantity;
    }

}
