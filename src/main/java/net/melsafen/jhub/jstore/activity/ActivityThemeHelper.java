/*
 * Maps content-type keys to display titles and activity styles, and wires common screen controls
 * for one Activity. applyTheme reads the PARAM_THEME extra from the activity's launching intent,
 * keeps it for getTheme and sets the matching style. bindHeaderButtons attaches back and drawer
 * handlers to views found in the activity's layout, so it must run after the content view is set.
 * The static helpers need no instance and are also called directly by other activities.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.util.ViewUtils;

public class ActivityThemeHelper {

    private Activity activity;
    /**
     * Null until applyTheme runs; after that it holds the theme key read from the intent, or
     * GLOBAL when none was given.
     */
    private String theme;

    public ActivityThemeHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * type must be non-null, since each test calls equals on it. ABOOK is matched before the
     * text-book check, so it keeps its own title whatever isTextBookType says of it. Any unmatched
     * key, such as POST, gets the generic content title.
     */
    public static String getTypeTitle(Context context, String type) {
        int typeTitleRes;
        if (type.equals("APP")) typeTitleRes = R.string.application;
        else if (type.equals("GAME")) typeTitleRes = R.string.game;
        else if (type.equals("MUSIC")) typeTitleRes = R.string.album;
        else if (type.equals("ABOOK")) typeTitleRes = R.string.audio_book;
        else if (ContentCatalog.isTextBookType(type)) typeTitleRes = R.string.book_single;
        else if (type.equals("MAGAZINE")) typeTitleRes = R.string.magazine;
        else if (type.equals("MOVIE")) typeTitleRes = R.string.movie;
        else if (type.equals("BASKET")) typeTitleRes = R.string.basket;
        else if (type.equals("AUTHOR")) typeTitleRes = R.string.author;
        else typeTitleRes = R.string.content;
        return context.getString(typeTitleRes);
    }

    public static void applyTranslucentStatus(Activity activity) {
        // Only API levels 19 through 22 get the flag; other levels leave the window flags as they
        // are.
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 23) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    public String getTheme() {
        return theme;
    }

    public void openMainScreen() {
        Intent i = ViewUtils.getHomeIntent();
        // setFlags replaces whatever flags getHomeIntent put on the intent. With CLEAR_TOP plus
        // SINGLE_TOP, an existing home instance in the task has the activities above it finished
        // and receives the intent through onNewIntent instead of being recreated.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(i);
    }

    public void bindHeaderButtons() {
        final View backButton = activity.findViewById(R.id.btnBack);
        final View drawerButton = activity.findViewById(R.id.btnUser);

        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden before finishing, so it closes together with the
                    // screen.
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    activity.finish();
                }
            });
        }

        if (drawerButton != null)
            drawerButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only a DrawerActivity has a drawer to toggle; for any other activity the
                    // cast fails and the click does nothing.
                    try {
                        ((DrawerActivity) activity).toggleDrawer();
                    } catch (ClassCastException e) {
                        return;
                    }
                }
            });
    }

    public void applyTheme() {
        // setTheme only affects views inflated afterwards, so this is meant to run before the
        // layout is set.
        theme = activity.getIntent().getStringExtra("PARAM_THEME");

        applyTranslucentStatus(activity);

        if (theme == null) {
            theme = "GLOBAL";
        }

        if (theme.equals("APP")) {
            activity.setTheme(R.style.app);
        } else if (theme.equals("MUSIC")) {
            activity.setTheme(R.style.jmedia);
        } else if (ContentCatalog.isTextBookType(theme)) {
            activity.setTheme(R.style.book);
        } else if (theme.equals("MAGAZINE")) {
            activity.setTheme(R.style.magazine);
        } else if (theme.equals("GAME")) {
            activity.setTheme(R.style.game);
        } else if (theme.equals("GLOBAL")) {
            activity.setTheme(R.style.global);
        } else if (theme.equals("MOVIE")) {
            activity.setTheme(R.style.movie);
        } else if (theme.equals("ABOOK")) {
            activity.setTheme(R.style.audiobook);
        } else if (theme.equals("BASKET")) {
            activity.setTheme(R.style.basket);
        } else if (theme.equals("AUTHOR")) {
            activity.setTheme(R.style.author);
        } else if (theme.equals("POST")) {
            // A key that matches none of these branches leaves the activity's current style
            // untouched, though theme still records it.
            activity.setTheme(R.style.post);
        }
    }

}
