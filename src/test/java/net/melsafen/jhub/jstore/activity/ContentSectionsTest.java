/*
 * Drives content pages of each type under Robolectric and checks each one against the content
 * detail the service returns for the same type and uuid. Each test opens a page with the same
 * intent its rows build, then waits until every adapter item has a laid-out child. The helpers
 * read the window back as text (shown, votes), find a section by its item id (section), tap only
 * measured views (tap) and follow the next started screen (next). Most tests then follow one
 * section's button to a comments, reviews, producer, related-item, wiki or share screen, and check
 * the server or the reopened page.
 */
package net.melsafen.jhub.jstore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.StartApp;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.json.SonAuthor;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.social.SocialTest;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A content page shows the parts of its answer, each through its row holder, and leads on from them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h8000dp")
public class ContentSectionsTest {

    /**
     * Runs before each test, so every page and service call in that test comes after
     * StartApp.serve has run for the application.
     */
    @Before
    public void server() throws Exception {
        StartApp.serve(RuntimeEnvironment.getApplication());
    }

    /** A content page, opened with the intent its rows build; waits until its sections are laid out. */
    static Activity open(String type, long uuid) throws Exception {
        // The type and uuid are the only content arguments given; the twelve after the uuid are
        // null.
        Intent intent = ViewUtils.createContentIntent(RuntimeEnvironment.getApplication(), type, uuid, null, null,
                null, null, null, null, null, null, null, null);
        // The activity class comes from the intent's component, so each type opens whichever
        // screen createContentIntent names; setup() drives it to resumed so its views exist before
        // the wait.
        Activity page = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        RecyclerView rows = page.findViewById(R.id.recyclerContent);
        // Every row must be attached at once, which the h8000dp screen height set above allows;
        // without this wait, section() could find no holder for a row that is not yet laid out.
        Wait.until(() -> rows.getAdapter().getItemCount() > 0 && rows.getChildCount() == rows.getAdapter().getItemCount()
                && !rows.isLayoutRequested());
        return page;
    }

    /** The texts of the shown views (with a size) under view. */
    static String shown(View view) {
        StringBuilder out = new StringBuilder();
        // Only text that is shown and has a height counts, so gone, invisible or zero-height views
        // add nothing; each text ends with a newline.
        if (view.isShown() && view.getHeight() > 0 && view instanceof TextView)
            out.append(((TextView) view).getText()).append('\n');
        // The instanceof test in the loop condition ends it at once for a leaf view; children are
        // visited in tree order, depth first.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out.append(shown(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    static String shown(Activity activity) {
        // Starting from the decor view searches everything in the window, not just the content
        // area.
        return shown(activity.getWindow().getDecorView());
    }

    /** A user's tap: on the view once it is shown and laid out with a size. */
    static void tap(View view) {
        // A bare performClick would fire on a hidden or unmeasured view; waiting first makes the
        // tap happen only where a user could see it.
        Wait.until(() -> view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && !view.isLayoutRequested());
        view.performClick();
    }

    /** The page's section (its row of that id), or null. */
    static View section(Activity page, long id) {
        // Rows are looked up by stable item id, not position, so the sections may come in any
        // order; null when no bound holder has that id.
        RecyclerView.ViewHolder holder = ((RecyclerView) page.findViewById(R.id.recyclerContent)).findViewHolderForItemId(id);
        return holder == null ? null : holder.itemView;
    }

