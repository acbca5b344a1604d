package common.base.activity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Configures a TemplateActivity: its layout, the list view showing its items and whether it runs
 * full screen. A value of -1 turns a feature off.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActivityConfig {
    int contentViewId();

    int gridId();

    boolean fullscreen() default false;

    int btnAddId() default -1;

    int btnAddLabelId() default -1;

    int btnDialogCancelId() default -1;

    int btnDialogOkId() default -1;

    int btnHelpId() default -1;

    int dialogDeleteConfirmId() default -1;

    int dialogDeleteFailedId() default -1;

    int dialogStyleThemeId() default -1;

    int helpId() default -1;

    int iconHolderId() default -1;

    int iconId() default -1;

    int selectorId() default -1;

    int titleId() default -1;
}
