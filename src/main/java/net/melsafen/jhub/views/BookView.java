/*
 * Renders a book one page at a time as recorded Pictures, turns pages with push animations, and
 * lets the user pinch to rescale the text. Chapter loading and reader set-up run on background
 * threads through initBookFactory and initReader. The new PageReader reports back through
 * onPrepared, which hops to the UI thread, picks the start page, records the pictures and starts
 * any turn that was requested while loading. The shared animState field drives both onDraw and the
 * touch handlers, and gestures act only when it is 0. Callers that reload show progress dialog 0,
 * and onPrepared dismisses it.
 */
package net.melsafen.jhub.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Bookmark;
import net.melsafen.jhub.jbook.activity.ReaderActivity;
import net.melsafen.jhub.markup.block.Document;
import net.melsafen.jhub.markup.layout.DrawContext;
import net.melsafen.jhub.markup.reader.PageReader;
import net.melsafen.jhub.markup.reader.PageReaderListener;
import net.melsafen.jhub.markup.layout.ReaderOptions;
import net.melsafen.jhub.theme.ThemeCache;
import net.melsafen.jhub.theme.ThemeStyle;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.util.BookProxy;
import net.melsafen.jhub.util.ReaderPrefs;
import app.download.logging.LoggerFactory;

/**
 * The view is its own touch, animation, reader and gesture listener. Its context is cast to
 * Activity throughout, and chapter loading needs a ReaderActivity in particular.
 */
