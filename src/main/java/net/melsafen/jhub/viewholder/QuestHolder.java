/*
 * Binds one quest card and handles its three click targets. bind picks one of three layouts. A
 * quest with at least one winner entry shows that winner's gift and an enabled claim button. A
 * completed quest without winners shows a fixed picture, a completion message and its progress,
 * and hides the description and remaining time. Any other quest shows its win gift, progress
 * toward the win score and the remaining time. The quest and its position are kept in fields for
 * onClick, which sends claims to the listener, opens the leaderboard, or opens the quest link.
 */
package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonQuestUser;
import net.melsafen.jhub.json.SonQuestWinner;
import net.melsafen.jhub.jstore.activity.LeaderboardListActivity;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.CustomHorizontalProgres;
import net.melsafen.jhub.views.StoreThumbView;
import lib.common.text.TextFormatter;

public class QuestHolder extends BaseViewHolder implements View.OnClickListener {

    private TextView titleView, descView, giftTitleView, maxView, maxTitleView, remainView;
    private StoreThumbView thumb, titleThumb;
    private CustomHorizontalProgres progressBar;
    private Button claimButton, leaderboardButton;
    private View progressLayout, remainLayout, giftImage;
    private QuestClaimListener claimListener;
    private SonQuestUser quest;
    private int position;

