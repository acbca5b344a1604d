/*
 * Shows a category on the vitrin screen machinery: it works out a category id, title and filter
 * options and turns them into rows for the parent to render. setupToolbar copies deep-link path
 * segments into intent extras and then reads the id and title back from those extras.
 * createDefaultRow and createScreenRow read these values, which keep their constructor defaults of
 * -1 and an empty title until setupToolbar sets them. getScreenId keys the screen by category, and
 * a link carrying a zero flag hands all gathered extras to ListActivity instead.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonCategoryRow;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonComplexScreen;
import net.melsafen.jhub.json.SonVitrinRow;
import net.melsafen.jhub.util.ViewUtils;

@ScreenName("Category")
public class CategoryActivity extends VitrinActivity {

    private long categoryId;
    private String title;

    public CategoryActivity() {
        LoggerFactory.getInstance().getLogger("CategoryActivity");
        categoryId = -1L;
        title = "";
    }

    @Override
    public SonComplexRow createScreenRow(SonComplexScreen sonComplexScreen) {
        SonComplexRow complexRow = new SonComplexRow();
        SonVitrinRow vitrinRow = new SonVitrinRow();
        vitrinRow.setTitle(title);
        // The row's ident reuses the screen id, e.g. category 12 gives cat12.
        vitrinRow.setIdent(getScreenId());
        vitrinRow.setSonComplexScreen(sonComplexScreen);
        complexRow.setVitrinRow(vitrinRow);
        return complexRow;
    }

    public void setTitle(String title) {
        // Fills the title only while it is still empty, so a title from the PARAM_CAT_TITLE extra
        // is never replaced, and calls after the first non-null title are ignored.
        if (this.title.isEmpty() && title != null) {
            this.title = title;
            ((TextView) findViewById(R.id.textTitle)).setText(this.title);
        }
    }

    @Override
    public SonComplexRow createDefaultRow() {
        SonComplexRow complexRow = new SonComplexRow();

        SonCategoryRow row = new SonCategoryRow();
        // This default applies only when the intent carries no PARAM_FILTER_MASK extra, which
        // replaces it below.
        row.setFilterMask(30);
        row.setType(themeHelper.getTheme());
        row.setTitle(title);
        row.setCatId(categoryId);

        // Each optional extra overrides its row field only when present; these keys are the ones
        // setupToolbar writes from deep-link segments.
        if (getIntent().hasExtra("PARAM_PVIDEO"))
            row.setPvideo(getIntent().getStringExtra("PARAM_PVIDEO"));
        if (getIntent().hasExtra("PARAM_FILTER_MASK"))
            row.setFilterMask(getIntent().getIntExtra("PARAM_FILTER_MASK", 0));
        if (getIntent().hasExtra("PARAM_BOUNDRY"))
            row.setBoundary(getIntent().getStringExtra("PARAM_BOUNDRY"));
        if (getIntent().hasExtra("PARAM_SORT"))
            row.setSort(getIntent().getStringExtra("PARAM_SORT"));
        if (getIntent().hasExtra("PARAM_PAYMENT"))
            row.setFilterPayment(getIntent().getStringExtra("PARAM_PAYMENT"));
        if (getIntent().hasExtra("PARAM_NATINALITY"))
            row.setFilterNationality(getIntent().getStringExtra("PARAM_NATINALITY"));

        complexRow.setCategoryRow(row);
        return complexRow;
    }

    @Override
    public String getScreenId() {
        return "cat" + categoryId;
    }

    @Override
    public void showBackButton() {
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        themeHelper.bindHeaderButtons();
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();

        // Path segments map by position: index 2 is the category id, then indexes 3 to 8 carry
        // payment, nationality, sort, boundary, pvideo and an integer filter mask, each optional;
        // e.g. segments [a, b, 12, free] set only id 12 and payment free.
        Uri data = getIntent().getData();
        data = ViewUtils.normalizeUri(data);
        if (data != null) {
            try {
                // A non-numeric or absent index 2 throws here and skips all later segments.
                getIntent().putExtra("PARAM_CAT_ID", Long.parseLong(data.getPathSegments().get(2)));

                if (data.getPathSegments().size() > 3
                        && data.getPathSegments().get(3) != null) {
                    getIntent().putExtra("PARAM_PAYMENT", data.getPathSegments().get(3));
                }

                if (data.getPathSegments().size() > 4
                        && data.getPathSegments().get(4) != null) {
                    getIntent().putExtra("PARAM_NATINALITY", data.getPathSegments().get(4));
                }

                if (data.getPathSegments().size() > 5
                        && data.getPathSegments().get(5) != null) {
                    getIntent().putExtra("PARAM_SORT", data.getPathSegments().get(5));
                }

                if (data.getPathSegments().size() > 6
                        && data.getPathSegments().get(6) != null) {
                    getIntent().putExtra("PARAM_BOUNDRY", data.getPathSegments().get(6));
                }

                if (data.getPathSegments().size() > 7
                        && data.getPathSegments().get(7) != null) {
                    getIntent()
                            .putExtra("PARAM_PVIDEO", data.getPathSegments().get(7));
                }

                if (data.getPathSegments().size() > 8
                        && data.getPathSegments().get(8) != null) {
                    getIntent()
                            .putExtra("PARAM_FILTER_MASK", Integer.parseInt(data.getPathSegments().get(8)));
                }

                // A ninth segment of 0 opens the plain list screen instead
                if (data.getPathSegments().size() > 9
                        && data.getPathSegments().get(9) != null
                        && Integer.parseInt(data.getPathSegments().get(9)) == 0) {
                    // The list screen receives every extra gathered so far, including those just
                    // parsed from the link, and this screen then closes.
                    Intent intent = new Intent(this, ListActivity.class);
                    intent.putExtras(getIntent().getExtras());
                    startActivity(intent);
                    finish();
                }

            } catch (Exception e) {
                // Any parse failure, including a non-numeric mask or flag, reports invalid
                // parameters, and the method then goes on to read the extras below.
                showInvalidParameters();
            }
        }

        // Read only after the link is parsed, so an id from the path replaces one passed directly;
        // with neither, the id becomes 0.
        categoryId = getIntent().getLongExtra("PARAM_CAT_ID", 0L);

        // A missing title extra leaves the title empty, which lets setTitle fill it later.
        title = getIntent().hasExtra("PARAM_CAT_TITLE")
                ? getIntent().getStringExtra("PARAM_CAT_TITLE") : "";
        ((TextView) findViewById(R.id.textTitle)).setText(title);
    }
}
