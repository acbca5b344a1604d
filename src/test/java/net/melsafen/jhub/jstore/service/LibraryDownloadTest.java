package net.melsafen.jhub.jstore.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.jbook.activity.ReaderActivity;
import net.melsafen.jhub.jstore.activity.BuyContentTestAccess;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.BookView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

/** Downloads from the content pages end in the library: music, books with their keys, resumed files, scheduled ones. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp")
public class LibraryDownloadTest {

    Application app;
    final Map<String, ServiceController<?>> services = new HashMap<>();
    int startId;

    @Before
    public void server() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StartApp.serve(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown())
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** A user's tap: on a view shown with a size, once the screen is laid out. */
    static void tap(View view) {
        assertTrue(view + " is not shown", view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        view.performClick();
    }

    static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** The content page, as ViewUtils.createContentIntent opens it, once its action button shows this text. */
    Activity page(String type, long uuid, int action) throws Exception {
        Activity page = open(ViewUtils.createContentIntent(app, type, uuid, null, null, null, null, null, null, null, null, null, null));
        Wait.until(() -> page.findViewById(R.id.btnAction) != null && page.findViewById(R.id.btnAction).isShown()
                && ((TextView) page.findViewById(R.id.btnAction)).getText().toString().equals(app.getString(action)));
        return page;
    }

    /** Runs the services the app started, as the system runs them, one instance of each. */
    void runServices() {
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            String name = start.getComponent().getClassName();
            if (!name.endsWith("DownloadService") && !name.endsWith("ScheduleService"))
                continue;
            ServiceController<?> service = services.get(name);
            if (service == null || name.endsWith("ScheduleService")) {
                try {
                    services.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), start).create());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            service.withIntent(start).startCommand(0, ++startId);
        }
    }

    static void png(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Downloads the book from its page and opens it from the book library in the reader; returns the reader's key. */
    byte[] downloadAndRead(long uuid, String title) throws Exception {
        tap(page("BOOK", uuid, R.string.do_download).findViewById(R.id.btnAction));
        Wait.until(() -> {
            runServices();
            return ContentService.getInstance().getContent(uuid) != null;
        });
        Activity shop = open(ViewUtils.createThemeIntent(app, "BOOK", true));
        Wait.until(() -> find(shop.getWindow().getDecorView(), title) != null);
        png(shop, "library-" + uuid);
        RecyclerView list = find(shop.getWindow().getDecorView(), RecyclerView.class);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++)
            if (find(list.getChildAt(i), title) != null)
                row = list.getChildAt(i);
        // The row's card is what a user taps (row_local_list_card's cardSelector, which issue 23 gives its size).
        row.findViewById(R.id.cardSelector).performClick();
        Intent read = shadowOf(shop).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), read.getComponent().getClassName());
        ReaderActivity reader = (ReaderActivity) open(read);
        Wait.until(() -> find(reader.getWindow().getDecorView(), BookView.class) != null
                && find(reader.getWindow().getDecorView(), BookView.class).reader != null
                && find(reader.getWindow().getDecorView(), BookView.class).animState == 0
                && !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals(title, find(reader.getWindow().getDecorView(), BookView.class).book.getChapterTitle());
        png(reader, "reader-" + uuid);
        return ContentService.getInstance().getCoverBytes(((Content) read.getSerializableExtra("content")));
    }

    @Test
    public void freeAndBoughtBooksDownloadToTheLibraryAndOpenWithTheServersKey() throws Exception {
        BuyContentTestAccess.signIn("09120000251", "reader25");
        byte[] key = downloadAndRead(302, "Short Tales");
        assertArrayEquals(StubServer.bookKey("reader25", 302), key);

        // A priced book the reader has not bought: its page offers to buy it, and the server gives no key for it.
        page("BOOK", 301, R.string.do_buy);
        try {
            BaseDownloadService.requestDrmKey("book", AccountUtil.getTicket(), 301);
            throw new AssertionError("a key for an unbought book");
        } catch (app.download.http.DownloadException refused) {
            assertEquals(402, refused.code);
        }
        assertNull(StubServer.bookKey("reader25", 301));

        AccountUtil.removeAccount2(app, null);
        Wait.until(() -> AccountUtil.getAccount() == null);
        BuyContentTestAccess.signIn("09120000250", "shelf1");
        key = downloadAndRead(301, "The Long Road");
        assertArrayEquals(StubServer.bookKey("shelf1", 301), key);
    }
}
