/*
 * Extends ReqClientData with sign-form fields: first and last name, user name, password, email,
 * cell phone number, birth date, sex, education, introduction, campaign and host ids and a
 * gcmRegId. Each setter only assigns, so nothing is checked or trimmed here. The birth date is
 * kept as a java.util.Date reference, and that type is mutable. A caller who changes that Date
 * after setting it therefore changes this request too.
 */
package net.melsafen.jhub.json;

import java.util.Date;

public class ReqSign extends ReqClientData {

    private Date birthDate;
    private Long campaignId;
    private String cellPhoneNo;
    private String email;
    private String firstName;
    private String gcmRegId;
    private Long hostId;
    private String lastName;
    private String password;
    private String userName;
    private String sex;
    private String education;
    private String introduction;

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public void setCampaignId(Long campaignId) {
        this.campaignId = campaignId;
    }

    public void setCellPhoneNo(String cellPhoneNo) {
        this.cellPhoneNo = cellPhoneNo;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setGcmRegId(String gcmRegId) {
        this.gcmRegId = gcmRegId;
    }

    public void setHostId(Long hostId) {
        this.hostId = hostId;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }
}
