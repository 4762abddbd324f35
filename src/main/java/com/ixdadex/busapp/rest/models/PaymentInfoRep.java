package com.ixdadex.busapp.rest.models;

/**
 * How an invoice is or was paid, with the merchant details the payment portal needs.
 */
public class PaymentInfoRep {

    public String paymentInfoId;
    public String invoiceId;
    public String transactionId;
    public PaymentType paymentType;
    public PaymentInfoType paymentInfoType;
    public String merchantId;
    public String merchantKey;
    public String paymentUrl;
    public MoneyRep paymentFee;
    public MoneyRep netAmount;
}
