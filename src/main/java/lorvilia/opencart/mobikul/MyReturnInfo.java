/*
 * Holds one return's summary strings; the constructor takes date last, after name and status, not
 * in field order.
 */
package lorvilia.opencart.mobikul;

class MyReturnInfo {
    String returnId, orderId;
    String date, name, status;

    MyReturnInfo(String return_id, String order_id, String name, String status, String date) {
        this.returnId = return_id;
        this.orderId = order_id;
        this.date = date;
        this.name = name;
        this.status = status;
    }
}
