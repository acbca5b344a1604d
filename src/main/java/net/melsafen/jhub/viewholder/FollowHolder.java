/*
 * Binds one follower row: the follower's name, badge and thumbnail, a message for a requested or
 * accepted follow, and accept, reject, block and follow-back buttons that report to a
 * FollowActionListener. The shared follows list marks rows whose action is in progress; while a
 * row's follow is in it, the buttons are hidden and a progress view is shown. Each bind creates a
 * fresh click handler, which ties the buttons to the follow currently shown, so a recycled view
 * reports the follow it now displays.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class FollowHolder extends BaseViewHolder {

    private View itemView2;

    private TextView nameView;
    private TextView commentView;

    private View blockButton;
    private View rejectButton;
    private View acceptButton;
    private View followBackButton;

    private StoreThumbView userThumb;
    private ImageView userBadge;

    public View buttonsLayout;
    public View progressView;

    public FollowActionListener listener;
    /**
     * Shared with the owner, which decides its membership. bind only reads it through contains, so
     * SonFollow equality decides which rows show progress.
     */
    public List<SonFollow> follows;

    /**
     * Maps the clicked view to a listener callback by comparing it with each button, and a view
     * matching none of them is ignored. The listener must be non-null when a button is clicked.
     */
    class FollowClickHandler implements View.OnClickListener {
        SonFollow follow;
        public FollowClickHandler(SonFollow follow) {
            this.follow = follow;
        }
        @Override
        public void onClick(View v) {
            if(v.equals(acceptButton)) {
                listener.onAccept(follow);
            }
            else if(v.equals(blockButton)) {
                listener.onBlock(follow);
            }
            else if(v.equals(followBackButton)) {
                listener.onFollowBack(follow);
            }
            else if(v.equals(rejectButton)) {
                listener.onReject(follow);
            }
        }
    }

    public FollowHolder(View itemView, FollowActionListener l, List<SonFollow> follows) {
        super(itemView);

        itemView2 = itemView;

        this.follows = follows;
        this.listener = l;

        nameView = itemView.findViewById(R.id.textUsername);
        commentView = itemView.findViewById(R.id.textComment);

        blockButton = itemView.findViewById(R.id.btnBlock);
        rejectButton = itemView.findViewById(R.id.btnReject);
        acceptButton = itemView.findViewById(R.id.btnOk);
        followBackButton = itemView.findViewById(R.id.btnFollowBack);

        userThumb = itemView.findViewById(R.id.imgUserThumb);
        userBadge = itemView.findViewById(R.id.imgUserBadge);

        buttonsLayout = itemView.findViewById(R.id.linButtons);
        progressView = itemView.findViewById(R.id.progressInline);
    }

    public void bind(SonFollow follow) {
        // Only rows not in progress get their buttons reset to the request layout. A row in the
        // list keeps the visibility left on the recycled view, but its button layout is hidden
        // further down.
        if(!follows.contains(follow)) {
            acceptButton.setVisibility(View.VISIBLE);
            rejectButton.setVisibility(View.VISIBLE);
            blockButton.setVisibility(View.VISIBLE);
            followBackButton.setVisibility(View.GONE);
        }

        nameView.setText(follow.getFlwrUserName());
        userBadge.setImageResource(ViewUtils.getBadgeResource(follow.getFlwrXP()));

        // getState() must be non-null. States other than REQUESTED and ACCEPTED leave the comment
        // text as the recycled view had it.
        if(follow.getState().equals("REQUESTED")) {
            commentView.setText(context.getString(R.string._requests_following_you));
            followBackButton.setVisibility(View.GONE);
        }
        else if(follow.getState().equals("ACCEPTED")) {
            commentView.setText(context.getString(R.string._was_added_following_you));
            if(follow.getIsFollowed() == null) {
                followBackButton.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.VISIBLE);
            }
            else
                itemView2.findViewById(R.id.linButtons).setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);
            rejectButton.setVisibility(View.GONE);
            blockButton.setVisibility(View.GONE);

            commentView.setText(R.string._was_added_following_you);
            if(follow.getIsFollowed() == null) {
                followBackButton.setVisibility(View.VISIBLE);
                buttonsLayout.setVisibility(View.VISIBLE);
            }
            else {
                buttonsLayout.setVisibility(View.GONE);
            }
        }

        // This runs last, so it decides buttonsLayout visibility for every state and overrides
        // what the state branches set.
        if(follows.contains(follow)) {
            buttonsLayout.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        }
        else {
            buttonsLayout.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        }

        FollowClickHandler followClickHandler = new FollowClickHandler(follow);
        acceptButton.setOnClickListener(followClickHandler);
        rejectButton.setOnClickListener(followClickHandler);
        blockButton.setOnClickListener(followClickHandler);
        followBackButton.setOnClickListener(followClickHandler);

        // Tapping the card opens the follower's profile, and the thumbnail is loaded by the same
        // profile id.
        View cardSelector = itemView2.findViewById(R.id.cardSelector);

        ViewUtils.setProfileClick(cardSelector, follow.getFlwrProfileId());
        ViewUtils.loadUserThumb(follow.getFlwrProfileId(), userThumb);
    }

    public interface FollowActionListener {
        void onFollowBack(SonFollow follow);
        void onAccept(SonFollow follow);
        void onReject(SonFollow follow);
        void onBlock(SonFollow follow);
    }

}