    /** The screen the activity started, which must be of the given class, set up. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the recorded intent off the shadow's queue, so two calls in
        // a row see two different starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** What the answer's parts name: producer, authors, related items and rows, comments, reviews' summary, posts. */
    static List<String> parts(SonContent answer) {
        // Gathers the producer title, author names, titles of related items and then posts,
        // comment texts and the summary template's first question; absent lists and parts are
        // skipped.
        List<String> parts = new ArrayList<>();
        if (answer.getProducer() != null)
            parts.add(answer.getProducer().getTitle());
        for (SonAuthor author : answer.getAuthors() != null ? answer.getAuthors() : new ArrayList<SonAuthor>())
            parts.add(author.getName());
        // The raw array lets related items and posts share one loop, each null list being swapped
        // for an empty one.
        for (List<SonItem> items : new List[]{answer.getRelated(), answer.getPosts()})
            for (SonItem item : items != null ? items : new ArrayList<SonItem>())
                parts.add(item.getTitle());
        if (answer.getCommentList() != null)
            for (SonReview comment : answer.getCommentList().getComments())
                parts.add(comment.getComment());
        if (answer.getSonReviewSummary() != null)
            parts.add(answer.getSonReviewSummary().getTemplate().getQuestion1());
        return parts;
    }

    /**
     * Row columns are type, uuid, expected price text and whether the buy button shows; each row
     * is opened, fetched from the service and checked in turn.
     */
    @Test
    public void aPageOfEachTypeShowsItsPriceProducerRatingAndTheSectionsOfItsAnswer() throws Exception {
        // type, uuid, price (null: the page shows none), buy button shown
        String[][] pages = {{"APP", "101", "Free", "no"}, {"APP", "102", "20,000 Toman", "yes"}, {"GAME", "201", "Free", "no"},
                {"BOOK", "301", "50,000 Toman", "yes"}, {"ABOOK", "401", "30,000 Toman", "yes"}, {"MUSIC", "501", "10,000 Toman", "yes"},
                {"MOVIE", "602", "Free", "no"}, {"MAGAZINE", "701", "5,000 Toman", "yes"}, {"AUTHOR", "901", null, "no"},
                {"BASKET", "1001", "Free", "no"}, {"POST", "801", null, "no"}, {"CLIP", "711", null, "no"}};
        for (String[] p : pages) {
            Activity page = open(p[0], Long.parseLong(p[1]));
            SonContent answer = JHubServiceClient.parsePublicKey().getContentDetail(null, Long.parseLong(p[1]), p[0], null, null, null);
            // Waits for the answer's title to show, so the part checks below run against a filled
            // page.
            Wait.until(() -> shown(page).contains(answer.getTitle()));
            for (String part : parts(answer))
                assertTrue(p[0] + " " + p[1] + " shows " + part, shown(page).contains(part));
            if (p[2] != null)
                assertEquals(p[2], ((TextView) page.findViewById(R.id.textPrice)).getText().toString());
            // A page with no btnBuy view counts as not showing it, so such pages pass only with
            // "no".
            assertEquals(p[0] + " " + p[1], "yes".equals(p[3]), page.findViewById(R.id.btnBuy) != null && page.findViewById(R.id.btnBuy).isShown());
            // The content's card: its rating, its comments and reviews.
            View card = section(page, 9017);
            // Row 9017 is the one the test treats as the content's card, holding the rating bar
            // and the comment and review buttons.
            RatingBar rating = card.findViewById(R.id.thumbRate);
            // Tolerance is one step of the bar: with a step of 0.5, a bar at 3.5 passes against an
            // expected 3.8; skipped when the answer has no frate.
            if (answer.getFrate() != null)
                assertEquals(ViewUtils.toRating(answer.getFrate()), rating.getRating(), rating.getStepSize());
            assertTrue(card.findViewById(R.id.btnComment).isShown() && card.findViewById(R.id.btnReview).isShown());
        }
    }

    @Test
    public void fromAPageAUserWritesAComment() throws Exception {
        // Signing in first makes the comment go out under that account.
        SocialTest.signIn("09122660001", "commenter26");
        Activity page = open("BOOK", 302);
        tap(section(page, 9017).findViewById(R.id.btnComment));
        CommentsActivity comments = next(page, CommentsActivity.class);
        // The book's existing comment must show before the new one is typed, so the list has
        // loaded.
        Wait.until(() -> shown(comments).contains("Short and sweet."));
        tap(comments.findViewById(R.id.btnComment));
        ((EditText) comments.findViewById(R.id.editCommentContent)).setText("Good for the bus.");
        tap(comments.findViewById(R.id.btnOk));
        // The page, opened again, lists it among its newest comments.
        Wait.until(() -> JHubServiceClient.parsePublicKey().getContentDetail(null, 302L, "BOOK", null, null, null)
                .getCommentList().getComments().size() > 1);
        // The server has to list more than one comment before reopening; a page opened earlier
        // would still show the old list.
        Activity again = open("BOOK", 302);
        // Row 9016 is where the reopened page is expected to list the new comment.
        assertTrue(shown(section(again, 9016)).contains("Good for the bus."));
    }

