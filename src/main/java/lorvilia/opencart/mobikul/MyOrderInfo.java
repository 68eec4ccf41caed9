/*
 * Holds one order's summary as strings; the constructor sets every field except canReorder, which
 * stays null until assigned directly.
 */
package lorvilia.opencart.mobikul;

class MyOrderInfo {
    String order_id;
    String date, customer, status, order_total, no_of_products;
    String canReorder;

    MyOrderInfo(String order_id, String date, String customer, String status, String order_total, String no_of_products) {
        this.order_id = order_id;
        this.date = date;
        this.customer = customer;
        this.status = status;
        this.order_total = order_total;
        this.no_of_products = no_of_products;
    }
}
