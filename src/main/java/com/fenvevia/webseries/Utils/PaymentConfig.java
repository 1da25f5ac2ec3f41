/*
 * Plain holder that Gson fills from the JSON keys matching these field names.
 */
package com.fenvevia.webseries.Utils;

/**
 * The multi-gateway configuration: where the checkout opens and where a transaction is checked.
 */
public class PaymentConfig {
    public String pay_url;
    public String transaction_check_url;
    public String callback_url;
}
