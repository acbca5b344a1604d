/*
 * Shows the cloud messages kept by AppService as a grid of cards, lets the user open one, delete
 * one or delete all, and shows the registration tokens on request. onCreate builds the views and
 * an empty MessageAdapter. Each onResume registers the UPDATE receiver and calls reloadMessages,
 * which empties the adapter list, refills it from AppService and then updates the empty notice and
 * delete-all button. While the activity is resumed, an UPDATE broadcast triggers the same reload.
 * Card and menu clicks come back from the row view holders through the ActionListener methods.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import app.download.logging.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonGcmData;
import net.melsafen.jhub.jstore.model.CloudMessageData;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.viewholder.BaseViewHolder;
import net.melsafen.jhub.viewholder.CloudMessageViewHolder;
import net.melsafen.jhub.viewholder.RowFactory;
import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.SVFloatingActionButton;

/**
 * The activity itself is the ActionListener handed to RowFactory in onCreateViewHolder, so every
 * row's card and menu clicks land in onCardClicked and onMoreClicked.
 */
public class CloudMessageActivity extends TaskRootActivity implements CloudMessageViewHolder.ActionListener {

	private LoggerFactory.Logger log = LoggerFactory.getInstance().getLogger(CloudMessageActivity.class.getSimpleName());
	/**
	 * Created in onCreate and set to null in onDestroy; its receivers are registered in onResume
	 * and unregistered in onPause.
	 */
	protected PlayerDecorator adapter;
	/**
	 * One instance serves every resume and pause cycle, so the receiver unregistered in onPause is
	 * the same object that was registered.
	 */
	private UpdateReceiver updateReceiver = new UpdateReceiver();
	private SVFloatingActionButton deleteAllButton;

	private Activity getActivity() {
		return this;
	}

	/**
	 * The adapter is not kept in a field but read back from the RecyclerView each time, so this
	 * works only after setupViews has installed a MessageAdapter.
	 */
	private MessageAdapter getMessageAdapter() {
		return (MessageAdapter) getRecyclerView().getAdapter();
	}

