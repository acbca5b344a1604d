/*
 * Shows a playback screen with a waveform seek bar, a sliding background image and a list of timed
 * messages, all driven by progress broadcasts; dragging its horizontal scroll view seeks the
 * player. Each UPDATE broadcast goes through updateReceiver to handlePlayback. That method
 * refreshes both backgrounds and, unless the user is dragging, calls updateProgress.
 * updateProgress sets the seek bar, adds due messages to MessageAdapter, scrolls the view and
 * starts the background slide. The touch listener owns userScrolling and needsScrollAnimation;
 * while userScrolling is set, the scroll observer turns scrollX into progress and sends SEEK_TO to
 * PlaybackService. onCreate builds the views, adapter and message list that these paths use;
 * receivers run from onResume to onPause.
 */
package net.melsafen.jhub.jmedia.wavebar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lib.common.text.TextFormatter;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.jmedia.wavebar.soundParser.WaveformSeekBar;
import net.melsafen.jhub.jmedia.wavebar.soundParser.WaveformUtils;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.service.PlaylistService;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.SmoothScrollerLayoutManager;

public class WaveMainActivity extends AppCompatActivity {
    /**
     * Scroll view width scaled by position over duration; computed in updateProgress and only
     * logged.
     */
    double scrollRatio;
    RecyclerView recyclerView;
    /**
     * Last DURATION extra received; the scroll observer divides it to turn scroll pixels into
     * progress.
     */
    int duration = 0;
    /**
     * True from touch down or move until up or cancel; while set, handlePlayback skips
     * updateProgress so broadcasts do not move the view under the finger, and the scroll observer
     * seeks.
     */
    boolean userScrolling = false;
    Animation zoomInAnimation;
    Animation zoomOutAnimation;
    WaveformSeekBar waveformSeekBar;
    ArrayList<WaveMessage> waveMessages;
    /**
     * Message that scrollToMessage should bring to the top; cleared once it has been used.
     */
    private WaveMessage pendingMessage = null;
    /**
     * scrollOffset is the progress as a whole percentage; screenWidth is the display width in
     * pixels, read in onCreate.
     */
    int scrollOffset, screenWidth;
    /**
     * When true, the next updateProgress pins the background and starts its slide; it is cleared
     * there and set again on touch up or cancel.
     */
    boolean needsScrollAnimation = true;
    ScrollViewExt scrollView;
    ImageView leftImage, rightImage;
    /**
     * Second of the most recently added message, starting at 0; keeps one second from adding its
     * messages on every broadcast.
     */
    private int lastMessageTime;
    /**
     * handlePlayback updates progress and time only while this is false.
     */
    private boolean stopped = false;

    /**
     * Writes "current | duration" only when both values are non-null; callers pass seek bar values
     * divided by 1000, or zeros before playback starts.
     */
    private void showTime(Integer duration, Integer currentTime) {
        TextView textView = (TextView) findViewById(R.id.wave_time);
        if (duration != null && currentTime != null)
            textView.setText(TextFormatter.format(ViewUtils.formatDuration((long) currentTime
                    .intValue())) + " | " + TextFormatter.format(ViewUtils.formatDuration((long) duration
                    .intValue())));
    }

    private MessageAdapter getMessageAdapter() {
        return (MessageAdapter) recyclerView.getAdapter();
    }

