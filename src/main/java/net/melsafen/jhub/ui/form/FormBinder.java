/*
 * Holds the state of two spinners of a form view: for each spinner one field carries the selected
 * id and one the items, both annotated with the same view id so the pair belongs to that spinner;
 * the view itself is passed on to ViewForm.
 */
package net.melsafen.jhub.ui.form;

import android.view.View;

import lib.core.binding.SpinnerItems;
import lib.core.binding.SpinnerValue;
import lib.core.form.ViewForm;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.ui.SpinnerItem;

/** The upload form's subject and collection spinners. */
public class FormBinder extends ViewForm {

    /**
     * Shares subjectSpinner with subjectList below; collectionId and collectionList pair the same
     * way on collectionSpinner.
     */
    @SpinnerValue(viewid = R.id.subjectSpinner)
    private Long subjectId;

    @SpinnerItems(viewid = R.id.subjectSpinner)
    private SpinnerItem[] subjectList;

    @SpinnerValue(viewid = R.id.collectionSpinner)
    private Long collectionId;

    @SpinnerItems(viewid = R.id.collectionSpinner)
    private SpinnerItem[] collectionList;

    public FormBinder(View view) {
        super(view);
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public void setSubjectList(SpinnerItem[] subjectList) {
        this.subjectList = subjectList;
    }

    public Long getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public void setCollectionList(SpinnerItem[] collectionList) {
        this.collectionList = collectionList;
    }
}
