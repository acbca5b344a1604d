/*
 * Binds the annotated fields of a ViewForm subclass to the views under one root, using reflection.
 * populateToView first fills each Spinner named by a SpinnerItems field from its ListItem array.
 * It then writes text, date and selected-id fields into their views; the spinner pass comes first
 * so that SpinnerValue fields find adapters to select in. populateToBean reads the views back into
 * the fields, turning Persian digits Latin where asked. It collects localized errors from
 * PatternTextField patterns and Validate rules into the list that getErrors returns.
 */
package lib.core.form;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lib.common.text.TextFormatter;
import lib.core.binding.DateField;
import lib.core.binding.PatternTextField;
import lib.core.binding.SpinnerItems;
import lib.core.binding.SpinnerValue;
import lib.core.binding.TextField;
import lib.core.validation.Validate;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.ui.DateInput;
import net.melsafen.ui.ListItem;

/**
 * A form over the views under one root: its annotated fields are written into the views they name
 * (populateToView), read back from them and checked (populateToBean, then getErrors).
 */
public class ViewForm {

    private final View view;
    /**
     * Cleared and refilled by each populateToBean; getErrors hands out this live list itself.
     */
    private final List<String> errors = new ArrayList<>();

    public ViewForm(View view) {
        this.view = view;
    }

    public List<String> getErrors() {
        return errors;
    }

    /** Spinners get their items first, then every field its view. */
    public void populateToView() {
        try {
            // getDeclaredFields sees only fields declared by the concrete subclass, not inherited
            // ones; setAccessible lets private fields be read and written.
            for (Field f : getClass().getDeclaredFields()) {
                SpinnerItems items = f.getAnnotation(SpinnerItems.class);
                f.setAccessible(true);
                // A null items array leaves that spinner's adapter as it was.
                if (items != null && f.get(this) != null) {
                    ArrayAdapter<ListItem> adapter = new ArrayAdapter<>(view.getContext(),
                            android.R.layout.simple_spinner_item, (ListItem[]) f.get(this));
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    ((Spinner) view.findViewById(items.viewid())).setAdapter(adapter);
                }
            }
            for (Field f : getClass().getDeclaredFields()) {
                f.setAccessible(true);
                Object value = f.get(this);
                TextField text = f.getAnnotation(TextField.class);
                PatternTextField pattern = f.getAnnotation(PatternTextField.class);
                DateField date = f.getAnnotation(DateField.class);
                SpinnerValue selection = f.getAnnotation(SpinnerValue.class);
                // When a field carries both TextField and PatternTextField, the view id and
                // persian flag come from TextField.
                if (text != null || pattern != null) {
                    String s = value == null ? "" : (String) value;
                    ((TextView) view.findViewById(text != null ? text.viewid() : pattern.viewid())).setText(
                            (text != null ? text.persian() : pattern.persian()) ? TextFormatter.localizeDigits(s) : s);
                } else if (date != null) {
                    ((DateInput) view.findViewById(date.viewid())).setDate((Date) value);
                } else if (selection != null && value != null) {
                    Spinner spinner = view.findViewById(selection.viewid());
                    Adapter adapter = spinner.getAdapter();
                    // setSelection runs for each item whose getId() equals the field value, so the
                    // last match wins. With no match, the selection stays unchanged.
                    for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                        if (value.equals(((ListItem) adapter.getItem(i)).getId()))
                            spinner.setSelection(i);
                }
            }
        } catch (IllegalAccessException e) {
            // Reflection access failures become unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /** Reads every bound field from its view and collects the errors of its Validate rule. */
    public void populateToBean() {
        Context context = view.getContext();
        errors.clear();
        try {
            for (Field f : getClass().getDeclaredFields()) {
                TextField text = f.getAnnotation(TextField.class);
                PatternTextField pattern = f.getAnnotation(PatternTextField.class);
                DateField date = f.getAnnotation(DateField.class);
                SpinnerValue selection = f.getAnnotation(SpinnerValue.class);
                Validate rule = f.getAnnotation(Validate.class);
                // Without a Validate rule the label is empty, so a pattern error on that field
                // names no field.
                String label = rule == null ? "" : context.getString(rule.labelId());
                Object value;
                if (text != null || pattern != null) {
                    String s = ((TextView) view.findViewById(text != null ? text.viewid() : pattern.viewid()))
                            .getText().toString().trim();
                    // The view may show Persian digits, so the entered "۱۲۳" is stored and checked
                    // as "123".
                    if (text != null ? text.persian() : pattern.persian())
                        s = latinDigits(s);
                    // Empty or whitespace-only text is stored as null: required then reports it,
                    // and the pattern and minlen checks skip it.
                    value = s.length() == 0 ? null : s;
                    // matches needs the whole text to fit, e.g. "[0-9]{4}" accepts "1234" but
                    // rejects "12345".
                    if (value != null && pattern != null && pattern.pattern().length() > 0 && !s.matches(pattern.pattern()))
                        errors.add(context.getString(R.string.form_invalid, label));
                } else if (date != null) {
                    value = ((DateInput) view.findViewById(date.viewid())).getDate();
                } else if (selection != null) {
                    Object item = ((Spinner) view.findViewById(selection.viewid())).getSelectedItem();
                    value = item == null ? null : ((ListItem) item).getId();
                } else {
                    // Fields with no binding annotation are left untouched, even if they carry
                    // Validate.
                    continue;
                }
                f.setAccessible(true);
                // The value is written before the rule is checked, so an invalid value still
                // reaches the field.
                f.set(this, value);
                if (rule == null)
                    continue;
                // A missing required value skips the minlen check. Example: with minlen 3, the
                // text "ab" adds form_minlen, whose digits, including the 3, are shown in Persian
                // form.
                if (value == null && rule.required())
                    errors.add(context.getString(R.string.form_required, label));
                else if (value instanceof String && ((String) value).length() < rule.minlen())
                    errors.add(TextFormatter.localizeDigits(context.getString(R.string.form_minlen, label, rule.minlen())));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Persian and Arabic-Indic digits become Latin ones. */
    private static String latinDigits(String text) {
        char[] c = text.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // This undoes TextFormatter.localizeDigits: U+06F5 minus (U+06F0 - '0') gives '5', and
            // Arabic-Indic U+0665 likewise gives '5'. Other characters stay as they are.
            if (c[i] >= '\u06F0' && c[i] <= '\u06F9') c[i] -= '\u06F0' - '0';
            else if (c[i] >= '\u0660' && c[i] <= '\u0669') c[i] -= '\u0660' - '0';
        }
        return new String(c);
    }
}