    @Test
    public void fromAPageAUserWritesAReview() throws Exception {
        SocialTest.signIn("09122660002", "reviewer26");
        Activity page = open("ABOOK", 401);
        tap(section(page, 9017).findViewById(R.id.btnReview));
        ReviewsActivity reviews = next(page, ReviewsActivity.class);
        Wait.until(() -> reviews.findViewById(R.id.notification_relative).isShown());
        tap(reviews.findViewById(R.id.btnComment));
        InsertReviewActivity insert = next(reviews, InsertReviewActivity.class);
        // The next line fills the review with 30 copies of "Calm voice. " (thirty NUL characters,
        // each replaced), 360 characters in all.
        Wait.until(() -> insert.findViewById(R.id.reviewContent).isShown());
        ((EditText) insert.findViewById(R.id.reviewContent)).setText(new String(new char[30]).replace("\0", "Calm voice. "));
        // Each pro, and below each con, is typed and then added with its button, so two of each
        // are submitted.
        for (String item : new String[]{"calm", "clear"}) {
            ((EditText) insert.findViewById(R.id.textPros)).setText(item);
            tap(insert.findViewById(R.id.imgAddPros));
        }
        for (String item : new String[]{"short", "quiet"}) {
            ((EditText) insert.findViewById(R.id.textCons)).setText(item);
            tap(insert.findViewById(R.id.imgAddCons));
        }
        tap(insert.findViewById(R.id.btnOk));
        // Reviewed, the page sums its reviews.
        Wait.until(() -> JHubServiceClient.parsePublicKey().getContentDetail(null, 401L, "ABOOK", null, null, null)
                .getSonReviewSummary() != null);
        // Reopened once the server has a summary, row 9018 must show the summary template's
        // question.
        assertTrue(shown(section(open("ABOOK", 401), 9018)).contains("How well is it written?"));
    }

    @Test
    public void theReviewSummaryOpensTheReviews() throws Exception {
        Activity page = open("BOOK", 301);
        // The tap goes to the summary row's first child, not the row itself.
        tap(((ViewGroup) section(page, 9018)).getChildAt(0));
        ReviewsActivity reviews = next(page, ReviewsActivity.class);
        Wait.until(() -> shown(reviews).contains("Well written."));
    }

    @Test
    public void theProducerRowOpensTheProducersPage() throws Exception {
        Activity page = open("APP", 101);
        tap(section(page, 9013).findViewById(R.id.cardSelector));
        ProducerSlidingTabsActivity producer = next(page, ProducerSlidingTabsActivity.class);
        // The producer row passes the producer's id as the PARAM_PRODUCER_ID extra.
        assertEquals(1L, producer.getIntent().getLongExtra("PARAM_PRODUCER_ID", 0));
        Wait.until(() -> shown(producer).contains("Sample Soft"));
    }

    @Test
    public void aRelatedItemOpensItsPage() throws Exception {
        Activity page = open("BOOK", 301);
        tap(section(page, 9011).findViewById(R.id.cardSelector));
        // The started intent is read directly and its class is not checked; it is built below as
        // BookNContentActivity.
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(302L, started.getLongExtra("PARAM_UUID", 0));
        Activity related = Robolectric.buildActivity(BookNContentActivity.class, started).setup().get();
        Wait.until(() -> related.findViewById(R.id.textTitle) != null
                && "Short Tales".equals(((TextView) related.findViewById(R.id.textTitle)).getText().toString()));
    }

