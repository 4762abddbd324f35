/*
 * Mutable request body for PaymentApi.generateToken, filled field by field through setters from
 * the invoice's payment details; of its fields, only accessToken and invoiceId can be read back.
 */
package com.ixdadex.busapp.rest.models;

import java.math.BigDecimal;

/**
 * Asks the payment portal for a token to pay an invoice, with the merchant details the invoice
 * carried.
 */
public class TokenGenerateRep {

    private String accessToken;
    /**
     * BigDecimal keeps the exact amount, whereas MoneyRep holds a double that must be converted
     * before it is set here.
     */
    private BigDecimal amount;
    private String invoiceId;
    private String invoiceNumber;
    private String invoiceType;
    private String merchantId;
    private String merchantKey;
    private String paymentUrl;
    private String operatorId;
    /**
     * A plain String rather than the PaymentType enum, so the value is sent exactly as given.
     */
    private String paymentType;
    private String bookingId;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setMerchantKey(String merchantKey) {
        this.merchantKey = merchantKey;
    }

    public void setPaymentUrl(String paymentUrl) {
        this.paymentUrl = paymentUrl;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setBookingId(String bookingId) {
        this.bookingId = bookingId;
    }
}
