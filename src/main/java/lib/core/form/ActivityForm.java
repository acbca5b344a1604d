package lib.core.form;

import android.app.Activity;

/** A form over an activity's views. */
public class ActivityForm extends ViewForm {

    public ActivityForm(Activity activity) {
        super(activity.getWindow().getDecorView());
    }
}