    @Test
    public void aSignedInUserEditsTheWikiFromThePage() throws Exception {
        // Signed out, the page must hide the wiki edit button; the wait makes sure the account is
        // gone before the page opens.
        AccountUtil.removeAccount2(RuntimeEnvironment.getApplication(), null);
        Wait.until(() -> AccountUtil.getAccount() == null);
        assertTrue(!open("MUSIC", 501).findViewById(R.id.btnEditWiki).isShown());
        SocialTest.signIn("09122660003", "wikier26");
        Activity page = open("MUSIC", 501);
        tap(page.findViewById(R.id.btnEditWiki));
        EditDescriptionActivity edit = next(page, EditDescriptionActivity.class);
        Wait.until(() -> edit.findViewById(R.id.editContent).isShown());
        // Twenty copies of "Strings at dusk. " make 340 characters, ending in a space.
        String text = new String(new char[20]).replace("\0", "Strings at dusk. ");
        ((EditText) edit.findViewById(R.id.editContent)).setText(text);
        tap(edit.findViewById(android.R.id.button1));
        // The wiki is read with the signed-in ticket and compared with the trimmed text, so the
        // trailing space is not part of the match.
        Wait.until(() -> text.trim().equals(JHubServiceClient.parsePublicKey().getWiki(AccountUtil.getTicket(), 501L).getWiki()));
    }

    @Test
    public void thePageSharesItsContent() throws Exception {
        Activity page = open("MOVIE", 602);
        tap(page.findViewById(R.id.btnPropose));
        ShareContentActivity share = next(page, ShareContentActivity.class);
        // The share screen starts a chooser; the shared text sits in the intent carried as its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Garden Days"));
    }

    /** The ups and downs shown on the comment row that shows text, as "ups|downs"; null while none shows it. */
    static String votes(View view, String text) {
        // On a shown TextView with exactly that text, walks up to the first ancestor that holds a
        // btnLike and reads its btnLike and btnDislike texts.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            for (View row = view; row.getParent() instanceof View; row = (View) row.getParent())
                if (row.findViewById(R.id.btnLike) != null)
                    return ((TextView) row.findViewById(R.id.btnLike)).getText() + "|" + ((TextView) row.findViewById(R.id.btnDislike)).getText();
        }
        // Searches children depth first and returns the first match; a matching child is searched
        // twice, once to test and once to return.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (votes(((ViewGroup) view).getChildAt(i), text) != null)
                return votes(((ViewGroup) view).getChildAt(i), text);
        return null;
    }

    @Test
    public void theWallAndAProfilesCommentsShowTheirUpsAndDowns() throws Exception {
        SocialTest.signIn("09122660004", "wall26");
        JHubServiceClient.parsePublicKey().unlinkItem(AccountUtil.getTicket(), 1L);
        Activity wall = Robolectric.buildActivity(DWallActivity.class).setup().get();
        Wait.until(() -> votes(wall.getWindow().getDecorView(), "A good read.") != null);
        // Counts are compared as the row's button text shows them, in the digits it displays, not
        // as numbers.
        assertEquals("۲|۰", votes(wall.getWindow().getDecorView(), "A good read."));
        OtherProfileSlidingTabsActivity profile = Robolectric.buildActivity(OtherProfileSlidingTabsActivity.class,
                ViewUtils.createProfileIntent(RuntimeEnvironment.getApplication(), 14L)).setup().get();
        androidx.viewpager.widget.ViewPager pager = profile.findViewById(R.id.viewpager);
        Wait.until(() -> pager.getAdapter() != null);
        // The profile's comments are expected on page index 3, so the pager is moved there before
        // the search.
        pager.setCurrentItem(3);
        Wait.until(() -> votes(profile.getWindow().getDecorView(), "Short and sweet.") != null);
        assertEquals("۰|۱", votes(profile.getWindow().getDecorView(), "Short and sweet."));
    }
}
