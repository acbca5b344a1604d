/*
 * Robolectric tests that open content screens with the intents ViewUtils builds, act on them, and
 * check what the server returns or what gets started. Before each test the application is served.
 * The helpers view, click, row and StoreBrowseTest.shown poll with Wait.until, because screen
 * content arrives on other threads. signIn puts reader1 on the device from a ticket StubServer
 * gives, without any SMS. Tests that write a comment, review, message, favourite or description
 * open the screen again, so the new entry must come back from the server and not just from the
 * screen that sent it.
 */
package net.melsafen.jhub.jstore.activity;

import static net.melsafen.jhub.jstore.activity.StoreBrowseTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.util.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** Content pages, comments and reviews, favourites: opened as the program opens them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ContentPagesTest {

    /**
     * Runs before each test, so every screen opened below has the application served.
     */
    @Before
    public void server() throws Exception {
        StartApp.serve(RuntimeEnvironment.getApplication());
    }

    /** The view once the screen shows it (the server's answers come in on threads). */
    static android.view.View view(Activity activity, int id) {
        // isShown also needs every parent to be visible, so this waits for the view to be on
        // screen, not just inflated.
        Wait.until(() -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
        return activity.findViewById(id);
    }

    /** A toast is shown after the count of those shown before. */
    static void toastAfter(int count) {
        // The caller reads the count before acting; waiting for it to grow catches the new toast
        // even when earlier toasts were shown.
        Wait.until(() -> org.robolectric.shadows.ShadowToast.shownToastCount() > count);
    }

    static Activity open(String type, long uuid) throws Exception {
        // createContentIntent chooses the activity for the type, and its component names the class
        // that is built, so each page opens as the application would open it.
        Intent intent = ViewUtils.createContentIntent(RuntimeEnvironment.getApplication(), type, uuid, null, null,
                null, null, null, null, null, null, null, null);
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
    }

    @Test
    public void eachTypeOpensItsPageWithTheServersContent() throws Exception {
        // Each row holds the type, the uuid, and the title the server gives that item.
        String[][] pages = {{"APP", "101", "Notes"}, {"GAME", "201", "Blocks"}, {"BOOK", "301", "The Long Road"},
                {"ABOOK", "401", "Evening Stories"}, {"MUSIC", "501", "Quiet Strings"}, {"MOVIE", "601", "Harbour Lights"},
                {"MAGAZINE", "701", "Stars Monthly"}, {"AUTHOR", "901", "A. Writer"}, {"BASKET", "1001", "Reading set"}};
        for (String[] page : pages) {
            Activity activity = open(page[0], Long.parseLong(page[1]));
            // The null check covers layouts that are not ready yet; contentEquals compares the
            // CharSequence without converting it first.
            Wait.until(() -> activity.findViewById(R.id.textTitle) != null
                    && page[2].contentEquals(((android.widget.TextView) activity.findViewById(R.id.textTitle)).getText()));
            // The type is the assertion message, so a failure names the page.
            assertEquals(page[0], page[2], ((android.widget.TextView) activity.findViewById(R.id.textTitle)).getText().toString());
        }
    }

    /** What a tap on the shown view starts: a screen, else a service. */
    static Intent click(Activity activity, int id) {
        android.view.View view = view(activity, id);
        // The number of started services is counted before the click, so a new service is seen by
        // the count growing.
        int services = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size();
        view.performClick();
        Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null
                || shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size() > services);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // A started screen wins; otherwise the service that was started is returned.
        return started != null ? started : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void actionButtonsReachBuyAndDownload() throws Exception {
        // Storage permission is granted before any page opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Unpaid priced content goes to buying, which asks for sign-in first.
        for (String[] page : new String[][]{{"APP", "102"}, {"BOOK", "301"}, {"MUSIC", "501"}, {"MOVIE", "601"}, {"ABOOK", "401"}})
            assertEquals(page[0], SignInUpActivity.class.getName(), click(open(page[0], Long.parseLong(page[1])), R.id.btnAction).getComponent().getClassName());
        // Free content downloads.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // With the started services cleared, the returned intent is the one this click started.
        assertEquals("net.melsafen.jhub.jstore.service.AppDownloadService", click(open("APP", 101), R.id.btnAction).getComponent().getClassName());
        // Book 302's action button also leads to sign-in while no one is signed in.
        assertEquals(SignInUpActivity.class.getName(), click(open("BOOK", 302), R.id.btnAction).getComponent().getClassName());
    }

    static void signIn() {
        // Gson reads the unquoted names, and the ticket comes from StubServer for reader1, so no
        // sign-in exchange is needed.
        net.melsafen.jhub.util.AccountUtil.signIn(new com.google.gson.Gson().fromJson("{userName: reader1, ticket: '"
                + StubServer.ticketOf("reader1") + "'}", net.melsafen.jhub.json.SonSign.class), null);
    }

    static Activity started(Class<? extends Activity> type) {
        // ViewUtils starts screens from the application context, so the intent is taken from the
        // application and consumed; each call builds the next started screen.
        return Robolectric.buildActivity(type, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    @Test
    public void commentsListAndASubmittedCommentIsListedBack() throws Exception {
        signIn();
        ViewUtils.openComments(RuntimeEnvironment.getApplication(), 301L, "The Long Road", "book.301", "BOOK");
        Activity comments = started(CommentsActivity.class);
        // The collected text is the assertion message, so a failure shows what was on screen.
        String shown = shown(comments, "A good read.");
        assertTrue(shown, shown.contains("A good read."));
        comments.findViewById(R.id.btnComment).performClick();
        ((android.widget.EditText) comments.findViewById(R.id.editCommentContent)).setText("Worth it.");
        // Read before sending, so toastAfter waits for the server's answer.
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        comments.findViewById(R.id.btnOk).performClick();
        // The server's answer is told.
        toastAfter(toasts);
        // A fresh screen, so the new comment must come from the server's list.
        ViewUtils.openComments(RuntimeEnvironment.getApplication(), 301L, "The Long Road", "book.301", "BOOK");
        assertTrue(shown(started(CommentsActivity.class), "Worth it.").contains("Worth it."));
    }

    @Test
    public void reviewsListAndAWrittenReviewIsListedBack() throws Exception {
        signIn();
        ViewUtils.openReviews(RuntimeEnvironment.getApplication(), 301L, "The Long Road", "book.301", "BOOK");
        Activity reviews = started(ReviewsActivity.class);
        String shown = shown(reviews, "Well written.", "How useful is it?");
        assertTrue(shown, shown.contains("Well written."));
        reviews.findViewById(R.id.btnComment).performClick();
        Activity insert = Robolectric.buildActivity(InsertReviewActivity.class, shadowOf(reviews).getNextStartedActivity()).setup().get();
        assertTrue(shown(insert, "How useful is it?").contains("How useful is it?"));
        ((android.widget.EditText) insert.findViewById(R.id.reviewContent)).setText(new String(new char[30]).replace("\0", "Fine book. "));
        for (String item : new String[]{"clear", "kind", "long", "slow"}) {
            // Words starting with c or k ("clear", "kind") go to pros and the rest ("long",
            // "slow") go to cons; each is added with its own add button.
            android.widget.EditText edit = insert.findViewById(item.startsWith("c") || item.startsWith("k") ? R.id.textPros : R.id.textCons);
            edit.setText(item);
            insert.findViewById(edit.getId() == R.id.textPros ? R.id.imgAddPros : R.id.imgAddCons).performClick();
        }
        insert.findViewById(R.id.btnOk).performClick();
        // Sent, the screen closes.
        Wait.until(insert::isFinishing);
        // Reopened, the list must hold the review just sent.
        ViewUtils.openReviews(RuntimeEnvironment.getApplication(), 301L, "The Long Road", "book.301", "BOOK");
        assertTrue(shown(started(ReviewsActivity.class), "Fine book.").contains("Fine book."));
    }

    @Test
    public void aMarkedContentIsListedInMarks() throws Exception {
        Activity page = open("BOOK", 301);
        // Waiting for the title means the content is loaded before the favourite is toggled.
        view(page, R.id.textTitle);
        view(page, R.id.btnToggleFav).performClick();
        // MarkActivity lists the marked items.
        Activity marks = Robolectric.buildActivity(MarkActivity.class).setup().get();
        String shown = shown(marks, "The Long Road");
        assertTrue(shown, shown.contains("The Long Road"));
        page.findViewById(R.id.btnToggleFav).performClick();
        // The second toggle unmarks the item, leaving no favourites behind.
        assertTrue(net.melsafen.jhub.jstore.service.AppService.getInstance().getFavs().isEmpty());
    }

    @Test
    public void aMessageToThePublisherIsListedBackToItsWriter() throws Exception {
        signIn();
        ViewUtils.openSupport(RuntimeEnvironment.getApplication(), 301L, "The Long Road", "BOOK", 1L);
        Activity contact = started(ContactPublisherActivity.class);
        view(contact, R.id.btnComment).performClick();
        ((android.widget.EditText) contact.findViewById(R.id.editCommentContent)).setText("Is there a print edition?");
        contact.findViewById(R.id.btnOk).performClick();
        // Waits for the registered_message toast, the sign that the server took the message.
        Wait.until(() -> org.robolectric.shadows.ShadowToast.showedToast(contact.getString(R.string.registered_message)));
        ViewUtils.openSupport(RuntimeEnvironment.getApplication(), 301L, "The Long Road", "BOOK", 1L);
        assertTrue(shown(started(ContactPublisherActivity.class), "Is there a print edition?").contains("Is there a print edition?"));
    }

    @Test
    public void sharingTheAppSendsItsTitle() throws Exception {
        Intent share = new Intent(RuntimeEnvironment.getApplication(), ShareContentActivity.class);
        net.melsafen.jhub.json.SonContent app = new net.melsafen.jhub.json.SonContent();
        app.setUuid(net.melsafen.jhub.Constants.TWO);
        app.setTitle("Charkhune");
        // Set up with an app item, the screen starts a chooser at once.
        Activity activity = Robolectric.buildActivity(ShareContentActivity.class, share.putExtra("PARAM_CONTENT", app)
                .putExtra("PARAM_CONTENT_TYPE", "APP")).setup().get();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Charkhune"));
    }

    @Test
    public void aWikiTextIsStoredAndLoadedBack() throws Exception {
        signIn();
        net.melsafen.jhub.json.SonContent book = new net.melsafen.jhub.json.SonContent();
        book.setUuid(301L);
        book.setTitle("The Long Road");
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditDescriptionActivity.class).putExtra("PARAM_SON_CONTENT", book);
        Activity activity = Robolectric.buildActivity(EditDescriptionActivity.class, edit).setup().get();
        view(activity, R.id.editContent);
        // Twenty copies of "A long walk. " make 260 characters ending in a space; the check below
        // compares the trimmed text, because the text loaded back has no trailing space.
        String text = new String(new char[20]).replace("\0", "A long walk. ");
        ((android.widget.EditText) activity.findViewById(R.id.editContent)).setText(text);
        activity.findViewById(android.R.id.button1).performClick();
        // Stored, the screen says so.
        Wait.until(() -> StartChainTest.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog()).contains(activity.getString(R.string.registered_des)));
        // A new screen with the same intent must load the stored text from the server.
        Activity again = Robolectric.buildActivity(EditDescriptionActivity.class, edit).setup().get();
        Wait.until(() -> text.trim().equals(((android.widget.EditText) again.findViewById(R.id.editContent)).getText().toString()));
        assertEquals(text.trim(), ((android.widget.EditText) again.findViewById(R.id.editContent)).getText().toString());
    }

    @Test
    public void screenshotsLoadFromTheServer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenShotActivity.class).putExtra("PARAM_THEME", "APP")
                .putExtra("uuid", 101L).putExtra("contentType", "APP").putExtra("count", 3).putExtra("index", 1);
        Activity activity = Robolectric.buildActivity(ScreenShotActivity.class, intent).setup().get();
        // instanceof is also false while the view is null, so the cast below is reached only once
        // it exists.
        Wait.until(() -> activity.findViewById(R.id.loaderImageView) instanceof net.melsafen.jhub.views.LoaderScreenShotBig
                && ((net.melsafen.jhub.views.LoaderScreenShotBig) activity.findViewById(R.id.loaderImageView)).getData() != null);
        net.melsafen.jhub.views.LoaderScreenShotBig shot = activity.findViewById(R.id.loaderImageView);
        assertTrue(shot.getData() != null && shot.getData().length > 0);
    }

    static android.view.View row(Activity activity, String text) {
        // Only rows currently attached to the list are searched; a row scrolled out of view gives
        // null.
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder out = new StringBuilder();
            StartChainTest.texts(list.getChildAt(i), out);
            if (out.toString().contains(text))
                return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void commentingNeedsSignInAThumbIsCountedAndAShortReviewIsNotSent() throws Exception {
        ViewUtils.openComments(RuntimeEnvironment.getApplication(), 301L, "The Long Road", "book.301", "BOOK");
        Activity comments = started(CommentsActivity.class);
        // Before signIn, the comment button leads to sign-in.
        assertEquals(SignInUpActivity.class.getName(), click(comments, R.id.btnComment).getComponent().getClassName());

        signIn();
        ViewUtils.openComments(RuntimeEnvironment.getApplication(), 302L, "Short Tales", "book.302", "BOOK");
        Activity tales = started(CommentsActivity.class);
        view(tales, R.id.btnComment).performClick();
        ((android.widget.EditText) tales.findViewById(R.id.editCommentContent)).setText("Nice tales.");
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        tales.findViewById(R.id.btnOk).performClick();
        // Waits for the server's answer to the new comment.
        toastAfter(toasts);
        ViewUtils.openComments(RuntimeEnvironment.getApplication(), 302L, "Short Tales", "book.302", "BOOK");
        Activity liked = started(CommentsActivity.class);
        shown(liked, "Nice tales.");
        // The row is looked up again for each use, because the list can rebind its children.
        row(liked, "Nice tales.").findViewById(R.id.btnAnswerLike).performClick();
        // Counted by the server, the row shows it.
        Wait.until(() -> "۱".contentEquals(((android.widget.Button) row(liked, "Nice tales.").findViewById(R.id.btnAnswerLike)).getText()));
        ViewUtils.openComments(RuntimeEnvironment.getApplication(), 302L, "Short Tales", "book.302", "BOOK");
        comments = started(CommentsActivity.class);
        shown(comments, "Nice tales.");
        // On a fresh screen the count comes back from the server.
        assertEquals("۱", ((android.widget.Button) row(comments, "Nice tales.").findViewById(R.id.btnAnswerLike)).getText().toString());

        ViewUtils.openReviews(RuntimeEnvironment.getApplication(), 301L, "The Long Road", "book.301", "BOOK");
        Activity reviews = started(ReviewsActivity.class);
        // The write button hands the server's review questions to the form: they are loaded first.
        shown(reviews, "How useful is it?");
        view(reviews, R.id.btnComment).performClick();
        Activity insert = Robolectric.buildActivity(InsertReviewActivity.class, shadowOf(reviews).getNextStartedActivity()).setup().get();
        shown(insert, "How useful is it?");
        ((android.widget.EditText) insert.findViewById(R.id.reviewContent)).setText("Too short.");
        insert.findViewById(R.id.btnOk).performClick();
        // A text this short brings up the review_required toast, and the review is not sent.
        Wait.until(() -> org.robolectric.shadows.ShadowToast.showedToast(insert.getString(R.string.review_required)));
        ViewUtils.openReviews(RuntimeEnvironment.getApplication(), 301L, "The Long Road", "book.301", "BOOK");
        // The list is there once reader1's review shows (its text is the one the other test wrote, if it ran first).
        assertTrue(!shown(started(ReviewsActivity.class), "reader1").contains("Too short."));
    }

    @Test
    public void anAudiobookPlaysItsPreviewTrackAndAPostPageOpens() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers a 30,000 ms track with no preparation delay at the preview file's path, so the
        // media player can prepare the downloaded preview.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                net.melsafen.jhub.service.ObbFileHelper.FileStorage.createPreviewFile().getPath()),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(30000, 0));
        Activity page = open("ABOOK", 402);
        android.widget.Button sample = (android.widget.Button) view(page, R.id.btnSample);
        // The button starts with the show-sample label and switches to the stop label once
        // playback starts.
        assertEquals(page.getString(R.string.do_show_audiobook_sample), sample.getText().toString());
        sample.performClick();
        // The preview is fetched, then plays.
        Wait.until(() -> page.getString(R.string.stop_audiobook_sample).contentEquals(sample.getText()));
        assertEquals(page.getString(R.string.stop_audiobook_sample), sample.getText().toString());

        // A POST page opens through the same content intent.
        Activity post = open("POST", 801);
        String shown = shown(post, "Notes from the road");
        assertTrue(shown, shown.contains("Notes from the road"));
    }

    @Test
    public void aTappedScreenshotOfAPageOpensTheScreenshotsAndReviewsAreSummed() throws Exception {
        Activity page = open("APP", 101);
        androidx.recyclerview.widget.RecyclerView rows = page.findViewById(R.id.recyclerContent);
        // The screenshots' strip, the second row, with its shots.
        Wait.until(() -> rows.getChildCount() > 1 && ((android.view.ViewGroup) rows.getChildAt(1)).getChildAt(0) instanceof android.view.ViewGroup
                && ((android.view.ViewGroup) ((android.view.ViewGroup) rows.getChildAt(1)).getChildAt(0)).getChildCount() >= 3);
        android.view.ViewGroup strip = (android.view.ViewGroup) ((android.view.ViewGroup) rows.getChildAt(1)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        // Tapping the third shot passes its position, 2, as the index.
        strip.getChildAt(2).performClick();
        Intent shots = shadowOf(page).getNextStartedActivity();
        assertEquals(ScreenShotActivity.class.getName(), shots.getComponent().getClassName());
        assertEquals(2, shots.getIntExtra("index", 0));
        // Building the screenshot screen checks that it sets up from the intent.
        Robolectric.buildActivity(ScreenShotActivity.class, shots).setup();
        // A reviewed content shows its reviews' summary.
        assertTrue(shown(open("BOOK", 301), "How well is it written?").contains("How well is it written?"));
    }
}
