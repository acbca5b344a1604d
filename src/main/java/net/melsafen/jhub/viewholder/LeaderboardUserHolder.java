/*
 * Binds one leaderboard entry: the user thumbnail, the name, the score with its unit and the XP
 * badge. The top three levels also get a medal and larger bold text. Views are found once in the
 * constructor, and bind rewrites them for each entry.
 */
package net.melsafen.jhub.viewholder;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonQuestUser;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;
import lib.common.text.TextFormatter;

public class LeaderboardUserHolder extends BaseViewHolder {

    private TextView username;
    private TextView score;
    private StoreThumbView thumb;
    private ImageView badge;
    private View imageLayout;
    private AppCompatImageView medal;

    public LeaderboardUserHolder(View itemView) {
        super(itemView);
        username = itemView.findViewById(R.id.textUsername);
        score = itemView.findViewById(R.id.textScore);
        thumb = itemView.findViewById(R.id.imgUserThumb);
        badge = itemView.findViewById(R.id.imgUserBadge);
        imageLayout = itemView.findViewById(R.id.linearImg);
        medal = itemView.findViewById(R.id.imgMedal);
    }

    /**
     * Levels 0, 1 and 2 show the gold, silver and bronze medals in bold. Any other level hides the
     * medal block and restores the default sizes. Holders are reused, so that branch must undo
     * what the medal branches set.
     */
    public void bind(SonQuestUser sonQuestUser) {
        // A null level falls to the else branch, as does any level below 0 or above 2.
        if (sonQuestUser.getLevel() != null && sonQuestUser.getLevel() >= 0 && sonQuestUser.getLevel() <= 2) {
            if (sonQuestUser.getLevel() == 0) {
                imageLayout.setVisibility(View.VISIBLE);
                medal.setImageResource(R.drawable.ic_scoreboard_gold);
                username.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                score.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);

            } else if (sonQuestUser.getLevel() == 1) {
                imageLayout.setVisibility(View.VISIBLE);
                medal.setImageResource(R.drawable.ic_scoreboard_silver);
                username.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                score.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

            } else if (sonQuestUser.getLevel() == 2) {
                imageLayout.setVisibility(View.VISIBLE);
                medal.setImageResource(R.drawable.ic_scoreboard_bronz);
            }
            // only the three medal levels are shown in bold
            if (sonQuestUser.getLevel() >= 0 && sonQuestUser.getLevel() <= 2) {
                // setTypeface with a BOLD style derives a bold variant of the current typeface,
                // keeping its family.
                username.setTypeface(username.getTypeface(), Typeface.BOLD);
                score.setTypeface(score.getTypeface(), Typeface.BOLD);
            }
        } else {
            imageLayout.setVisibility(View.GONE);
            username.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            score.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            // Typeface.create with NORMAL is needed to clear bold. setTypeface(tf, NORMAL) would
            // just apply tf, which may already be bold from an earlier bind.
            username.setTypeface(Typeface.create(username.getTypeface(), Typeface.NORMAL));
            score.setTypeface(Typeface.create(score.getTypeface(), Typeface.NORMAL));
        }

        ViewUtils.loadUserThumb(sonQuestUser.getUspId(), thumb);
        username.setText(sonQuestUser.getUserName());
        // Only the number passes through the formatter. For example, score 120 with unit u shows
        // the formatted 120, a space, then u unchanged.
        score.setText(TextFormatter.format(sonQuestUser.getScore().toString()) + " " + sonQuestUser.getUnit());
        badge.setImageResource(ViewUtils.getBadgeResource(sonQuestUser.getXp()));

    }
}