    public QuestHolder(View itemView, QuestClaimListener claimListener) {
        super(itemView);
        this.claimListener = claimListener;

        titleView = itemView.findViewById(R.id.questTitle);
        descView = itemView.findViewById(R.id.questDes);
        giftTitleView = itemView.findViewById(R.id.questGiftTitle);
        maxView = itemView.findViewById(R.id.questMax);
        maxTitleView = itemView.findViewById(R.id.questMaxTitle);
        remainView = itemView.findViewById(R.id.remain);

        thumb = itemView.findViewById(R.id.imgThumb);
        titleThumb = itemView.findViewById(R.id.imgTitleThumb);
        progressBar = itemView.findViewById(R.id.horizontalProgress01);
        claimButton = itemView.findViewById(R.id.btnClaimGift);
        leaderboardButton = itemView.findViewById(R.id.btnLeaderboard);
        progressLayout = itemView.findViewById(R.id.linear_progress);
        remainLayout = itemView.findViewById(R.id.linear_remain);
        giftImage = itemView.findViewById(R.id.imgGift);

        claimButton.setOnClickListener(this);
        leaderboardButton.setOnClickListener(this);
        itemView.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    public void bind(SonQuestUser quest, int position) {
        this.quest = quest;
        // Kept for onClick, which reports it with the claim so the caller can tell which row was
        // claimed.
        this.position = position;

        titleView.setText(TextFormatter.format(quest.getTitle()));

        descView.setText(TextFormatter.format(quest.getDescription()));
        // Made visible on every bind because the completed branch hides the description and the
        // remaining layout, and holders are reused.
        descView.setVisibility(View.VISIBLE);

        remainView.setText(ViewUtils.formatRemaining(quest.getRemain()));
        remainLayout.setVisibility(View.VISIBLE);


        // The title thumb always loads the quest's own asset, in every layout below.
        LazyPictureDrawable pictureDrawable = titleThumb.getLazyPicture();
        if (pictureDrawable == null) {
            pictureDrawable = new RoundedPicture();
        }
        pictureDrawable.loadByIdAndType(quest.getAssetId(), 4);
        titleThumb.setImageAndBackground(pictureDrawable, R.drawable.bg_content);

        // Only the first winner entry is shown, even when there are several.
        if (quest.getQuestWinners().size() > 0) {
            SonQuestWinner winner = quest.getQuestWinners().get(0);

            if (winner.getGiftAssetId() != null) {
                thumb.setVisibility(View.VISIBLE);
                pictureDrawable = thumb.getLazyPicture();
                if (pictureDrawable == null) {
                    pictureDrawable = new RoundedPicture();
                }
                pictureDrawable.loadByIdAndType(winner.getGiftAssetId(), 4);
                thumb.setImageAndBackground(pictureDrawable, R.drawable.bg_content);
            } else {
                thumb.setVisibility(View.GONE);
            }

            giftTitleView.setText(TextFormatter.format(winner.getGiftTitle()));
            // The gift icon appears only when the winner has a gift title.
            giftImage.setVisibility(winner.getGiftTitle() != null ? View.VISIBLE : View.GONE);

            progressLayout.setVisibility(View.GONE);
            claimButton.setVisibility(View.VISIBLE);
            // Re-enabled on every bind because a claim click disables it.
            claimButton.setEnabled(true);

        } else {

            // A null completed flag counts as not completed.
            if (quest.getCompleted() != null && quest.getCompleted() == true) {
                descView.setVisibility(View.GONE);
                remainLayout.setVisibility(View.GONE);
                thumb.setVisibility(View.VISIBLE);
                pictureDrawable = thumb.getLazyPicture();
                if (pictureDrawable == null) {
                    pictureDrawable = new RoundedPicture();
                }
                pictureDrawable.loadByIdAndType(1929L, 4);
                thumb.setImageAndBackground(pictureDrawable, R.drawable.bg_content);

                progressBar.setProgress(0);
                // Example: a win score of 50 and a score of 20 set the maximum to 50 and the
                // progress to 20.
                progressBar.setMax(quest.getWinScore().intValue());
                progressBar.setProgress(quest.getScore().intValue());

                // Instead of a gift title, the completed layout shows a fixed string, and its gift
                // icon is always visible.
                giftTitleView.setText(context.getString(R.string.completed_challenge));
                maxView.setText(TextFormatter.format(quest.getWinScore().toString()));
                maxTitleView.setText(TextFormatter.format(quest.getUnit()));
                giftImage.setVisibility(View.VISIBLE);

            } else {
                if (quest.getWinGiftAssetId() != null) {
                    thumb.setVisibility(View.VISIBLE);
                    pictureDrawable = thumb.getLazyPicture();
                    if (pictureDrawable == null) {
                        pictureDrawable = new RoundedPicture();
                    }
                    pictureDrawable.loadByIdAndType(quest.getWinGiftAssetId(), 4);
                    thumb.setImageAndBackground(pictureDrawable, R.drawable.bg_content);
                } else {
                    thumb.setVisibility(View.GONE);
                }

                progressBar.setProgress(0);
                progressBar.setMax(quest.getWinScore().intValue());
                progressBar.setProgress(quest.getScore().intValue());

                giftTitleView.setText(TextFormatter.format(quest.getWinGiftTitle()));
                maxView.setText(TextFormatter.format(quest.getWinScore().toString()));
                maxTitleView.setText(TextFormatter.format(quest.getUnit()));
                giftImage.setVisibility(quest.getWinGiftTitle() != null ? View.VISIBLE : View.GONE);

            }
            // Both layouts without winners share this: progress is shown and the claim button is
            // hidden.
            progressLayout.setVisibility(View.VISIBLE);
            claimButton.setVisibility(View.GONE);


        }
    }

    @Override
    public void onClick(View view) {
        // If the claim button is clicked but any of these checks fails, control skips the
        // leaderboard branch and reaches the last branch, which may open the quest link.
        if (view.equals(claimButton)
                && claimListener != null
                && quest.getQuestWinners() != null
                && quest.getQuestWinners().size() > 0
                && quest.getQuestWinners().get(0) != null) {

            // Disabled before notifying, so further taps send no further claims until bind enables
            // it again.
            claimButton.setEnabled(false);
            claimListener.onClaim(quest.getQuestWinners().get(0), position);
        } else if (view.equals(leaderboardButton)) {
            Intent leaderBoard = new Intent(context, LeaderboardListActivity.class);
            // The leaderboard screen receives the GLOBAL theme and this quest's id as extras.
            leaderBoard.putExtra("PARAM_THEME", "GLOBAL");
            leaderBoard.putExtra("PARAM_QUEST_ID", quest.getQuestId());
            ViewUtils.startWithTransition(context, leaderBoard, itemView);
        } else {
            // Card clicks on a completed quest do nothing; a null flag counts as not completed, so
            // the link opens.
            if (quest.getCompleted() == null || quest.getCompleted() != true) {
                ViewUtils.openLink(context, quest.getBtnIntent());
            }

        }
    }

    public interface QuestClaimListener {
        void onClaim(SonQuestWinner sonQuestWinner, int position);
    }
}
