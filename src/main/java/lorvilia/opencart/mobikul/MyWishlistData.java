/*
 * Plain holder for the text of one wishlist entry: name, sku, quantity, description, price,
 * product id, thumbnail and row position, all kept as strings and set once by the constructor.
 */
package lorvilia.opencart.mobikul;

class MyWishlistData {
    String productName;
    String sku;
    String qty;
    String description;
    String price;
    String productId;
    String thumbNail;
    String childViewPosition;

    MyWishlistData(String productName, String sku, String qty, String description, String price, String productId, String thumbNail, String childViewPosition) {
        this.productName = productName;
        this.sku = sku;
        this.qty = qty;
        this.description = description;
        this.price = price;
        this.productId = productId;
        this.thumbNail = thumbNail;
        this.childViewPosition = childViewPosition;
    }
}