public class BookView extends View implements View.OnTouchListener, Animation.AnimationListener, PageReaderListener,
        GestureDetector.OnGestureListener {

    public BookProxy book;
    public PageReader reader;

    // animation states:
    // 0: idle
    // 1: push left animation requested
    // 2: push right animation requested
    // 3: push right animation started
    // 4: push left animation started
    // 5: magnifying in progress
    // 6: after magnifying -
    // Caution:
    // because loading page is async, we might do animations before even
    // page is rendered.
    // so before using any variable, we should be sure of its presence.
    private Picture currentPicture;
    /**
     * Copy of the page that was on screen before a forward turn. onDraw paints it alone in state 2
     * and beside basePicture during state 3.
     */
    private Picture previousPicture;
    /**
     * Recording of the page the reader currently stands on; idle and zoom drawing show just this
     * picture. currentPicture above holds the page after it, recorded ahead so a forward turn can
     * swap pictures without drawing.
     */
    private Picture basePicture;

    /**
     * Volatile because loader threads and the UI thread both read and write it.
     */
    public volatile int animState = 0;

    private ReaderPrefs prefs;

    private DisplayMetrics metrics;

    private Animation pushLeftAnimation, pushRightAnimation;

    private float downX, downY;

    // Zooming support
    private float initialPinchDistance;
    private float zoom; // default zoom, 1; this multiplies last value.
    private float scaleFactor; // accumulated scale for the book text

    /**
     * Pivot for the live zoom in onDraw, set once when the pinch starts.
     */
    private PointF pinchCenter = new PointF(); /* Center of pinch that caused the zoom */

    private int initialPage; // page to open at first
    /**
     * onPrepared uses this list in place of initialPage when it is non-null and non-empty. This is
     * how reopen, zoom and bookmark loads keep their position.
     */
    private List<Integer> initialPages; // initial pages when opening for re-render

    private ThemeStyle pageLayout;
    /**
     * Chapter content from initBookFactory. initReader reads its options and hands it to a new
     * PageReader, so it must be loaded first.
     */
    private Document bookFactory;

    private GestureDetector gestureDetector;

    public BookView(Context context, ReaderPrefs prefs, BookProxy book) {
        super(context);

        this.prefs = prefs;
        this.book = book;

        // needed for key and touch input
        setFocusable(true);
        setOnTouchListener(this);

        // needed for book to stay on during a novel reading.
        this.setKeepScreenOn(true);

        // onTouch feeds this detector before its own pointer handling, so flings and taps reach
        // onFling and onSingleTapUp.
        gestureDetector = new GestureDetector(this);
        scaleFactor = 1.0f;

        initMetrics();
        initAnimations();
    }

    /**
     * Euclidean distance in pixels between the first two pointers, e.g. pointers at (0,0) and
     * (30,40) give 50. The event must carry at least two pointers.
     */
    private float pinchDistance(MotionEvent event) {
        float spacing;
        float x, y;
        x = (event.getX(0) - event.getX(1));
        y = (event.getY(0) - event.getY(1));
        spacing = (float) Math.sqrt(x * x + y * y);
        return spacing;
    }

    /**
     * Writes the midpoint of the first two pointers into the given point, e.g. (0,0) and (100,40)
     * give (50,20).
     */
    private void computeMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    static LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger("BookView");

    private void initAnimations() {
        pushLeftAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.push_left);
        pushRightAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.push_right);
        // Both animations are sized to the full display rather than the view, so relative sizes in
        // the animation resources resolve against the screen.
        pushLeftAnimation.initialize(metrics.widthPixels, metrics.heightPixels, metrics.widthPixels, metrics.heightPixels);
        pushRightAnimation.initialize(metrics.widthPixels, metrics.heightPixels, metrics.widthPixels, metrics.heightPixels);
        // Both turns end in onAnimationEnd of this view.
        pushLeftAnimation.setAnimationListener(this);
        pushRightAnimation.setAnimationListener(this);

    }

    private void initMetrics() {
        // The display metrics size the animations and are the key for the theme lookup in
        // loadPageLayout.
        metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    private void initBookFactory() {
        // Every caller shown runs this on a background thread, followed by initReader.
        bookFactory = book.loadChapter((ReaderActivity) getContext());
    }

    /**
     * Call this only if not animation is now in progress.
     */
    private void recordCurrentPage() {
        // Records the page after the current one by stepping the reader forward, drawing, then
        // stepping back, so the reader's position is unchanged. On the last page the picture stays
        // an empty recording of the view's size.
        currentPicture = new Picture();
        Canvas canvas = currentPicture.beginRecording(getAvailableWidth(), getAvailableHeight());

        // don't have to make canvas dirty, filling whole picture...

        // draw right side picture
        if (reader.hasNextPage()) {
            reader.nextPage();
            reader.drawPage(canvas, 0, 0);
            reader.previousPage();
        }

        currentPicture.endRecording();
    }

    private void recordBasePage() {
        // Draws the reader's current page into a fresh basePicture.
        basePicture = new Picture();
        Canvas canvas = basePicture.beginRecording(getAvailableWidth(), getAvailableHeight());

        reader.drawPage(canvas, 0, 0);

        basePicture.endRecording();
    }

    @Override
    public void onPrepared() {
        // The reader may call this off the UI thread, so all drawing and dialog work is posted
        // with runOnUiThread.
        Runnable runnable = new Runnable() {
            public void run() {

                Log.d("BookView", "Prepared");
                // should select page to open.

                if (initialPages != null && initialPages.size() > 0)
                    reader.setPages(initialPages);
                else
                    reader.setPage(initialPage);

                // now recording base picture
                recordBasePage();

                // States 1 and 2 were set by chapter loads or jumps while the new chapter was
                // prepared. The new page is now in basePicture, so the matching turn starts. State
                // 6 follows a pinch re-render. States 3, 4 and 5 get no extra work here.
                switch (animState) {
                    case 0:
                        // Pre-records the next page so that a later nextPage can swap pictures
                        // instead of drawing.
                        recordCurrentPage();
                        break;

                    case 1:
                        pushLeftAnimation.start();
                        animState = 4;
                        break;

                    case 2:
                        pushRightAnimation.start();
                        animState = 3;
                        break;

                    case 6:
                        recordCurrentPage();
                        animState = 0;
                        break;
                }

                // Either call may throw if dialog 0 was never shown or is already gone. Each
                // failure is only logged, so the repaint below still happens.
                try {
					/*try to dismiss previous dialogs*/
                    ((Activity) getContext()).dismissDialog(0);
                    //dialog might be already removed
                } catch (Exception e) {
                    Log.w("BookView", "Unable To Dismiss Progress", e);
                }

                try {
					/*caution, alert dialogs (not progress dialog) may throw exception on this
                     * call. but we need this on the progress dialogs*/
                    ((Activity) getContext()).removeDialog(0);
                    //dialog might be already removed
                } catch (Exception e) {
                    Log.w("BookView", "Unable To Remove Progress", e);
                }

                invalidate();
            }

            ;
        };

        ((Activity) getContext()).runOnUiThread(runnable);
    }

    //opens bookmark in a separate thread
    class BookmarkRenderThread extends Thread {
        Bookmark bookmark;

        BookmarkRenderThread(Bookmark bookmark) {
            this.bookmark = bookmark;
        }

        /**
         * Although this is a Thread, it is only started through run() or View.post here, so this
         * body runs on the caller's thread or the UI queue. Only the inner Thread loads off the UI
         * thread.
         */
        public void run() {

            // A width of 0 means the view is not laid out yet, and initReader sizes its cells from
            // that width. The task therefore re-posts itself every 20 ms until layout.
            if (BookView.this.getWidth() > 0) {

                // The theme must be loaded before initReader, which reads its paddings.
                loadPageLayout();

                if (bookmark != null) // jump to the bookmarked chapter
                    book.setChapterIndex(bookmark.getChapter());

                ((Activity) getContext()).showDialog(0);

                new Thread(new Runnable() {
                    public void run() {
                        initBookFactory();
                        // A bookmark's saved page positions become initialPages, so onPrepared
                        // opens at them. Without a bookmark the reader opens at page 0.
                        initReader(1.0f, 0, bookmark != null ? ContentService.getInstance().getBookmarkPositions(bookmark) : null);
                    }
                }).start();

            } else {
                log.debug("delaying rendering...");
                // view is not available now,
                BookView.this.postDelayed(new BookmarkRenderThread(bookmark), 20);
            }
        }
    }

    /**
     * Re-initializes reader with specified content, page and scale-factor.
     *
     * @param scale
     * @param initPage
     * @param initPages
     */
    public void initReader(float scale, int initPage, List<Integer> initPages) {

        Log.d("BookView", "initReader");

        // The scale multiplies. A pinch zoom of 1.5 on a scaleFactor of 2 gives 3. Callers that
        // only reload pass 1.0 to keep the current scale.
        scaleFactor *= scale; // change the scale factor for this book.
        this.initialPage = initPage;
        this.initialPages = initPages;

        // initialize page reader
        ReaderOptions options = bookFactory.getOptions();
        // The cell width is the available width minus the theme's paddingRight and paddingBottom,
        // e.g. 720 - (20 + 30) = 670. The cell height subtracts paddingLeft and paddingTop.
        // DrawContext below gets the same sizes, offset by paddingRight and paddingLeft.
        options.put("cell_width", (float) (getAvailableWidth() - (pageLayout.paddingRight + pageLayout.paddingBottom)));
        options.put("cell_height", (float) (getAvailableHeight() - (pageLayout.paddingLeft + pageLayout.paddingTop)));

        options.put("jarfile", book);

        // content color
        options.put("c", Integer.valueOf(android.graphics.Color.BLACK));
        // The integer font-size resource becomes a Float by parsing its string form. t-ss carries
        // the cumulative scale.
        options.put("t-s", Float.parseFloat("" + getResources().getInteger(R.integer.book_font_size)));
        options.put("t-ss", Float.valueOf(scaleFactor));
        options.put("t-sm", 0.0f);
        options.put("t-fs", "n");
        options.put("f", prefs.getFont());
        options.put("rc", pageLayout.dark);

        DrawContext context = new DrawContext(pageLayout.paddingRight, pageLayout.paddingLeft, getAvailableWidth() - (pageLayout.paddingRight + pageLayout.paddingBottom),
                getAvailableHeight() - (pageLayout.paddingLeft + pageLayout.paddingTop));
		/*
		 * get device available width (with respect to padding)
		 * subtract it from padding to get available width
		 */
        reader = new PageReader(context, bookFactory);
        // Registering this view routes the new reader's readiness to onPrepared, which reads the
        // initial page fields set above.
        reader.setListener(this);
    }

    public void onPause() {
        // Saves the position when the host pauses. saveProgress swallows failures.
        saveProgress();
    }

    public void previousPage() {

        if (reader.hasPreviousPage()) {
            animState = 1;
            // The page being left becomes currentPicture. After the backward turn it is exactly
            // the page following the new current one, so onAnimationEnd does not record it again
            // for state 4.
            currentPicture = new Picture(basePicture);
            reader.previousPage();
            // The earlier page becomes the new base before the animation starts, because state 4
            // draws it beside currentPicture.
            recordBasePage();
            pushLeftAnimation.start();
            animState = 4;
            invalidate();
        } else {
            // At the chapter's first page, this loads the previous chapter and passes 1000 as its
            // initial page.
            loadPrevChapter(1000);
        }
    }

    public void nextPage() {
        if (reader.hasNextPage()) {
            animState = 2;
            // The turn uses pictures only. The old base becomes previousPicture, the pre-recorded
            // next page becomes the base, and the reader steps forward to match. onAnimationEnd
            // then records the following page.
            previousPicture = new Picture(basePicture);
            basePicture = new Picture(currentPicture);
            reader.nextPage();

            pushRightAnimation.start();
            animState = 3;
            invalidate();
        } else {
            // At the chapter's last page, the next chapter opens instead.
            loadNextChapter();
        }
    }

    public int getAvailableHeight() {
        // Size inside the view's own padding. It is 0 or less before layout.
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    public int getAvailableWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    public void loadNextChapter() {
        // If nextChapter returns false, nothing changes.
        if (book.nextChapter()) {
            ((Activity) getContext()).showDialog(0);
            // State 2 makes onDraw keep showing the old page from previousPicture while the
            // chapter loads. onPrepared then starts the forward turn into the new chapter.
            animState = 2;
            invalidate();
            previousPicture = new Picture(basePicture);

            new Thread(new Runnable() {
                public void run() {
                    initBookFactory();
                    initReader(1.0f, 0, null);
                }
            }).start();
        }
    }

    public void loadPrevChapter(final int page) {
        if (book.previousChapter()) {
            ((Activity) getContext()).showDialog(0);
            // State 1 makes onDraw show currentPicture, a copy of the current page, until
            // onPrepared starts the backward turn.
            animState = 1;
            currentPicture = new Picture(basePicture);
            new Thread(new Runnable() {
                public void run() {
                    initBookFactory();
                    initReader(1.0f, page, null);
                }
            }).start();
        }
    }

    /**
     * Looks up the style for the saved read theme in the ThemeCache for these metrics. initReader
     * and onDraw both depend on it.
     */
    public void loadPageLayout() {
        //load current selected page layout from preferences
        pageLayout = ThemeCache.getInstance(metrics).getStyle(prefs.getReadTheme());
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The background is filled only once a theme is loaded.
        if (pageLayout != null)
            canvas.drawColor((pageLayout.color));

        Transformation transformation;
        int saved;

        switch (animState) {
            case 0:
                if (basePicture != null)
                    canvas.drawPicture(basePicture);
                break;

            case 1: // push left animation requested
                // Returns early until onPrepared has recorded a first page.
                if (basePicture == null)
                    return; // wait for recording.
                canvas.drawPicture(currentPicture);
                break;

            case 2:
                if (basePicture == null)
                    return; // wait for recording.
                canvas.drawPicture(previousPicture);
                break;

            case 3:
                transformation = new Transformation();
                saved = canvas.save();
                // The animation's matrix at the current time moves both pictures. The invalidate
                // below keeps frames coming until onAnimationEnd resets the state.
                pushRightAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
                canvas.concat(transformation.getMatrix());
                // Rect(-w, 0, 0, h) places the new page directly left of the old one, e.g. w = 720
                // covers x from -720 to 0.
                canvas.drawPicture(basePicture, new Rect(-previousPicture.getWidth(), 0, 0, previousPicture.getHeight()));
                canvas.drawPicture(previousPicture);
                canvas.restoreToCount(saved);
                invalidate();
                break;

            case 4:
                transformation = new Transformation();
                saved = canvas.save();
                pushLeftAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
                canvas.concat(transformation.getMatrix());
                // Mirrors case 3: the earlier page sits one width to the right, from w to 2w, e.g.
                // 720 to 1440.
                canvas.drawPicture(basePicture, new Rect(currentPicture.getWidth(), 0, currentPicture.getWidth() * 2, currentPicture.getHeight()));
                canvas.drawPicture(currentPicture);
                canvas.restoreToCount(saved);
                invalidate();
                break;

            case 5:
            case 6: // magnify state
                canvas.save();
                Matrix matrix = canvas.getMatrix();
                // setScale replaces the fetched matrix with a pure scale about the pinch center.
                // With zoom 2 and center (100,200), (100,200) stays put and (150,200) maps to
                // (200,200). The view's screen position is then added back as a translation before
                // setMatrix.
                matrix.setScale(zoom, zoom, this.pinchCenter.x, this.pinchCenter.y);
                int[] locationOnScreen = new int[2];
                getLocationOnScreen(locationOnScreen);
                matrix.postTranslate(locationOnScreen[0], locationOnScreen[1]);
                canvas.setMatrix(matrix);
                canvas.drawPicture(basePicture);
                canvas.restore();
                break;
        }
    }

    public void onAnimationEnd(Animation arg0) {
        // Only a forward turn needs the next page recorded. After a backward turn, currentPicture
        // already holds it.
        if (animState == 3)
            recordCurrentPage();
        animState = 0;
        invalidate();
    }

    public void onAnimationRepeat(Animation arg0) {
        // nothing
    }

    public void onAnimationStart(Animation arg0) {
        // nothing
    }

    public void goToPage(int page) {
        // The argument goes to setChapterIndex, so it selects a chapter. That chapter opens at
        // page 0 with a forward turn once prepared.
        if (book.setChapterIndex(page)) {
            ((Activity) getContext()).showDialog(0);
            previousPicture = new Picture(basePicture);
            animState = 2;
            invalidate();
            new Thread(new Runnable() {
                public void run() {
                    initBookFactory();
                    initReader(1.0f, 0, null);
                }
            }).start();
        }

    }

    public void openBookmark(Bookmark bookmark) {

		/*
		 * the view may not be laid out yet; in that case rendering is
		 * deferred to the UI thread queue, where getWidth() returns a proper value.
		 */
        if (getWidth() > 0) {
            // run() executes on the current thread; no new thread starts here.
            new BookmarkRenderThread(bookmark).run();
            return;
        }

        // system is not now ready.
        post(new BookmarkRenderThread(bookmark));
    }

    /**
     * Completely re-opens book with current page/scale/other options. this will be used to reflect new prefernces
     */
    public void reopenAtCurrent() {
        //re-open the chapter at the current pages with unchanged scale, so all pages get their dimensions again
        initReader(1.0f, 0, reader.getPages());
    }

    public void saveProgress() {
        try {
            // Stores the chapter index and the reader's page list. If initReader has not yet
            // created the reader, this throws, and the error is logged.
            ContentService.getInstance().saveLastStateWithPath(book.content.getId(), book.getChapterIndex(), reader.getPages());
        } catch (Exception e) {
            log.error("could not save, maybe not inited yet.", e);
        }
    }

    //apply changes that are done in settings
    public void applySettings() {

        //load new settings to preferences
        prefs.loadPrefs();

        int flags = prefs.getFlags();

        // Bits 1 and 4 trigger a re-layout at the current pages, and bit 4 also reloads the theme.
        // Other bits are only cleared.
        if ((flags & 1) != 0 || (flags & 4) != 0) {
            ((ReaderActivity) getContext()).showDialog(0);

            //light/dark theme is changed
            if ((flags & 4) != 0) {
                loadPageLayout();
            }

            //re-open book exactly at this point
            reopenAtCurrent();
        }

        // Flags are cleared even when nothing was reapplied, so each change is acted on once.
        prefs.clearFlags();
    }

    public boolean onDown(MotionEvent e) {
        // Returning false lets ACTION_DOWN fall through to onTouch's own switch.
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only an idle view turns pages. Positive X velocity goes forward, and zero or negative
        // goes back.
        if (animState == 0) {
            if (velocityX > 0)
                nextPage();
            else
                previousPage();
        }

        // The fling is reported as consumed even mid-turn, so onTouch skips its switch.
        return true;
    }

    public void onLongPress(MotionEvent e) {

    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return false;
    }

    public void onShowPress(MotionEvent e) {
    }


    //reseting tap counts
    private void resetTapState() {}

    public boolean onSingleTapUp(MotionEvent e) {

        // Nothing to tap on before the first page is recorded.
        if (basePicture == null)
            return false;

        if (animState == 0) {
            // Integer half of the page width, e.g. 720 gives 360. x = 200 goes forward and x = 500
            // goes back. A tap exactly at 360.0 does neither and returns false.
            if (e.getX() < (basePicture.getWidth() / 2)) { // next page
                resetTapState();
                nextPage();
                return true;
            } else if (e.getX() > (basePicture.getWidth() / 2)) { // previous page
                resetTapState();
                previousPage();
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // A consumed fling or tap ends handling here, before the pinch logic.
        if (gestureDetector.onTouchEvent(event))
            return true;

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch can only start from idle.
                if (animState != 0)
                    return true;
                this.initialPinchDistance = pinchDistance(event);
                // Spreads of 10 px or less never enter state 5. This keeps a near-zero divisor out
                // of the zoom ratio below.
                if (initialPinchDistance > 10) {
                    computeMidpoint(this.pinchCenter, event);
                    this.zoom = 1;
                    animState = 5;
                }
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                switch (animState) {
                    case 0: // no zoom in progress
                        resetTapState();
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case 5: // magnify or minify action
                        float distance = pinchDistance(event);
                        if (distance > 10) {
                            this.zoom = distance / initialPinchDistance;
                            // The zoom is clamped so that zoom times scaleFactor stays within 0.5
                            // to 5. With scaleFactor 2 and initial distance 100, a distance of 300
                            // gives 3, whose product 6 is capped to a zoom of 2.5.
                            if (this.zoom * this.scaleFactor < 0.5f)
                                this.zoom = 0.5f / this.scaleFactor;
                            else if (this.zoom * this.scaleFactor > 5f)
                                this.zoom = 5f / this.scaleFactor;
                        }
                        break;
                    default: // other states, no actions should be taken
                        return true;
                }
                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (animState != 5)
                    return true;
                // State 6 keeps the zoomed picture on screen until onPrepared re-records at the
                // new scale. zoom multiplies into scaleFactor, and reader.getPages keeps the
                // position.
                animState = 6;
                ((Activity) getContext()).showDialog(0);
                initReader(zoom, 0, reader.getPages());
                break;

            case MotionEvent.ACTION_UP:
                switch (animState) {
                    case 0:
                        break;
                    case 5: // everything done
                        // Lifting the last finger ends the pinch the same way as lifting the
                        // second pointer.
                        animState = 6;
                        ((Activity) getContext()).showDialog(0);
                        initReader(zoom, 0, reader.getPages());
                        return true;
                    default: // other states, no actions should be taken
                        return true;
                }
                invalidate();
                break;
        }
        // Every event is reported as handled.
        return true;
    }
}
