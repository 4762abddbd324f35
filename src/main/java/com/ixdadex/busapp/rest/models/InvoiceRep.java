package com.ixdadex.busapp.rest.models;

import java.util.Date;
import java.util.List;

/**
 * An invoice for bookings. The request names bookingIdList and the payment type; the answer
 * carries the rest. paidDateInString is set once the invoice is paid.
 */
public class InvoiceRep {

    public String invoiceId;
    public String invoiceRefNumber;
    public String invoiceStatus;
    public String invoiceType;
    public List<String> bookingIdList;
    public List<InvoiceLineItemRep> invoiceItemRepList;
    public MoneyRep totalNetAmount;
    public PaymentInfoRep paymentInfoRep;
    public String paymentReference;
    public Date paidDateInString;
}
