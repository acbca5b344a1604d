/*
 * Runs a chat room screen on top of a cloud messaging connection. onResume registers ChatReceiver
 * for connect, disconnect and message broadcasts and calls refreshChat, which either fetches an
 * auth token first (onTextReceived then joins) or joins directly through JoinTask. Outgoing text
 * or items go through SendTask, which first appends a SEND-state row and later flips it to SENT or
 * ERROR by matching its regToken; the server's echo of an own message replaces that row in
 * onMessageReceived. The same input field acts as a debounced search box when searchMode is 1.
 * onPause leaves the chat, cancels any search and unregisters the receiver, so joining happens
 * again on every resume.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.download.logging.LoggerFactory;
import lib.common.text.TextFormatter;
import net.melsafen.cloud.CloudClient;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.ui.adapter.BaseRowAdapter;
import net.melsafen.jhub.ui.holder.AccountViewBinder;
import net.melsafen.jhub.ui.holder.AccountViewHolder;
import net.melsafen.jhub.ui.holder.ChatActionListener;
import net.melsafen.jhub.ui.holder.ChatStateListener;
import net.melsafen.jhub.ui.holder.ClipRowViewHolder;
import net.melsafen.jhub.json.SonCloudMessage;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonMessage;
import net.melsafen.jhub.json.SonMessageBody;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.fragment.ChatDrawerFragment;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.service.JSonService;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ChatMessage;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.SVFloatingActionButton;
import net.melsafen.jhub.views.SmoothScrollerLayoutManager;
import net.melsafen.jhub.views.Toaster;

/**
 * The activity itself is the listener passed to its view holders, binder and search adapter, and
 * it receives the overridden callbacks near the end (onSearchQuery, resendMessage, onItemSelected,
 * deleteMessage, onTextReceived).
 */
