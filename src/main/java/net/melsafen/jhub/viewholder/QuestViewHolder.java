/*
 * Shows a quest card with a normalized title and description, a thumbnail and an optional score
 * line. A click opens the quest's button link unless the quest is already completed.
 */
package net.melsafen.jhub.viewholder;

import android.view.View;
import android.widget.TextView;

import lib.common.text.TextFormatter;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonQuestUser;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class QuestViewHolder extends BaseViewHolder implements View.OnClickListener {
	
    private TextView titleText;
    private TextView descText;
    private TextView scoreText;
    private StoreThumbView thumb;
    private SonQuestUser quest;
    
	public QuestViewHolder(View itemView) {
		super(itemView);
		titleText = (TextView) itemView.findViewById(R.id.questTitle);
		descText = (TextView) itemView.findViewById(R.id.questDes);
		thumb = (StoreThumbView) itemView.findViewById(R.id.imgTitleThumb);
		scoreText = (TextView) itemView.findViewById(R.id.textScore);

		View cardSelector = itemView.findViewById(R.id.cardSelector);
		cardSelector.setOnClickListener(this);
	}
	
	public void bind(final SonQuestUser sonQuestUser) {
		this.quest = sonQuestUser;

		titleText.setText(TextFormatter.normalize(quest.getTitle()));
		descText.setText(TextFormatter.normalize(quest.getDescription()));

		// The description is set visible on every bind, even when it is empty.
		descText.setVisibility(View.VISIBLE);

		LazyPictureDrawable lc = thumb.getLazyPicture();
		if (lc == null)
			lc = new RoundedPicture();
		lc.loadByIdAndType(quest.getAssetId(), 4);
		thumb.setImageAndBackground(lc, R.drawable.bg_content);
		// The score line reads "your score", then the normalized score, then the unit, joined by
		// spaces. For example, a score of 5 with unit "points" gives "<your_score> 5 points". It
		// is hidden when there is no score.
		if(sonQuestUser.getScore() != null) {
			scoreText.setText(context.getString(R.string.your_score)
					.concat(" ")
					.concat(TextFormatter.normalize(sonQuestUser.getScore().toString()))
					.concat(" ")
					.concat(sonQuestUser.getUnit()));
			scoreText.setVisibility(View.VISIBLE);
		} else {
			scoreText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Completed quests ignore clicks; a null completed flag counts as not completed.
		if (quest.getCompleted() != null && quest.getCompleted())
			return;

		ViewUtils.openLink(context, quest.getBtnIntent());
	}

}
