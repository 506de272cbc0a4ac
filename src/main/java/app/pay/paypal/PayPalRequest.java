/*
 * Stores the order id with null kept as "", so PayManager's blank check treats it as missing. It
 * also holds an int id, which defaults to 0 and which getPayId and setPayId read and write as an
 * alias.
 */
package app.pay.paypal;

/** A PayPal payment: the server's PayPal order id (paypalConfig.orderId) and the recharge's id. */
public class PayPalRequest {

    private String orderId = "";
    private int id;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId == null ? "" : orderId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPayId() {
        return getId();
    }

    public void setPayId(int payId) {
        setId(payId);
    }
}
