package lorvilia.opencart.shop;

/** Product reviews and their ratings. */
class Reviews {
    static void register(final ShopServer shop) {
    }
}
