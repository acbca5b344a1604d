/*
 * Form over a profile view that holds text fields, a birth date and three spinner selections. Each
 * selection is stored as a Long id next to the ListItem array for the same spinner. Only email and
 * name carry Validate with required = true; the other fields have no validation annotation.
 * Accessors read and write the fields directly, with no conversion.
 */
package net.melsafen.jhub.form;

import android.view.View;

import lib.core.binding.DateField;
import lib.core.binding.SpinnerItems;
import lib.core.binding.SpinnerValue;
import lib.core.binding.TextField;
import lib.core.form.ViewForm;
import lib.core.validation.Validate;

import java.util.Date;

import net.melsafen.jhub.charkhune.R;

public class ProfileForm extends ViewForm {

	public ProfileForm(View view) {
		super(view);
	}

	/**
	 * Required email; persian = false here, as on most text fields.
	 */
	@TextField(viewid = R.id.editEmail, persian = false)
	@Validate(labelId = R.string.email, required = true)
	private String email;

	@TextField(viewid = R.id.editName, persian = false)
	@Validate(labelId = R.string.name, required = true)
	private String name;

	/**
	 * Family name carries no Validate annotation, unlike name.
	 */
	@TextField(viewid = R.id.editFamily, persian = false)
	private String family;

	/**
	 * Birth date is bound by DateField and held as a java.util.Date, starting null like any unset
	 * field.
	 */
	@DateField(viewid = R.id.editBirthDate)
	private Date birthDate;

	/**
	 * Sex id and its item array share spinSex; the introduction and education pairs below follow
	 * the same layout.
	 */
	@SpinnerValue(viewid = R.id.spinSex)
	private Long sexId;

	@SpinnerItems(viewid = R.id.spinSex)
	private net.melsafen.ui.ListItem[] sexList;

	@SpinnerValue(viewid = R.id.spinIntroduction)
	private Long introdcutionId;

	@SpinnerItems(viewid = R.id.spinIntroduction)
	private net.melsafen.ui.ListItem[] introdcutionList;

	@SpinnerValue(viewid = R.id.spinEducation)
	private Long educationListId;

	@SpinnerItems(viewid = R.id.spinEducation)
	private net.melsafen.ui.ListItem[] educationList;

	/**
	 * Mobile number is the only text field here with persian = true.
	 */
	@TextField(viewid = R.id.textMobileNumber, persian = true)
	private String mobileNo;

	/**
	 * Username is bound to textUsername and has no validation.
	 */
	@TextField(viewid = R.id.textUsername, persian = false)
	private String username;

	public Date getBirthDate() {
		return birthDate;
	}

	public net.melsafen.ui.ListItem[] getEducationList() {
		return educationList;
	}

	public Long getEducationListId() {
		return educationListId;
	}

	public String getEmail() {
		return email;
	}

	public String getFamily() {
		return family;
	}

	public Long getIntrodcutionId() {
		return introdcutionId;
	}

	public net.melsafen.ui.ListItem[] getIntrodcutionList() {
		return introdcutionList;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public String getName() {
		return name;
	}

	public Long getSexId() {
		return sexId;
	}

	public net.melsafen.ui.ListItem[] getSexList() {
		return sexList;
	}

	public String getUsername() {
		return username;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public void setEducationList(net.melsafen.ui.ListItem[] educationList) {
		this.educationList = educationList;
	}

	public void setEducationListId(Long educationListId) {
		this.educationListId = educationListId;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFamily(String family) {
		this.family = family;
	}

	public void setIntrodcutionId(Long introdcutionId) {
		this.introdcutionId = introdcutionId;
	}

	public void setIntrodcutionList(net.melsafen.ui.ListItem[] introdcutionList) {
		this.introdcutionList = introdcutionList;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	/**
	 * The argument is stored in name whatever its parameter is called; username changes only
	 * through setUsername.
	 */
	public void setName(String username) {
		this.name = username;
	}

	public void setSexId(Long sexId) {
		this.sexId = sexId;
	}

	public void setSexList(net.melsafen.ui.ListItem[] sexList) {
		this.sexList = sexList;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