    /**
     * With a pending message, scrolls so it sits at the top with offset 0 if it is still listed,
     * otherwise falls back to the last item; the pending message is consumed either way. Without
     * one, shows the last item.
     */
    private void scrollToMessage() {
        if (pendingMessage != null) {
            int messageIndex = getMessageAdapter().getMessages().indexOf(pendingMessage);
            if (messageIndex >= 0) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                layoutManager.scrollToPositionWithOffset(messageIndex, 0);
            } else {
                recyclerView.scrollToPosition(getMessageAdapter().getItemCount() - 1);
            }
            pendingMessage = null;
        } else {
            recyclerView.scrollToPosition(getMessageAdapter().getItemCount() - 1);
        }
    }

    /**
     * Runs on every update broadcast, so the cover is looked up and decoded again each time.
     */
    private void loadBackground() {
        ImageView imageView = (ImageView) findViewById(R.id.img_bkg);
        HorizontalScrollView scrollView = (ScrollViewExt) findViewById(R.id.scroll_img);

        RelativeLayout pnl = (RelativeLayout) findViewById(R.id.mainL);

        // requestLayout only schedules a pass, so the measured height read below comes from the
        // previous pass and is 0 before the first one.
        imageView.requestLayout();
        scrollView.requestLayout();
        pnl.requestLayout();

        // Width set to the measured height, making the image square.
        imageView.getLayoutParams().width = imageView.getMeasuredHeight();

        // Without a current item the cover step is skipped and the image keeps its earlier
        // background.
        PlaybackState currentItem = PlaylistService.getInstance().getCurrentItem();
        if (currentItem == null)
            return;
        // The current item's position value is passed to findContent, and that result to
        // findCover.
        Cover cover = MediaService.getInstance().findCover(MediaService.getInstance().findContent(
                currentItem.getPosition().longValue()));
        if (cover != null) {
            byte[] imageData = cover.getIconData();
            if (imageData != null) {
                // Any failure while decoding, errors included, is caught and only printed, leaving
                // the earlier background in place.
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(
                            imageData);
                    imageView.setBackgroundDrawable(new BitmapDrawable(getResources(),
                            BitmapFactory.decodeStream(bais)));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Truncates toward zero: 15999 ms gives 15 s.
     */
    public int millisToSeconds(long millis) {
        return (int) TimeUnit.MILLISECONDS.toSeconds(millis);
    }

    /**
     * Applies one progress update to the seek bar, timed messages, scroll position and background
     * slide; dur and position are in the same milliseconds that millisToSeconds expects.
     */
    public void updateProgress(int dur, final int position) {
        waveformSeekBar.setmMax(dur);
        waveformSeekBar.setProgress(position);
        Log.i("LOG", "setProgress: "
                + waveformSeekBar.getProgress() + " position:" + position);
        final HorizontalScrollView scrollResult = (ScrollViewExt) findViewById(R.id.scroll_img);
        // Each entry whose second equals the current second is added once. When two entries share
        // a second, as the two at 15 do, only the first is added: lastMessageTime then matches and
        // the method returns. Later broadcasts in that same second also return here, skipping the
        // scroll and slide steps below.
        for (int i = 0; i < waveMessages.size(); ++i) {
            if (millisToSeconds((long) position) == waveMessages.get(i).time) {
                if (lastMessageTime == waveMessages.get(i).time)
                    return;
                // Appends to the list and scrolls the new message into view.
                getMessageAdapter().addMessage(waveMessages.get(i), i);
                Log.i("LOG", "no 36: " + getMessageAdapter().getItemCount());
                lastMessageTime = waveMessages.get(i).time;
            }
        }

        if (dur != 0) {
            // Progress as a whole percentage. With 30000 of 120000, 30000 / 1200 gives 25. Below
            // 100, dur / 100 would be zero, so the percentage is computed directly.
            scrollOffset = dur >= 100 ? (waveformSeekBar.getProgress() / (dur / 100))
                    : (waveformSeekBar.getProgress() * 100 / dur);

            // Skipped before the first layout, while the measured width is still 0.
            if (scrollResult.getMeasuredWidth() != 0)
                scrollRatio = scrollResult.getWidth() * position / dur;

            int wi = findViewById(R.id.scroll_img).getMeasuredHeight() / dur;
            Log.i("LOG", "progress : " + waveformSeekBar.getProgress() + " : "
                    + dur + " b: " + scrollRatio + " w: "
                    + scrollResult.getWidth());
        }

        scrollResult.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 0);

        // The seek bar is twice the screen width, so one percent is screenWidth * 2 / 100 pixels:
        // on a 1080-pixel screen that is 21, and 25 percent scrolls to 525. Integer division makes
        // 100 percent land at 2100, not 2160. When dur is 0, the previous scrollOffset is reused.
        scrollView.scrollTo(
                (scrollOffset *
                        ((screenWidth) * 2 / 100))
                , 1);

        if (dur != 0)
            if (needsScrollAnimation) {
                // Slide distance is the scroll_img height minus the screen width.
                int width = findViewById(R.id.scroll_img).getMeasuredHeight()
                        - screenWidth;
                // Multiplied and divided as ints, so the fraction is dropped before the float
                // conversion; with width 920, position 30000 and dur 120000 this gives 230.
                float newWidth = (width * position) / dur;

                Log.i("LOGANIMSCROL", "new y: " + newWidth
                        + " divid: " + ((position / dur))
                        + " height: "
                        + findViewById(R.id.scroll_img)
                        .getMeasuredHeight()
                        + " dur: " + dur + " posi: " + position);

                // Jumps to the spot for the current progress, then animates the rest: in the
                // example calc is 690, so the image slides on to -920 over the remaining 90000 ms
                // and reaches its end when playback does.
                findViewById(R.id.img_bkg).setTranslationX(-newWidth);
                Log.i("LOGANIMSCROL", "newWidth: " + width);
                float calc = (width - newWidth);

                findViewById(R.id.img_bkg).animate()
                        .translationXBy(-calc).setDuration(dur - position);
                Log.i("LOGANIMSCROL", "width: "
                        + (screenWidth)
                        + " findViewById(R.id.scroll_img).getMeasuredWidth(): "
                        + findViewById(R.id.scroll_img)
                        .getMeasuredWidth());

                needsScrollAnimation = false;
            }

        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 0);

    }

    /**
     * A missing DURATION yields 1, not 0, so the dur != 0 branches in updateProgress still run.
     */
    public void handlePlayback(Intent intent) {

        duration = intent.getIntExtra("net.melsafen.jhub.jmediahub.DURATION", 1);
        final int position = intent.getIntExtra("net.melsafen.jhub.jmediahub.POSITION",
                0);
        final int buffer;

        if (intent.hasExtra("net.melsafen.jhub.jmediahub.BUFFER"))
            buffer = intent.getIntExtra("net.melsafen.jhub.jmediahub.BUFFER", 0);

        // Both backgrounds are refreshed on every broadcast, even before playback has started.
        setDefaultBackground();
        loadBackground();

        if (!stopped) {
            PlaybackState currentItem = PlaylistService.getInstance()
                    .getCurrentItem();

            // A position of 0 or 1, or no current item, counts as not playing: the time shows
            // zeros and progress is left unchanged.
            if (position <= 1 || currentItem == null) {
                showTime(0, 0);
                return;
            }

            // During a drag, progress comes from the scroll observer instead.
            if (!userScrolling)
                updateProgress(duration, position);
            // The maximum follows the broadcast even during a drag, so times shown by the scroll
            // observer use the current duration.
            waveformSeekBar.setmMax(duration);

            showTime(waveformSeekBar.getmMax() / 1000,
                    waveformSeekBar.getProgress() / 1000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // use it.
        setTheme(R.style.jmedia);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.wave_bar);

        AnimationUtils.loadLayoutAnimation(this, R.anim.wave_bar_layout_animation);
        AnimationUtils.loadLayoutAnimation(this, R.anim.wave_bar_layout_animation_out);

        AnimationUtils.loadAnimation(this, R.anim.wave_bar_zoom_in);
        AnimationUtils.loadAnimation(this, R.anim.wave_bar_zoom_out);

        // 1. get a reference to recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // 2. set layoutManger
        recyclerView.setHasFixedSize(true);
        // Vertical list; new messages are appended at the end.
        recyclerView.setLayoutManager(new SmoothScrollerLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // 3. create an adapter
        MessageAdapter mAdapter = new MessageAdapter(new ArrayList<WaveMessage>());
        // 4. set adapter
        recyclerView.setAdapter(mAdapter);

        AnimationUtils.loadAnimation(this, R.anim.fade_in);
        // Fixed timed messages: the first argument is the playback second at which each appears,
        // and the second argument is not stored.
        waveMessages = new ArrayList<>();

        waveMessages.add(new WaveMessage(10, 123, "not bad"));
        waveMessages.add(new WaveMessage(12, 123, "good o0o0o0o"));
        waveMessages.add(new WaveMessage(13, 123, "woooo0000oooww"));
        waveMessages.add(new WaveMessage(15, 123, "@@@@@$$90876$$$$$***"));
        waveMessages.add(new WaveMessage(15, 123, "@@@@@$$$$$$$***"));
        waveMessages.add(new WaveMessage(17, 123, "%%%####"));
        waveMessages.add(new WaveMessage(19, 123, "&&&&&&*******"));
        waveMessages.add(new WaveMessage(21, 123, "&&&&&&**55588*****"));
        waveMessages.add(new WaveMessage(23, 123, "@@@@@$$889634$$$$$"));
        waveMessages.add(new WaveMessage(25, 123, "@@@@@$$$$$$$"));
        waveMessages.add(new WaveMessage(27, 123, "****@//**5@####"));
        waveMessages.add(new WaveMessage(29, 123, "****@@####"));
        waveMessages.add(new WaveMessage(31, 123, "@@@@@6754&&$$$$$$$***"));
        waveMessages.add(new WaveMessage(33, 123, "&&&&&&*******"));
        waveMessages.add(new WaveMessage(35, 123, "%%%####"));

        Log.i("dp:...: ", "" + WaveformUtils.dpToPx(this, 12));

        waveformSeekBar = (WaveformSeekBar) findViewById(R.id.waveformSeekBar);

        // Zoom out plays first; its end listener starts zoom in 300 ms later, and zoom in has no
        // listener, so the pair runs once.
        zoomOutAnimation = AnimationUtils.loadAnimation(this, R.anim.wave_bar_zoom_out);
        zoomOutAnimation.reset();
        waveformSeekBar.clearAnimation();
        waveformSeekBar.startAnimation(zoomOutAnimation);

        zoomInAnimation = AnimationUtils.loadAnimation(this, R.anim.wave_bar_zoom_in);
        zoomOutAnimation
                .setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation anim) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation anim) {
                    }

                    @Override
                    public void onAnimationEnd(Animation anim) {
                        final Handler handler1 = new Handler();
                        handler1.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                waveformSeekBar.startAnimation(zoomInAnimation);

                            }
                        }, 300);
                    }
                });
        scrollView = (ScrollViewExt) findViewById(R.id.scrollview);
        leftImage = (ImageView) findViewById(R.id.imgL);
        rightImage = (ImageView) findViewById(R.id.imgR);

        new Handler();
        // Display size in pixels; screenWidth feeds the image, seek bar and scroll conversions.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        Log.i("123 width", "width: " + screenWidth);
        Log.i("123 height", "height: " + height);

        leftImage.getLayoutParams().width = screenWidth / 2;
        rightImage.getLayoutParams().width = screenWidth / 2;

        // updateProgress's percent-to-pixel step and the scroll observer's pixel-to-progress step
        // both assume this doubled width.
        waveformSeekBar.getLayoutParams().width = screenWidth * 2;
        waveformSeekBar.setProgress(0);

        Log.i("scrool  ", "MeasuredWidth: " + scrollView.getMeasuredWidth());

        scrollView.setScrollViewListener(new ScrollListener() {

            @Override
            public void onScrollChanged(ScrollViewExt scrollView, int x, int y,
                                        int oldx, int oldy) {

                if (!userScrolling) {
                    return;
                }
            }
        });

        // Touch down or movement marks a user drag and enables scrolling; release or cancel
        // disables scrolling, ends the drag and asks updateProgress to restart the slide.
        // Returning false lets the scroll view still handle the event.
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                final int action = ev.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        Log.e("SCROLL", "ACTION_DOWN");
                        userScrolling = true;
                        scrollView.setEnableScrolling(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        Log.e("SCROLL", "ACTION_SCROLL");
                        scrollView.setEnableScrolling(true);
                        userScrolling = true;
                        break;
                    case MotionEvent.ACTION_SCROLL:
                        Log.e("SCROLL", "ACTION_SCROLL");
                        scrollView.setEnableScrolling(true);
                        userScrolling = true;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        Log.e("SCROLL", "SCROLL_STOP");
                        scrollView.setEnableScrolling(false);
                        userScrolling = false;
                        needsScrollAnimation = true;
                        break;
                }
                return false;
            }
        });

        // Fires on every scroll change, including updateProgress's own scrollTo calls; only
        // changes made during a user drag seek the player.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {

                    @Override
                    public void onScrollChanged() {
                        if (userScrolling) {
                            Log.i("scrool  ", "Y: " + scrollView.getScrollY());
                            int positionX = scrollView.getScrollX();
                            Log.i("scrool  ", "X: " + positionX);
                            Log.i("scrool  ", "posii: "
                                    + (((duration) / ((screenWidth + 1) * 2))) * positionX);

                            // Pixels to progress, with the quotient taken first: with duration
                            // 120000 on a 1080 screen each pixel is 120000 / 2162 = 55, so scrollX
                            // 500 gives 27500. A duration below the divisor maps every position to
                            // 0.
                            waveformSeekBar
                                    .setProgress(positionX
                                            * ((duration) / ((screenWidth + 1) * 2)));

                            Log.i("LOG", " :: scroll:: "
                                    + waveformSeekBar.getProgress());

                            showTime(waveformSeekBar.getmMax() / 1000,
                                    waveformSeekBar.getProgress() / 1000);

                            // Sent on every scroll change of the drag, asking PlaybackService to
                            // seek to the new progress.
                            final Intent seekTo = new Intent(
                                    WaveMainActivity.this, PlaybackService.class);
                            seekTo.setAction("net.melsafen.jhub.jmediahub.SEEK_TO");
                            seekTo.putExtra("net.melsafen.jhub.jmediahub.SEEK_TO",
                                    waveformSeekBar.getProgress());
                            startService(seekTo);

                            new Thread(new Runnable() {

                                @Override
                                public void run() {

                                }

                            }).start();
                        }

                    }

                });
    }


    /**
     * Inner class, so bind can reach the activity's adapter when it removes its message.
     */
    protected class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView messageView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView) this.itemView.findViewById(R.id.cm_txt);
            ImageView img = (ImageView) this.itemView.findViewById(R.id.cm_img);
            final LinearLayout lnr = (LinearLayout) this.itemView.findViewById(R.id.cm_lnr);
        }

        /**
         * Runs on each bind, so a recycled row can schedule more than one removal for the same
         * message.
         */
        public void bind(final WaveMessage message) {
            messageView.setText(message.text);
            // The no-argument Handler uses the calling thread's looper, the main thread during
            // binding, so the removal runs there too.
            Handler handler = new Handler();
            // removes the message from the list 8 seconds after it is shown
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The index is looked up when the timer fires, since earlier removals shift
                    // positions; if no equal message remains, nothing happens.
                    int index = getMessageAdapter().getMessages().indexOf(message);
                    if (index >= 0) {
                        getMessageAdapter().getMessages().remove(index);
                        getMessageAdapter().notifyItemRemoved(index);
                    }

                }
            }, 8000);
        }

        @Override
        public void onClick(View v) {
        }
    }

    /**
     * onCreate installs this adapter on recyclerView, so getMessageAdapter() called inside it
     * returns this same adapter.
     */
    public class MessageAdapter extends RecyclerView.Adapter<MessageViewHolder> {

        /**
         * The constructor's list is used directly, and getMessages hands out that same list, which
         * bind's removal timers modify.
         */
        protected List<WaveMessage> messages = new ArrayList<WaveMessage>();

        public MessageAdapter(List<WaveMessage> messages) {
            this.messages = messages;
        }

        private WaveMessage getMessage(int position) {
            return messages.get(position);
        }

        @Override
        public MessageViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new MessageViewHolder(inflater.inflate(R.layout.wave_bar_mesaage, parent, false));
        }

        @Override
        public void onBindViewHolder(final MessageViewHolder holder, final int position) {
            holder.bind(getMessage(position));
        }

        /**
         * Appends at the end, notifies that last position, then scrolls the new message to the top
         * through pendingMessage, which is cleared afterwards.
         */
        public void addMessage(WaveMessage message, int lastIndex) {
            synchronized (messages) {
                messages.add(message);
                getMessageAdapter().notifyItemInserted(getItemCount() - 1);
                pendingMessage = message;
                scrollToMessage();
                pendingMessage = null;
            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        public List<WaveMessage> getMessages() {
            return messages;
        }
    }

    /**
     * Unregistered here and registered in onResume, so broadcasts are handled only while the
     * activity is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        ViewUtils.unregisterReceiverSafely(this, updateReceiver);
        ViewUtils.unregisterReceiverSafely(this, stopReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only senders holding the app's receiver permission can deliver these broadcasts.
        registerReceiver(updateReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.UPDATE"),
                JHubApp.me.getReceiverPermission(), null);
        registerReceiver(stopReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.STOP"),
                JHubApp.me.getReceiverPermission(), null);
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("LOGSEC", "SEC: " + System.currentTimeMillis() + " position: " + intent.getIntExtra("net.melsafen.jhub.jmediahub.POSITION", 0));
            handlePlayback(intent);
        }
    };


    /**
     * A STOP broadcast closes this screen.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("LOG", "STOP>>>");
            finish();
        }
    };


    /**
     * The activity sees only touches no child view handled; returning true consumes them.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        ev.getAction();
        return true;
    }

    /**
     * Puts the tinted music-note icon on mainL when there is no current item or when a current
     * playlist exists, and otherwise leaves it unchanged; the cover from loadBackground goes on
     * img_bkg, so the two never overwrite each other.
     */
    protected void setDefaultBackground() {
        RelativeLayout rr = (RelativeLayout) findViewById(R.id.mainL);
        PlaybackState currentItem2 = PlaylistService.getInstance()
                .getCurrentItem();
        if (rr != null)
            if (currentItem2 == null
                    || PlaylistService.getInstance().hasCurrentPlaylist()) {
                rr.setBackgroundResource(0);
                rr.setBackgroundDrawable(ViewUtils.tintedDrawable(
                        Integer.valueOf(R.drawable.ic_music_note_black),
                        Integer.valueOf(R.color.gray_800)));
            }
    }

}
