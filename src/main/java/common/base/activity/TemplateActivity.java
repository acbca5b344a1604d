package common.base.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;

import app.db.entity.Entity;

/**
 * A screen that shows a list of entities, set up from its ActivityConfig annotation: the layout,
 * the list, and full screen. A tap selects the item and opens its setting dialog.
 */
public abstract class TemplateActivity extends AppCompatActivity implements AdapterView.OnItemLongClickListener {

    protected AbsListView listView;

    protected abstract void onSelectItem(Entity item);

    protected abstract void onPrepareContent();

    protected abstract ArrayAdapter<? extends Entity> createAdapter();

    /** The activity a back press returns to, or null to just close. */
    protected abstract Class<? extends Activity> getBackActivity();

    protected void showSettingDialog(Entity item) {
    }

    protected void initViews(Bundle savedInstanceState) {
        listView = (AbsListView) findViewById(getClass().getAnnotation(ActivityConfig.class).gridId());
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Entity item = (Entity) parent.getItemAtPosition(position);
                onSelectItem(item);
                showSettingDialog(item);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityConfig config = getClass().getAnnotation(ActivityConfig.class);
        if (config.fullscreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(config.contentViewId());
        initViews(savedInstanceState);
        onPrepareContent();
        listView.setAdapter(createAdapter());
    }

    @Override
    public void onBackPressed() {
        if (getBackActivity() != null)
            startActivity(new Intent(this, getBackActivity()));
        super.onBackPressed();
    }
}
