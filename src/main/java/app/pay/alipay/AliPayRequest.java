/*
 * Holds one order string under three pairs of accessor names, all reading and writing the same
 * field. A null is stored as "", so getOrderString never returns null and PayManager's blank check
 * treats it as missing.
 */
package app.pay.alipay;

/** An Alipay payment: the signed order string the server made for the recharge (createRecharge's aliConfig.order_str). */
public class AliPayRequest {

    private String orderString = "";

    public String getOrderString() {
        return orderString;
    }

    public void setOrderString(String orderString) {
        this.orderString = orderString == null ? "" : orderString;
    }

    public String getOrderStr() {
        return getOrderString();
    }

    public void setOrderStr(String orderStr) {
        setOrderString(orderStr);
    }

    public String getOrderInfo() {
        return getOrderString();
    }

    public void setOrderInfo(String orderInfo) {
        setOrderString(orderInfo);
    }
}
