/*
 * Wraps a list of SonPayment entries, with a getter only.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonPaymentList extends SonSuccess {

    private List<SonPayment> payments;

    public List<SonPayment> getPayments() {
        return payments;
    }
}
