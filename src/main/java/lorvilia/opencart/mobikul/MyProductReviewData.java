/*
 * Holds one product review's listing details as plain strings, each set once by the constructor in
 * parameter order and read directly within the package.
 */
package lorvilia.opencart.mobikul;

class MyProductReviewData {
    String key;
    String productName;
    String date;
    String description, productId, productType;

    MyProductReviewData(String key, String productName, String date, String description, String productId, String productType) {
        this.key = key;
        this.productName = productName;
        this.date = date;
        this.description = description;
        this.productId = productId;
        this.productType = productType;
    }
}
