/*
 * Carries a user's account record: first and last name, email, cellPhoneNo, birthDate, sex,
 * education and introduction, a profileId, ticket and type, userPoints, the mtnNum and mtnVerify
 * pair, a changeable flag, a list of userNames and a list of SonWallet entries.
 * BaseContentActivity's verifyAndProceed gets one from getSignOf and hands it to
 * checkPointsAndLoad. Only firstName, lastName and userName have setters.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonSign extends SonSuccess {

    private Long birthDate;
    private String cellPhoneNo;
    private Boolean changeable;
    /**
     * dericCredit and installmentDebit are separate nullable Longs; nothing here combines them
     * with userPoints or the wallets.
     */
    private Long dericCredit;
    private String education;
    private String email;
    private String firstName;
    private Long installmentDebit;
    private String introduction;
    private String lastName;
    private String mtnNum;
    private Boolean mtnVerify;
    private Long profileId;
    private String sex;
    private String ticket;
    private String type;
    private String userName;
    /**
     * A separate list from the single userName; setUserName leaves this list untouched.
     */
    private List<String> userNames;
    private Long userPoints;
    private List<SonWallet> wallets;

    public Long getBirthDate() {
        return birthDate;
    }

    public String getCellPhoneNo() {
        return cellPhoneNo;
    }

    public Boolean getChangeable() {
        return changeable;
    }

    public Long getDericCredit() {
        return dericCredit;
    }

    public String getEducation() {
        return education;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public Long getInstallmentDebit() {
        return installmentDebit;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMtnNum() {
        return mtnNum;
    }

    public Boolean getMtnVerify() {
        return mtnVerify;
    }

    public Long getProfileId() {
        return profileId;
    }

    public String getSex() {
        return sex;
    }

    public String getTicket() {
        return ticket;
    }

    public String getType() {
        return type;
    }

    public String getUserName() {
        return userName;
    }

    public List<String> getUserNames() {
        return userNames;
    }

    public Long getUserPoints() {
        return userPoints;
    }

    public List<SonWallet> getWallets() {
        return wallets;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