	/**
	 * The content view is set first because every findViewById below depends on it.
	 */
	private void setupViews() {

		setContentView(R.layout.mark_activity);
		((TextView) findViewById(R.id.textTitle)).setText(R.string.cloud_message);
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		RecyclerView mRecyclerView = getRecyclerView();
		mRecyclerView.setHasFixedSize(true);

		// The list starts empty and is filled by reloadMessages on each resume.
		MessageAdapter messageAdapter = new MessageAdapter(new ArrayList<CloudMessageData>());
		mRecyclerView.setAdapter(messageAdapter);

		this.deleteAllButton = (SVFloatingActionButton) this.findViewById(R.id.btnDeleteAll);
		this.deleteAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The messages are cleared in storage first and then reloaded, so the list shows
				// what AppService holds rather than a locally cleared copy.
				AppService.getInstance().clearCloudMessages();
				reloadMessages();
			}
		});
		deleteAllButton.setActive(true);

		// A long press shows only the store registration id, while the plain click set in
		// setupProposeButton also fetches the FCM token.
		this.findViewById(R.id.btnPropose).setOnLongClickListener(regIdLongClickListener);
		showProgress(false);
	}

	/**
	 * Runs on every onResume, so the visibility and click listener are set again each time.
	 */
	private void setupProposeButton() {
		AppCompatImageButton proposeButton = (AppCompatImageButton) this.findViewById(R.id.btnPropose);
		proposeButton.setVisibility(View.VISIBLE);
		proposeButton.setImageResource(R.drawable.ic_cloud_queue_black);
		proposeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showRegistrationToken(getString(R.string.cloud_message_reg_id_connected), CloudMessagingHelper.getRegistrationId());
			}
		});
	}

	View.OnLongClickListener regIdLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			DialogHelper.showAlert(CloudMessageActivity.this, getString(R.string.cloud_message_reg_id), true, net.melsafen.jhub.util.CloudMessagingHelper.getRegistrationId());
			return true;
		}
	};

	// Shows the store token, together with the FCM token once it could be fetched
	private void showRegistrationToken(final String title, final String token) {
		log.debug("Jhub token: <hidden>");
		// The token arrives asynchronously, so the dialog is shown from the callback; if the fetch
		// fails, the store token is still shown on its own.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
			@Override
			public void onComplete(Task<String> task) {
				if (!task.isSuccessful()) {
					DialogHelper.showAlert(CloudMessageActivity.this, title, true, token);
					log.error("Fetching FCM registration token failed", task.getException());
					return;
				}
				String fb_token = task.getResult();
				log.debug("Firebase token: <hidden>");
				// The text reads "JHUB:", the store token, then "FCM:" and the FCM token, each on
				// its own line.
				DialogHelper.showAlert(CloudMessageActivity.this, title, true, "JHUB:\n".concat(token).concat("\n").concat("FCM:\n").concat(fb_token));
			}
		});
	}

	/**
	 * A null or empty result leaves the adapter empty, and updateEmptyState then shows the empty
	 * notice.
	 */
	private void reloadMessages() {
		showProgress(true);
		getMessageAdapter().clearMessages();
		List<CloudMessageData> messages = AppService.getInstance().getCloudMessages();
		if (messages != null && messages.size() > 0) {
			getMessageAdapter().addMessages(messages);
		}
		updateEmptyState();
		showProgress(false);
	}

	@Override
	public void onMoreClicked(View v, final CloudMessageData message) {
		PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				final int id = item.getItemId();
				switch (id) {
					case R.id.item_delete:
						// The row position is looked up before the message is removed from
						// storage, so the same index drives both the list removal and
						// notifyItemRemoved, which animates just that one row.
						int index = getMessageAdapter().getMessages().indexOf(message);
						AppService.getInstance().removeCloudMessage(message);
						getMessageAdapter().getMessages().remove(index);
						getMessageAdapter().notifyItemRemoved(index);
						updateEmptyState();
						break;
				}
				return false;
			}
		};

		ViewUtils.showPopupMenu(CloudMessageActivity.this, v, R.menu.menu_cloud, menuListener);
	}

	@Override
	public void onCardClicked(View v, CloudMessageData cloudMessage, SonGcmData message) {
		// The message object is marked read in place, and notifyItemChanged rebinds only that row
		// so it shows the new state.
		int index = getMessageAdapter().getMessages().indexOf(cloudMessage);
		cloudMessage.setRead(true);
		getMessageAdapter().notifyItemChanged(index);

		final Intent intent = new Intent(CloudMessageActivity.this, PushedViewActivity.class);
		// PushedViewActivity receives the parsed message under the "PARAM_MESSAGE" key.
		intent.putExtra("PARAM_MESSAGE", message);
		ViewUtils.startWithTransition(CloudMessageActivity.this, intent, v);
	}

	private class MessageAdapter extends RecyclerView.Adapter<BaseViewHolder> {

		/**
		 * The constructor replaces this list with its argument, and getMessages returns the live
		 * list, so callers that change it must notify the adapter themselves, as onMoreClicked
		 * does.
		 */
		protected List<CloudMessageData> messages = new ArrayList<>();

		public MessageAdapter(List<CloudMessageData> messageList) {
			this.messages = messageList;
		}

		public void addMessages(List<CloudMessageData> list) {
			this.messages.addAll(list);
			getMessageAdapter().notifyDataSetChanged();
		}

		@Override
		public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
			// No extra argument is passed when binding; each row gets only its CloudMessageData.
			RowFactory.bindViewHolder(viewHolder, messages.get(position), null);
		}

		@Override
		public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return RowFactory.createViewHolder(CloudMessageActivity.this, CloudMessageActivity.this, parent, viewType, null);
		}

		// Every row is a cloud message row
		@Override
		public int getItemViewType(int position) {
			return 816;
		}

		@Override
		public int getItemCount() {
			return messages.size();
		}

		public void clearMessages() {
			// The refresh is skipped when the list is already empty.
			if (messages.size() > 0) {
				messages.clear();
				notifyDataSetChanged();
			}
		}

		public List<CloudMessageData> getMessages() {
			return messages;
		}
	}

	public class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action must match the IntentFilter registered in onResume.
			if ("net.melsafen.jhub.jstore.activity.CloudMessageActivity.UPDATE".equals(intent.getAction())) {
				reloadMessages();
			}
		}
	}

	public void showProgress(boolean status) {
		// The view update is skipped once the activity is finishing.
		if (!isFinishing()) {
			findViewById(R.id.progressOnscreen).setVisibility(status ? View.VISIBLE : View.GONE);
		}
	}

	protected AutofitGridRecyclerView getRecyclerView() {
		return (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so it is in place when the window is created.
		setTheme(R.style.global);
		ActivityThemeHelper.applyTranslucentStatus(this);
		super.onCreate(savedInstanceState);

		setupViews();
		adapter = new PlayerDecorator(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// This mirrors the registration in onResume, so UPDATE broadcasts reload the list only
		// while the activity is resumed.
		ViewUtils.unregisterReceiverSafely(this, updateReceiver);
		adapter.unregisterReceivers();
	}

	@Override
	public void onResume() {
		super.onResume();
		adapter.registerReceivers();
		setupProposeButton();
		// Registered with the permission from JHubApp, so only senders that hold it can deliver
		// the update broadcast.
		registerReceiver(updateReceiver, new IntentFilter("net.melsafen.jhub.jstore.activity.CloudMessageActivity.UPDATE"), JHubApp.me.getReceiverPermission(), null);
		// Reloading on each resume picks up messages that arrived while the activity was paused.
		reloadMessages();
	}

	// Shows the empty notice and disables delete-all when there are no messages
	private void updateEmptyState() {
		// show stays true, keeping delete-all active, unless the adapter exists and is empty; for
		// example, 0 messages show the notice and disable the button, while 3 messages hide the
		// notice and enable it.
		boolean show = true;
		if (getMessageAdapter() != null && getMessageAdapter().getItemCount() == 0) {
			show = false;
			((TextView) findViewById(R.id.notification)).setText(getString(R.string.empty_message_box));
			findViewById(R.id.notification_relative).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.notification_relative).setVisibility(View.GONE);
		}
		deleteAllButton.setActive(show);

	}
}