public class ChatRoomActivity extends BaseActivity
        implements ChatSearchListener, TextCallback, ChatStateListener.Listener, ChatActionListener.Listener, AccountViewHolder.Listener {

    /**
     * Built in onCreate before super.onCreate; provides fetchToken, getAuthToken and
     * onSignInResult for every server call that needs the account.
     */
    private AuthTokenFetcher cloudHelper;
    /**
     * Looked up in setupDrawer, after initViews, so it is null until onCreate finishes;
     * onMessageReceived reads its per-user checked states.
     */
    private ChatDrawerFragment chatDrawer;

    private ImageButton sendButton;
    private EditText messageInput;
    private View searchResultView;
    private ImageButton toggleButton;

    /**
     * 0 means message entry and 1 means search; only the toggle clicks, initViews and
     * onBackPressed change it.
     */
    private int searchMode;
    /**
     * Starts as "" so a first empty text is dropped by the equality check in onSearchTextChanged;
     * SearchTask reads it when it runs.
     */
    private String searchQuery = "";
    private ResultTask<Void, Void, ? extends SonSuccess> searchTask;

    private SVFloatingActionButton newMessageButton;
    /**
     * Starts true so the first rows scroll into view; the scroll listener keeps it current.
     */
    private boolean atBottom = true;
    /**
     * Number of other users' messages that arrived while the list was scrolled up; pendingMessage
     * holds the first of them.
     */
    private int unreadCount = 0;
    private ChatMessage pendingMessage;

    /**
     * Set true only in JoinTask.onSuccess; set false by exitChat, JoinTask.onFailure and
     * ExitTask.onSuccess. sendMessage, sendItem and resendMessage refuse to send while it is
     * false.
     */
    private volatile boolean joined = false;
    /**
     * Holds the latest join or exit task; starting a new one cancels the previous, so only one
     * membership request is tracked at a time.
     */
    private ResultTask<Void, Void, ? extends SonSuccess> membershipTask;

    /**
     * Item passed in through the launch intent; sent once right after the first successful join,
     * then cleared.
     */
    private SonItem pendingItem;

    /**
     * Created with the activity on the main thread, so searchRunnable and its removal run on that
     * thread.
     */
    private Handler handler = new Handler();

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
     * screen is in front.
     */
    private ChatReceiver receiver = new ChatReceiver();

    private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {

        @Override
        public void onDrawerOpened(View drawerView) {
            // Opening lets the drawer fragment react; closing calls reload on it.
            chatDrawer.onDrawerOpened();
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            chatDrawer.reload();
        }

    };

    private RecyclerView.OnScrollListener scrollListener =

            new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // canScrollVertically(1) is false once no content remains below, i.e. the last
                    // row is visible; reaching the bottom clears the unread badge.
                    atBottom = !recyclerView.canScrollVertically(1);
                    if (atBottom)
                        resetNewMessageButton();
                }

            };

    private Runnable searchRunnable =

            new Runnable() {

                @Override
                public void run() {
                    // A new task is built for each run, and it queries with whatever searchQuery
                    // holds at that moment.
                    searchTask = new SearchTask();
                    searchTask.execute();
                }

            };

    public ChatRoomActivity() {
        super();
        LoggerFactory.getInstance().getLogger("ChatRoomActivity");
    }

    /////////////////////Private/////////////////////

    private void exitChat() {
        // The previous membership task is cancelled and joined cleared immediately, so sends are
        // refused while the leave request is still running.
        if (membershipTask != null)
            membershipTask.cancel(true);
        joined = false;
        membershipTask = new ExitTask();
        membershipTask.execute();
    }

    private void resetNewMessageButton() {
        // Returns the floating button to the gray down-arrow look and forgets the unread count and
        // the first unread row.
        newMessageButton.reset();
        newMessageButton.setImageResource(R.drawable.ic_arrow_down_black);
        newMessageButton.setColorFilter(ContextCompat.getColor(this, R.color.gray_500));
        unreadCount = 0;
        pendingMessage = null;
    }

    private void scrollToNewMessage() {
        // With a first unread row still in the list, it is placed at the top of the viewport
        // (offset 0), e.g. index 12 gives scrollToPositionWithOffset(12, 0); if that row is gone,
        // for example after a clear, or none is pending, the list jumps to its last row.
        if (pendingMessage != null) {
            int position = messageAdapter().getMessages().indexOf(pendingMessage);
            if (position >= 0)
                ((LinearLayoutManager) chatRecyclerView().getLayoutManager()).scrollToPositionWithOffset(position, 0);
            else
                chatRecyclerView().scrollToPosition(messageAdapter().getItemCount() - 1);
            pendingMessage = null;
        } else
            chatRecyclerView().scrollToPosition(messageAdapter().getItemCount() - 1);
    }

    private void sendMessage() {
        // Checks run in order: blank text, cloud connection, joined, account. Without an account a
        // token fetch starts and the text stays in the field so it can be sent again.
        if (messageInput.getText().toString().trim().length() == 0)
            return;
        if (!CloudClient.isConnected()) {
            Toaster.makeText(this, R.string.cloud_connection_disconnected, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!joined) {
            Toaster.makeText(this, R.string.exit_from_chat, Toast.LENGTH_SHORT).show();
            return;
        }
        if (AccountUtil.getAccount() == null) {
            cloudHelper.fetchToken();
            return;
        }

        // The fresh regToken is what later ties this body to its placeholder row in
        // updateMessageState, onMessageReceived and resendMessage.
        SonMessageBody message = new SonMessageBody(messageInput.getText().toString().trim(), ViewUtils.newRegToken());
        // Sends run on the thread-pool executor, unlike join and exit tasks, which use execute().
        new SendTask(message).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        messageInput.setText("");
    }

    private void updateRefreshButton() {
        // Connected: the button opens the drawer and the drawer is unlocked. Disconnected: the
        // button is disabled and the drawer is locked closed. Called on resume and on every
        // connect or disconnect broadcast.
        AppCompatImageButton btnRefresh = (AppCompatImageButton) findViewById(R.id.btnRefresh);
        btnRefresh.setVisibility(View.VISIBLE);
        if (CloudClient.isConnected()) {
            btnRefresh.setImageResource(R.drawable.ic_speaker_notes_black);
            btnRefresh.setEnabled(true);
            btnRefresh.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    getDrawer().openDrawer(Gravity.LEFT);
                }

            });
            getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            btnRefresh.setImageResource(R.drawable.ic_speaker_notes_off_black);
            btnRefresh.setEnabled(false);
            getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    private void updateInputButtons() {
        // Send shows only in message mode with non-blank text, and the toggle shows exactly when
        // send does not, so both share one slot; e.g. search mode with "abc" gives send INVISIBLE
        // and toggle VISIBLE.
        boolean sendVisible = searchMode == 0 && messageInput.getText().toString().trim().length() > 0;
        ViewUtils.setVisibility(sendButton, sendVisible ? View.VISIBLE : View.INVISIBLE);
        ViewUtils.setVisibility(toggleButton, sendButton.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    private void updateSearchToggle() {
        // The icon and click action describe the mode the click switches to; each click clears the
        // field, swaps the hint, flips searchMode and rebuilds the listener through a recursive
        // call.
        if (searchMode == 0) {
            toggleButton.setImageResource(R.drawable.ic_search_black);
            toggleButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    messageInput.setText("");
                    messageInput.setHint(R.string.search_content);
                    searchMode = 1;
                    updateSearchToggle();
                    updateInputButtons();
                }

            });
        } else {
            toggleButton.setImageResource(R.drawable.ic_keyboard_black);
            toggleButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // setText runs while searchMode is still 1, so afterTextChanged passes "" to
                    // onSearchTextChanged, which cancels any search and hides the results before
                    // the mode flips to 0.
                    messageInput.setText("");
                    messageInput.setHint(R.string.message);
                    searchMode = 0;
                    updateSearchToggle();
                    updateInputButtons();
                }

            });
        }
    }

    private void sendItem(SonItem item) {
        // Same checks as sendMessage, but the body wraps the item; the text field is cleared as
        // well.
        if (!CloudClient.isConnected()) {
            Toaster.makeText(this, R.string.cloud_connection_disconnected, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!joined) {
            Toaster.makeText(this, R.string.exit_from_chat, Toast.LENGTH_SHORT).show();
            return;
        }
        if (AccountUtil.getAccount() == null) {
            cloudHelper.fetchToken();
            return;
        }

        SonMessageBody message = new SonMessageBody(item, ViewUtils.newRegToken());
        new SendTask(message).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        messageInput.setText("");
    }

    // view types: 201/203 own text/item, 202/204 other users' text/item
    private void onMessageReceived(SonMessage messageIn) {
        ChatMessage message = new ChatMessage(messageIn);
        // Own messages are those with a positive id whose sender matches the account name,
        // compared trimmed and ignoring case. Rows with neither item nor text are dropped.
        if (message.getMsgId() > 0 && AccountUtil.getAccount() != null
                && AccountUtil.getAccount().name.trim().equalsIgnoreCase(messageIn.getUserName())) {
            if (message.getBody().getSonItem() != null)
                message.setViewType(203);
            else if (message.getBody().getText() != null)
                message.setViewType(201);
            else
                return;
            message.setState(ChatMessage.MessageState.RECEIVED);
            synchronized (messageAdapter().getMessages()) {
                for (ChatMessage msg : messageAdapter().getMessages()) {
                    msg.prepare();
                    // The matching placeholder is the row with the same regToken still in SEND or
                    // SENT state; prepare() is called on each row before its body is read, as in
                    // the other regToken scans.
                    if (msg.getBody().getRegToken() != null
                            && msg.getBody().getRegToken().equals(message.getBody().getRegToken())
                            && (msg.getState().equals(ChatMessage.MessageState.SEND)
                            || msg.getState().equals(ChatMessage.MessageState.SENT))) {
                        int position = messageAdapter().getMessages().indexOf(msg);
                        // A placeholder at index 0 is replaced in place; any other is removed and
                        // the received copy appended, so the echo moves to the end. Returning
                        // straight after the change stops the for-each loop from continuing over a
                        // modified list, which would throw ConcurrentModificationException.
                        if (position == 0) {
                            messageAdapter().getMessages().set(position, message);
                            messageAdapter().notifyItemChanged(position);
                        } else {
                            messageAdapter().getMessages().remove(position);
                            messageAdapter().notifyItemRemoved(position);
                            messageAdapter().addMessage(message, false, false);
                        }
                        return;
                    }
                }
                // No placeholder matched, e.g. a message sent from another device with this
                // account, so it is appended as an own row.
                messageAdapter().addMessage(message, false, false);
            }
        } else if (message.getMsgId() > 0) {
            // The drawer map yields Object values; a user missing from it is shown, and one mapped
            // to false is hidden.
            if (chatDrawer.getCheckedStates().get(messageIn.getUserName()) == null
                    || (Boolean) chatDrawer.getCheckedStates().get(messageIn.getUserName())) {
                if (message.getBody().getSonItem() != null)
                    message.setViewType(204);
                else if (message.getBody().getText() != null)
                    message.setViewType(202);
                else
                    return;
                message.setState(ChatMessage.MessageState.RECEIVED);
                // fromOther is true, so a scrolled-up list gets the unread badge instead of
                // jumping.
                messageAdapter().addMessage(message, false, true);
            }
        } else if (message.getMsgId() == -1) {
            // Ids -1 and -2 produce join and leave notices for other users only; the own account's
            // notices and any other non-positive id are skipped.
            if (messageIn.getUserName() != null
                    && (AccountUtil.getAccount() == null || AccountUtil.getAccount().name.trim()
                    .equalsIgnoreCase(messageIn.getUserName()) == false))
                addSystemMessage(
                        (getString(R.string.user) + " " + messageIn.getUserName() + " " + getString(R.string.new_user_join_to_chat)));
        } else if (message.getMsgId() == -2) {
            if (messageIn.getUserName() != null
                    && (AccountUtil.getAccount() == null || AccountUtil.getAccount().name.trim()
                    .equalsIgnoreCase(messageIn.getUserName()) == false))
                addSystemMessage(
                        (getString(R.string.user) + " " + messageIn.getUserName() + " " + getString(R.string.user_exit_from_chat)));
        }
    }

    private void updateMessageState(SonMessageBody messageBody, ChatMessage.MessageState state, Long msgId) {
        // Only a row still in SEND state with the same regToken is updated, and it gets the server
        // id, the new state and the current time. If the echo arrived first, that row is already
        // RECEIVED, so nothing changes.
        synchronized (messageAdapter().getMessages()) {
            for (ChatMessage msg : messageAdapter().getMessages()) {
                msg.prepare();
                if (msg.getBody().getRegToken() != null && msg.getBody().getRegToken().equals(messageBody.getRegToken())
                        && msg.getState().equals(ChatMessage.MessageState.SEND)) {
                    int position = messageAdapter().getMessages().indexOf(msg);
                    msg.setMsgId(msgId);
                    msg.setState(state);
                    msg.setTime(System.currentTimeMillis());
                    messageAdapter().notifyItemChanged(position);
                    return;
                }
            }
        }
    }

    private void showResultError(SonSuccess result, String message, Runnable onClick) {
        // Builds a type-200 row whose text depends on the error code, with " - " and the detail
        // appended when one is present; e.g. code 191 with detail "x" gives the no-room text
        // followed by " - x". Other codes use the caller's message plus ViewUtils.getErrorMessage.
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setViewType(200);
        String details = result.getErrorDetail();
        switch (result.getErrorCode()) {
            case 190:
                chatMessage.setMessage(
                        getString(R.string.cloud_no_service) + (details != null ? " - " + details : "")
                );
                break;
            case 191:
                chatMessage.setMessage(
                        getString(R.string.cloud_no_room) + (details != null ? " - " + details : "")
                );
                break;
            case 192:
                chatMessage.setMessage(
                        getString(R.string.cloud_not_member) + (details != null ? " - " + details : "")
                );
                break;
            case 1234:
                chatMessage.setMessage(
                        getString(R.string.cloud_connection_disconnected) + (details != null ? " - " + details : "")
                );
                break;
            case 1235:
                chatMessage.setMessage(
                        getString(R.string.cloud_connection_regid_null) + (details != null ? " - " + details : "")
                );
                break;
            default:
                chatMessage.setMessage(message + " - " + ViewUtils.getErrorMessage(this, result));
                break;
        }
        // a lost cloud connection gets no retry action
        if (result.getErrorCode() != 1234)
            chatMessage.setAction(onClick);
        // addMessage strips the action from the previous last row, so only the newest error row
        // keeps its retry action.
        messageAdapter().addMessage(chatMessage, false, false);
    }

    private void updateNewMessageIndicator(boolean fromSelf, boolean fromOther, ChatMessage message) {
        // Own sends or a list already at the bottom scroll to the end. Other users' messages in a
        // scrolled-up list count as unread, and rows with both flags false, such as system
        // notices, do neither.
        if (atBottom || fromSelf)
            chatRecyclerView().scrollToPosition(messageAdapter().getItemCount() - 1);
        else if (fromOther) {
            if (unreadCount == 0)
                pendingMessage = message;
            unreadCount++;
            // The count is drawn as a bitmap on the button and capped at "99", e.g. 100 unread
            // shows "99".
            Bitmap bm = ViewUtils.textToBitmap(this, (unreadCount > 99 ? "99" : String.valueOf(unreadCount)), 40, R.color.global_second_color, Gravity.CENTER);
            newMessageButton.setImageBitmap(bm);
            newMessageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            newMessageButton.setColorFilter(ContextCompat.getColor(this, R.color.global_second_color));
            newMessageButton.setActive(true);
        }
    }

    private void addSystemMessage(String message) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setViewType(200);
        chatMessage.setMessage(message);
        messageAdapter().addMessage(chatMessage, false, false);
    }

    private void addPendingMessage(SonMessageBody messageBody) {
        // Own-side row in SEND state, added with fromSelf true so the list scrolls to it.
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setViewType(messageBody.getSonItem() != null ? 203 : 201);
        chatMessage.setBody(messageBody);
        chatMessage.setState(ChatMessage.MessageState.SEND);
        chatMessage.setTime(System.currentTimeMillis());
        messageAdapter().addMessage(chatMessage, true, false);
    }

    private void onSearchTextChanged(String query) {
        // Same query: nothing. Empty: stored, pending run and running task cancelled, results
        // hidden. Shorter than 3 characters: pending run and task cancelled, but searchQuery is
        // left as before. Otherwise stored and the run rescheduled 600 ms out, so typing "abcd"
        // quickly leads to a single search, 600 ms after the last key.
        if (searchQuery.equals(query))
            return;
        else if (TextUtils.isEmpty(query)) {
            searchQuery = query;
            handler.removeCallbacks(searchRunnable);
            if (searchTask != null)
                searchTask.cancel(true);
            setSearchVisible(false);
            return;
        }
        if (searchTask != null)
            searchTask.cancel(true);
        if (query.length() < 3) {
            handler.removeCallbacks(searchRunnable);
            return;
        }
        searchQuery = query;
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, 600);
    }

    private void setSearchVisible(boolean visible) {
        // Hiding also empties the search adapter, so stale results never show again when it
        // reappears.
        if (visible)
            searchResultView.setVisibility(View.VISIBLE);
        else {
            searchResultView.setVisibility(View.GONE);
            searchAdapter().clearItems();
        }
    }

    private void showChatWarning() {
        // Appends a type-205 warning row; run on creation and after every clear.
        if (messageAdapter() != null) {
            ChatMessage warning = new ChatMessage();
            warning.setMessage(getString(R.string.chat_warning));
            warning.setViewType(205);
            messageAdapter().addMessage(warning, false, false);
        }
    }

    /**
     * Both adapters are looked up through their views on each call, so they work only after
     * initViews has set the content view.
     */
    private MessageAdapter messageAdapter() {
        return (MessageAdapter) chatRecyclerView().getAdapter();
    }

    private RecyclerView chatRecyclerView() {
        return (RecyclerView) findViewById(R.id.recycler_view);
    }

    private SearchAdapter searchAdapter() {
        return (SearchAdapter) searchRecyclerView().getAdapter();
    }

    private AutofitGridRecyclerView searchRecyclerView() {
        return (AutofitGridRecyclerView) findViewById(R.id.recycler_view_search);
    }

    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                messageInput.getWindowToken(),
                0
        );
    }

    private void setupDrawer() {
        getDrawer().addDrawerListener(drawerListener);
        chatDrawer = (ChatDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.myHub);
    }

    private void initViews() {
        // setContentView comes first because every findViewById below depends on it.
        setContentView(R.layout.chat_room_activity);
        searchMode = 0;
        findViewById(R.id.linUpdateButton).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.chat_room);
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                hideKeyboard();
                finish();
            }

        });
        newMessageButton = (SVFloatingActionButton) findViewById(R.id.btnNewMessage);
        newMessageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                scrollToNewMessage();
            }

        });
        newMessageButton.setActive(true);
        searchResultView = findViewById(R.id.searchResult);
        toggleButton = (ImageButton) findViewById(R.id.btnChangeState);
        sendButton = (ImageButton) findViewById(R.id.btnSendMessage);
        sendButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                sendMessage();
            }

        });
        messageInput = (EditText) findViewById(R.id.message_input);
        messageInput.requestFocus();
        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                updateInputButtons();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // In search mode each edit sends the trimmed text to the debounced search.
                if (searchMode == 1)
                    onSearchTextChanged(messageInput.getText().toString().trim());
                // Text over 300 characters is cut to its first 300 and the cursor moved to the
                // end; the setText call re-enters this watcher, but with length 300 the check
                // fails and the recursion stops. E.g. pasting 320 characters keeps 300.
                if (s.toString().length() > 300) {
                    messageInput.setText(s.toString().substring(0, 300));
                    messageInput.setSelection(messageInput.getText().length());
                    Toaster.makeText(ChatRoomActivity.this,
                            TextFormatter.format(getString(R.string.max_msg_reached)),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        });

        RecyclerView recyclerView = chatRecyclerView();
        recyclerView.setHasFixedSize(true);

        SmoothScrollerLayoutManager linearLayoutManager = new SmoothScrollerLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter must be set before showChatWarning, which adds its row through
        // messageAdapter().
        recyclerView.setAdapter(new MessageAdapter(new ArrayList<ChatMessage>()));
        recyclerView.addOnScrollListener(scrollListener);
        showChatWarning();

        RecyclerView searchRecyclerView = searchRecyclerView();
        searchRecyclerView.setHasFixedSize(true);
        // The "GLOBAL" tag matches the scope SearchTask passes to listSearch.
        searchRecyclerView.setAdapter(new SearchAdapter(this, this, "GLOBAL", new ArrayList<SonItem>()));

        findViewById(R.id.btnClear).setVisibility(View.VISIBLE);
        findViewById(R.id.btnClear).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears only the local list, with no server call, and re-adds the warning row.
                messageAdapter().clearMessages();
            }

        });

        // Starts with the refresh button shown and the small progress hidden.
        setLoading(false);
    }

    private void showProgress() {
        findViewById(R.id.btnRefresh).setVisibility(View.INVISIBLE);
        findViewById(R.id.progressTitleTiny).setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        findViewById(R.id.btnRefresh).setVisibility(View.VISIBLE);
        findViewById(R.id.progressTitleTiny).setVisibility(View.GONE);
    }

    private void joinChat() {
        // Does nothing once joined; called from refreshChat, onTextReceived, the join retry action
        // and onSearchQuery.
        if (joined == false) {
            if (membershipTask != null)
                membershipTask.cancel(true);
            membershipTask = new JoinTask();
            membershipTask.execute();
        }
    }

    /**
     * Holds the chat rows in a list that the activity also locks on while scanning it. Each row's
     * view type comes from the message itself, and holders are built and bound through
     * AccountViewBinder.
     */
    private class MessageAdapter extends RecyclerView.Adapter<AccountViewHolder> {
        protected List<ChatMessage> messages = new ArrayList<>();

        public MessageAdapter(List<ChatMessage> messages) {
            this.messages = messages;
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        @Override
        public int getItemViewType(int position) {
            return messages.get(position).getViewType();
        }

        @Override
        public void onBindViewHolder(AccountViewHolder holder, int position) {
            ChatMessage message = messages.get(position);
            // Once the first unread row is bound it counts as seen, so scrollToNewMessage then
            // falls back to the last row.
            if (message != null && message.equals(pendingMessage))
                pendingMessage = null;
            AccountViewBinder.bind(holder, messages.get(position), null);
        }

        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return AccountViewBinder.create(ChatRoomActivity.this, ChatRoomActivity.this, parent, viewType, null);
        }

        public void addMessage(ChatMessage message, boolean fromSelf, boolean fromOther) {
            // Inside the list lock it strips the action from the current last row (an empty list
            // throws IndexOutOfBoundsException, which is ignored), appends the new row, refreshes
            // everything and updates the scroll and unread state.
            synchronized (messages) {
                try {
                    messages.get(getItemCount() - 1).setAction(null);
                } catch (IndexOutOfBoundsException e) {
                }
                messages.add(message);
                messageAdapter().notifyDataSetChanged();
                updateNewMessageIndicator(fromSelf, fromOther, message);
            }
        }

        public List<ChatMessage> getMessages() {
            return messages;
        }

        public void clearMessages() {
            // Clears only a non-empty list; showChatWarning then puts the warning back as the
            // single row.
            if (messages.size() > 0) {
                messages.clear();
                showChatWarning();
                notifyDataSetChanged();
            }
        }

    }

    /**
     * Shows progress, queries with the current searchQuery and fills the search grid; an empty
     * result hides the grid and shows a toast. Each callback returns early while the activity is
     * finishing.
     */
    private class SearchTask extends ResultTask<Void, Void, SonList> {

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected SonList doInBackground(Void... params) {
            return JHubServiceClient.parsePublicKey().listSearch(searchQuery, "GLOBAL", null, null);
        }

        @Override
        protected void showWarnings(List<String> progress) {
        }

        @Override
        protected void onFailure(SonList result) {
            if (isFinishing())
                return;
            setLoading(false);
            setSearchVisible(false);
            Toaster.makeText(ChatRoomActivity.this, R.string.chat_search_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onSuccess(SonList result) {
            if (isFinishing())
                return;
            setLoading(false);
            searchAdapter().clearItems();
            searchAdapter().addItems(result.getItems());
            if (searchAdapter().getItemCount() == 0) {
                setSearchVisible(false);
                Toaster.makeText(ChatRoomActivity.this, R.string.chat_search_empty, Toast.LENGTH_SHORT).show();
            } else {
                setSearchVisible(true);
            }
        }

    }

    /**
     * The activity is set as listener on every holder, clip rows included, so row events reach its
     * callbacks.
     */
    private class SearchAdapter extends BaseRowAdapter {
        public SearchAdapter(Object object, Context context, String tag, List<SonItem> itemList) {
            super(object, context, tag, itemList, null);
        }

        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            AccountViewHolder holder;
            // 813: clip rows
            if (813 == type) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_content_clip, parent, false);
                holder = new ClipRowViewHolder(view);
            } else {
                holder = super.onCreateViewHolder(parent, type);
            }
            holder.setListener(ChatRoomActivity.this);
            return holder;
        }

    }

    /**
     * The constructor adds the SEND placeholder at once on the calling thread, before the task
     * runs. Without a connection the background step returns a result with code 1234 and makes no
     * call; failure marks the row ERROR and success marks it SENT with the server id.
     */
    private class SendTask extends ResultTask<Void, Void, SonCloudMessage> {

        private SonMessageBody messageBody;

        public SendTask(SonMessageBody messageBody) {
            super();
            this.messageBody = messageBody;
            addPendingMessage(messageBody);
        }

        @Override
        protected SonCloudMessage doInBackground(Void... arg0) {
            if (CloudClient.isConnected())
                return JHubServiceClient.parsePublicKey().sendChatMessage(cloudHelper.getAuthToken(), messageBody, CloudMessagingHelper.getRegistrationId());
            else {
                SonCloudMessage message = new SonCloudMessage();
                message.setErrorCode(1234);
                return message;
            }
        }

        @Override
        protected void showWarnings(List<String> progress) {
        }

        @Override
        protected void onFailure(SonCloudMessage result) {
            if (isFinishing())
                return;
            updateMessageState(messageBody, ChatMessage.MessageState.ERROR, result.getId());
        }

        @Override
        protected void onSuccess(SonCloudMessage result) {
            if (isFinishing())
                return;
            updateMessageState(messageBody, ChatMessage.MessageState.SENT, result.getId());
        }

    }

    /**
     * Sends the message id with the account's auth token; only success is reported to the user,
     * with a toast.
     */
    private class ReportTask extends ResultTask<Void, Void, SonSuccess> {

        private Long reportId;

        public ReportTask(Long reportId) {
            super();
            this.reportId = reportId;
        }

        @Override
        protected SonSuccess doInBackground(Void... arg0) {
            return JHubServiceClient.parsePublicKey().reportChatMessage(reportId, cloudHelper.getAuthToken());
        }

        @Override
        protected void showWarnings(List<String> progress) {
        }

        @Override
        protected void onFailure(SonSuccess result) {
            // failed to report, ignore it
        }

        @Override
        protected void onSuccess(SonSuccess result) {
            if (isFinishing())
                return;
            Toaster.makeText(ChatRoomActivity.this, R.string.report_registered, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The auth token is sent only when an account exists, otherwise null. Failure adds an error
     * row whose retry action calls joinChat again.
     */
    private class JoinTask extends ResultTask<Void, Void, SonSuccess> {

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected SonSuccess doInBackground(Void... params) {
            if (CloudClient.isConnected() && CloudMessagingHelper.getRegistrationId() != null)
                return JHubServiceClient.parsePublicKey().joinChat(
                        AccountUtil.getAccount() != null ? cloudHelper.getAuthToken() : null,
                        CloudMessagingHelper.getRegistrationId()
                );
            // 1234: cloud not connected, 1235: no registration id
            else if (CloudClient.isConnected() == false) {
                SonSuccess success = new SonSuccess();
                success.setErrorCode(1234);
                return success;
            } else {
                SonSuccess success = new SonSuccess();
                success.setErrorCode(1235);
                return success;
            }
        }

        @Override
        protected void showWarnings(List<String> progress) {
        }

        @Override
        protected void onFailure(SonSuccess result) {
            if (isFinishing())
                return;
            showResultError(result, getString(R.string.join_to_chat_error), new Runnable() {

                @Override
                public void run() {
                    joinChat();
                }

            });
            joined = false;
            setLoading(false);
        }

        @Override
        protected void onSuccess(SonSuccess result) {
            if (isFinishing())
                return;
            // joined must be true before sendItem runs, since sendItem refuses to send while not
            // joined.
            joined = true;
            addSystemMessage(ChatRoomActivity.this.getString(R.string.join_to_chat));
            setLoading(false);
            if (pendingItem != null) {
                sendItem(pendingItem);
                pendingItem = null;
            }
        }

    }

    /**
     * Same shape as JoinTask; failure adds an error row without a retry action, and joined was
     * already cleared by exitChat.
     */
    private class ExitTask extends ResultTask<Void, Void, SonSuccess> {

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected SonSuccess doInBackground(Void... params) {
            if (CloudClient.isConnected() && CloudMessagingHelper.getRegistrationId() != null)
                return JHubServiceClient.parsePublicKey().leaveChat(
                        AccountUtil.getAccount() != null ? cloudHelper.getAuthToken() : null,
                        CloudMessagingHelper.getRegistrationId()
                );
            else if (CloudClient.isConnected() == false) {
                SonSuccess success = new SonSuccess();
                success.setErrorCode(1234);
                return success;
            } else {
                SonSuccess success = new SonSuccess();
                success.setErrorCode(1235);
                return success;
            }
        }

        @Override
        protected void showWarnings(List<String> progress) {
        }

        @Override
        protected void onFailure(SonSuccess result) {
            if (isFinishing())
                return;
            showResultError(result, getString(R.string.exit_from_chat_error), null);
            setLoading(false);
        }

        @Override
        protected void onSuccess(SonSuccess result) {
            if (isFinishing())
                return;
            joined = false;
            addSystemMessage(ChatRoomActivity.this.getString(R.string.exit_from_chat));
            setLoading(false);
        }

    }

    /**
     * CONNECT rejoins through refreshChat when not joined, otherwise adds a notice; DISCONNECT
     * adds a notice only while joined. Both refresh the drawer button.
     */
    public class ChatReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "net.melsafen.cloud.MessagingClient.CONNECT":
                    if (joined == false)
                        refreshChat();
                    else
                        addSystemMessage(getString(R.string.cloud_connection_connect));
                    updateRefreshButton();
                    break;

                case "net.melsafen.cloud.MessagingClient.DISCONNECT":
                    if (joined)
                        addSystemMessage(getString(R.string.cloud_connection_lost));
                    updateRefreshButton();
                    break;

                case "net.melsafen.cloud.MessagingClient.EVENT_MESSAGE":
                    // getResultExtras(true) creates the extras bundle if needed; setting Received
                    // marks the broadcast as handled for later receivers of an ordered broadcast.
                    getResultExtras(true).putBoolean("Received", true);
                    onMessageReceived((SonMessage) intent.getSerializableExtra("message"));
                    break;

            }
        }

    }

    @Override
    public void onSearchQuery(String query) {
        // Joins first if needed, then passes the query to the drawer as its room id.
        joinChat();
        chatDrawer.setRoomId(query);
    }

    @Override
    public void resendMessage(SonMessageBody messageBody) {
        if (!CloudClient.isConnected()) {
            Toaster.makeText(this, R.string.cloud_connection_disconnected, Toast.LENGTH_SHORT).show();
            return;
        }
        if (joined == false) {
            Toaster.makeText(this, R.string.exit_from_chat, Toast.LENGTH_SHORT).show();
            return;
        }
        if (AccountUtil.getAccount() == null) {
            cloudHelper.fetchToken();
            return;
        }
        // After the same guards as sendMessage, the first ERROR row with this regToken is removed;
        // the new SendTask then appends a fresh SEND row with the same body and token at the end.
        synchronized (messageAdapter().getMessages()) {
            for (ChatMessage msg : messageAdapter().getMessages()) {
                msg.prepare();
                if (msg.getBody().getRegToken() != null
                        && msg.getBody().getRegToken().equals(messageBody.getRegToken())
                        && msg.getState().equals(ChatMessage.MessageState.ERROR)) {
                    int position = messageAdapter().getMessages().indexOf(msg);
                    messageAdapter().getMessages().remove(position);
                    messageAdapter().notifyItemRemoved(position);
                    break;
                }
            }
        }
        new SendTask(messageBody).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onItemSelected(SonSuccess item) {
        // The selected search result is cast to SonItem and sent into the chat.
        sendItem((SonItem) item);
    }

    @Override
    public void deleteMessage(ChatMessage message) {
        // Requires an account; the row is removed locally first, then its msgId is sent in a
        // ReportTask.
        if (AccountUtil.getAccount() == null) {
            cloudHelper.fetchToken();
            return;
        }
        int position = messageAdapter().getMessages().indexOf(message);
        messageAdapter().getMessages().remove(position);
        messageAdapter().notifyItemRemoved(position);
        // report the message to the server
        new ReportTask(message.getMsgId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setLoading(boolean loading) {
        // Skipped while finishing, because the progress views may be going away.
        if (isFinishing())
            return;
        if (loading)
            showProgress();
        else
            hideProgress();
    }

    public void refreshChat() {
        // With an account, the token is fetched first and onTextReceived joins afterwards; without
        // one, it joins at once and JoinTask sends a null token.
        if (AccountUtil.getAccount() != null)
            cloudHelper.fetchToken();
        else
            joinChat();
    }

    /** The account's token came (after refreshChat's fetch): join with it. */
    @Override
    public void onTextReceived(String authToken) {
        // The parameter is not used here; JoinTask reads the token from cloudHelper when it runs.
        joinChat();
    }

    public DrawerLayout getDrawer() {
        return (DrawerLayout) findViewById(R.id.drawer);
    }

    /////////////////////Called/////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        cloudHelper.onSignInResult(requestCode, Activity.RESULT_OK);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then leaves search mode with the same resets as the
        // toggle click, and only otherwise finishes.
        if (getDrawer().isDrawerOpen(Gravity.LEFT))
            getDrawer().closeDrawer(Gravity.LEFT);
        else if (searchResultView.getVisibility() == View.VISIBLE) {
            searchMode = 0;
            setSearchVisible(false);
            messageInput.setText("");
            messageInput.setHint(R.string.message);
            updateSearchToggle();
            updateInputButtons();
        } else {
            super.onBackPressed();
            hideKeyboard();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // cloudHelper and the translucent status bar are set up before super.onCreate.
        cloudHelper = new AuthTokenFetcher(this);
        ActivityThemeHelper.applyTranslucentStatus(this);
        super.onCreate(savedInstanceState);
        // A pending item is parsed from the JSON extra only when both the content and theme extras
        // are present, and the theme becomes its content type.
        if (getIntent().hasExtra("PARAM_CONTENT")) {
            String extra = getIntent().getStringExtra("PARAM_CONTENT");
            String theme = getIntent().getStringExtra("PARAM_THEME");
            if (extra != null && theme != null) {
                pendingItem = JSonService.gson().fromJson(extra, SonItem.class);
                pendingItem.setContentType(theme);
            }
        }
        // initViews comes before setupDrawer, because the drawer fragment is found in the layout
        // it inflates.
        initViews();
        setupDrawer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving happens on every pause, and onResume joins again through refreshChat.
        if (joined)
            exitChat();
        if (searchTask != null)
            searchTask.cancel(true);
        ViewUtils.unregisterReceiverSafely(this, receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateRefreshButton();
        updateSearchToggle();
        updateInputButtons();
        // One receiver is registered for three actions, each filter requiring the app's receiver
        // permission from senders; refreshChat then starts the join.
        registerReceiver(receiver, new IntentFilter("net.melsafen.cloud.MessagingClient.CONNECT"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(receiver, new IntentFilter("net.melsafen.cloud.MessagingClient.DISCONNECT"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(receiver, new IntentFilter("net.melsafen.cloud.MessagingClient.EVENT_MESSAGE"), JHubApp.me.getReceiverPermission(), null);
        refreshChat();
    }

    /////////////////////Called/////////////////////

}
