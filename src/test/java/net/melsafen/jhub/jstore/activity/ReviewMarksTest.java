/*
 * Signs in, opens the reviews of content 301 through ViewUtils.openReviews, and follows the
 * intents it starts to the review form. The test answers the form's two questions by touching
 * their bars and fills the text, pros and cons. It submits, then polls the server's stored review
 * through JHubApi until its marks are set. Finally it builds the form again from the same intent
 * and checks that a pause and resume leave the two pros in place.
 */
package net.melsafen.jhub.jstore.activity;

import static net.melsafen.jhub.host.Screen.drawn;
import static net.melsafen.jhub.host.Screen.shown;
import static net.melsafen.jhub.host.Screen.sized;
import static net.melsafen.jhub.host.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.host.Wait;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.service.JHubApi;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The review form shows the template's questions, and the marks given on them reach the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ReviewMarksTest {

    /** A user's tap at a share of the view's width. */
    static void touch(View view, float share) {
        // Down and up use the same point and start time, with the up 50 ms later, so the view gets
        // one short tap.
        long now = SystemClock.uptimeMillis();
        // The share is taken of the width between paddings: width 300, padding 10 on each side and
        // share 0.7 give 10 + 0.7 × 280 = 206.
        float x = view.getPaddingLeft() + share * (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight());
        // Both events land at half the view's height, inside it vertically.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void theFormShowsItsQuestionsAndSendsTheMarksGiven() throws Exception {
        BuyContentTest.signIn("09122300002", "reviewer23");
        ViewUtils.openReviews(RuntimeEnvironment.getApplication(), 301L, "The Long Road", "book.301", "BOOK");
        // The reviews screen is built from the intent openReviews started from the application
        // context.
        Activity reviews = Robolectric.buildActivity(ReviewsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible().get();
        // The review form takes the template that came with the listed reviews (CommentsActivity keeps it in PARAM_SUMMARY).
        Wait.until(() -> drawn(reviews) && reviews.getIntent().hasExtra("PARAM_SUMMARY") && sized(reviews.findViewById(R.id.btnComment)));
        tap(reviews.findViewById(R.id.btnComment));
        Intent form = shadowOf(reviews).getNextStartedActivity();
        Activity insert = Robolectric.buildActivity(InsertReviewActivity.class, form).setup().visible().get();
        View root = insert.getWindow().getDecorView();
        Wait.until(() -> drawn(insert) && shown(root, "How well is it written?") != null && shown(root, "How useful is it?") != null);
        // The assertions below expect a touch at 0.7 of the first bar to send mark 7, and one at
        // 0.3 of the second to send mark 3.
        touch(insert.findViewById(R.id.q1).findViewById(R.id.reviewProgress), 0.7f);
        touch(insert.findViewById(R.id.q2).findViewById(R.id.reviewProgress), 0.3f);
        ((EditText) insert.findViewById(R.id.reviewContent)).setText(new String(new char[30]).replace("\0", "Short and good. "));
        for (String item : new String[]{"clear", "kind", "long", "slow"}) {
            // clear and kind go to the pros and the other two to the cons, each typed and then
            // added with its own button.
            boolean pro = item.equals("clear") || item.equals("kind");
            ((EditText) insert.findViewById(pro ? R.id.textPros : R.id.textCons)).setText(item);
            tap(insert.findViewById(pro ? R.id.imgAddPros : R.id.imgAddCons));
        }
        // The last con appearing on screen shows all four additions were taken.
        Wait.until(() -> drawn(insert) && shown(root, "slow") != null);
        tap(insert.findViewById(R.id.btnOk));
        JHubApi api = JHubServiceClient.parsePublicKey();
        // The review reaches the server some time after the tap, so getReview is polled until
        // mark1 is set.
        Wait.until(() -> api.getReview(301L, null, BuyContentTest.ticket).getMark1() != null);
        SonReview sent = api.getReview(301L, null, BuyContentTest.ticket);
        assertEquals(7, (int) sent.getMark1());
        assertEquals(3, (int) sent.getMark2());

        // Opened again, the form holds the sent review; leaving it and coming back keeps its two pros.
        ActivityController<InsertReviewActivity> again = Robolectric.buildActivity(InsertReviewActivity.class, form).setup().visible();
        ViewGroup pros = again.get().findViewById(R.id.pros);
        Wait.until(() -> drawn(again.get()) && pros.getChildCount() == 2);
        // pros is the view read before the pause, so rows added by a reload on resume show up in
        // its count.
        again.pause().resume();
        // A fixed 3 s wall-clock wait gives any reload started on resume time to run before the
        // count is checked.
        long settled = System.currentTimeMillis() + 3000;
        Wait.until(() -> System.currentTimeMillis() > settled);
        assertEquals(2, pros.getChildCount());
    }
}
