/*
 * Carries two independent lists, SonPaymentMethod entries and SonWallet entries, extending
 * SonSuccess; each is stored and returned by reference without copying, and either may be null
 * when unset.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonPaymentMethodList extends SonSuccess {

    private List<SonPaymentMethod> paymentMethods;
    private List<SonWallet> wallets;

    public List<SonPaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public List<SonWallet> getWallets() {
        return wallets;
    }

    public void setPaymentMethods(List<SonPaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public void setWallets(List<SonWallet> wallets) {
        this.wallets = wallets;
    }

}
