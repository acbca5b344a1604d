/*
 * Form over a view holding four permission settings (buy, comment, follow and request). Each
 * setting is kept as a pair: a selected Long id and the ListItem array for the same spinner. Both
 * fields of a pair name one view id, so moving a setting to another spinner means changing both
 * annotations. The class has no logic of its own; accessors only read and write the fields.
 */
package net.melsafen.jhub.form;

import android.view.View;

import lib.core.binding.SpinnerItems;
import lib.core.binding.SpinnerValue;
import lib.core.form.ViewForm;

import net.melsafen.jhub.charkhune.R;

public class PermissionForm extends ViewForm {

	/**
	 * Selected value for the spinBuy spinner; it is a Long, so it can be null when nothing is set.
	 */
	@SpinnerValue(viewid = R.id.spinBuy)
	private Long buyPermissionId;

	/**
	 * Items for the same spinBuy spinner; the setter stores the array reference and the getter
	 * returns it, so callers share one array.
	 */
	@SpinnerItems(viewid = R.id.spinBuy)
	private net.melsafen.ui.ListItem[] buyPermissionList;

	/**
	 * The comment, follow and request pairs below repeat the buy pattern, each pair on its own
	 * spinner id.
	 */
	@SpinnerValue(viewid = R.id.spinComment)
	private Long commentPermissionId;

	@SpinnerItems(viewid = R.id.spinComment)
	private net.melsafen.ui.ListItem[] commentPermissionList;

	@SpinnerValue(viewid = R.id.spinFollow)
	private Long followPermissionId;

	@SpinnerItems(viewid = R.id.spinFollow)
	private net.melsafen.ui.ListItem[] followPermissionList;

	@SpinnerValue(viewid = R.id.spinRequest)
	private Long requestPermissionId;

	@SpinnerItems(viewid = R.id.spinRequest)
	private net.melsafen.ui.ListItem[] requestPermissionList;

	/**
	 * The given view is handed unchanged to the ViewForm base.
	 */
	public PermissionForm(View permissionForm) {
		super(permissionForm);
	}

	public Long getBuyPermissionId() {
		return buyPermissionId;
	}

	public net.melsafen.ui.ListItem[] getBuyPermissionList() {
		return buyPermissionList;
	}

	public Long getCommentPermissionId() {
		return commentPermissionId;
	}

	public net.melsafen.ui.ListItem[] getCommentPermissionList() {
		return commentPermissionList;
	}

	public Long getFollowPermissionId() {
		return followPermissionId;
	}

	public net.melsafen.ui.ListItem[] getFollowPermissionList() {
		return followPermissionList;
	}

	public Long getRequestPermissionId() {
		return requestPermissionId;
	}

	public net.melsafen.ui.ListItem[] getRequestPermissionList() {
		return requestPermissionList;
	}

	public void setBuyPermissionId(Long buyPermissionId) {
		this.buyPermissionId = buyPermissionId;
	}

	public void setBuyPermissionList(net.melsafen.ui.ListItem[] buyPermissionList) {
		this.buyPermissionList = buyPermissionList;
	}

	public void setCommentPermissionId(Long commentPermissionId) {
		this.commentPermissionId = commentPermissionId;
	}

	public void setCommentPermissionList(
			net.melsafen.ui.ListItem[] commentPermissionList) {
		this.commentPermissionList = commentPermissionList;
	}

	public void setFollowPermissionId(Long followPermissionId) {
		this.followPermissionId = followPermissionId;
	}

	public void setFollowPermissionList(
			net.melsafen.ui.ListItem[] followPermissionList) {
		this.followPermissionList = followPermissionList;
	}

	public void setRequestPermissionId(Long requestPermissionId) {
		this.requestPermissionId = requestPermissionId;
	}

	public void setRequestPermissionList(
			net.melsafen.ui.ListItem[] requestPermissionList) {
		this.requestPermissionList = requestPermissionList;
	}

}
