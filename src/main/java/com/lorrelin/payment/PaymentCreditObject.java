/*
 * Holds five card payment fields exactly as given to the constructor. The fields are private and
 * have no setters, so they cannot change after construction.
 */
package com.lorrelin.payment;

public class PaymentCreditObject {
    private String cardholderName;
    private String phoneNumber;
    private String cardNumber;
    private String dueDate;
    private String securityCode;

    public PaymentCreditObject(String cardholderName, String phoneNumber, String cardNumber, String dueDate, String securityCode) {
        this.cardholderName = cardholderName;
        this.phoneNumber = phoneNumber;
        this.cardNumber = cardNumber;
        this.dueDate = dueDate;
        this.securityCode = securityCode;
    }

    /**
     * Only the holder name guards against null, returning an empty string instead. The other
     * getters return whatever was passed in, null included.
     */
    public String getHolderName() {
        if(cardholderName == null) return "";
        return cardholderName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getSecurityCode() {
        return securityCode;
    }
}
