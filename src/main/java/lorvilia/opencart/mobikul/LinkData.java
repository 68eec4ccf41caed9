package lorvilia.opencart.mobikul;

class LinkData {

    int id;
    int linkDataId;
    String linkTitle;
    Double price;
    String formatedPrice;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * 
     * @return
     *     The linkDataId
     */
    public int getLinkDataId() {
        return linkDataId;
    }

    /**
     * 
     * @param linkDataId
     *     The linkDataId
     */
    public void setLinkDataId(int linkDataId) {
        this.linkDataId = linkDataId;
    }

    /**
     * 
     * @return
     *     The linkTitle
     */
    public String getLinkTitle() {
        return linkTitle;
    }

    /**
     * 
     * @param linkTitle
     *     The linkTitle
     */
    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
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
     *     The formatedPrice
     */
    public String getFormatedPrice() {
        return formatedPrice;
    }

    /**
     * 
     * @param formatedPrice
     *     The formatedPrice
     */
    public void setFormatedPrice(String formatedPrice) {
        this.formatedPrice = formatedPrice;
    }

    /**
     * 
     * @param id
     *     The id
     * @param linkDataId
     *     The linkDataId
     * @param linkTitle
     *     The linkTitle
     * @param price
     *     The price
     * @param formatedPrice
     *     The formatedPrice
     */
    public LinkData(int id, int linkDataId, String linkTitle, Double price, String formatedPrice) {
        this.id = id;
        this.linkDataId = linkDataId;
        this.linkTitle = linkTitle;
        this.price = price;
        this.formatedPrice = formatedPrice;
    }
}
