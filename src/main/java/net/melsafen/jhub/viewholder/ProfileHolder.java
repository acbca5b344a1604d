/*
 * Shows the signed-in account's level badges, XP progress and names, and opens the profile screen
 * on tap. bind takes a three-slot array from ViewUtils.getLevelBadges for the account's XP. Slot 0
 * is the lower badge resource, slot 1 the upper one and slot 2 the progress value, and -1 in a
 * badge slot hides that badge.
 */
package net.melsafen.jhub.viewholder;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class ProfileHolder extends BaseViewHolder implements View.OnClickListener {

    private ImageView upperBadge;
    private ImageView lowerBadge;
    private ProgressBar progressBar;
    private TextView fullNameView;
    private TextView userNameView;
    private StoreThumbView userThumb;

    public ProfileHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;

        lowerBadge = (ImageView) itemView.findViewById(R.id.imgLowerBadge);
        upperBadge = (ImageView) itemView.findViewById(R.id.imgUpperBadge);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
        fullNameView = (TextView) itemView.findViewById(R.id.textMyFullName);
        userNameView = (TextView) itemView.findViewById(R.id.textMyProfileUserName);
        userThumb = (StoreThumbView) itemView.findViewById(R.id.imgUserThumb);

        itemView.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    public void bind(SonAccount account) {
        int[] levelsData = ViewUtils.getLevelBadges(account.getXp());
        int lowerBadgeResId = levelsData[0];
        int upperBadgeResId = levelsData[1];
        int progress = levelsData[2];

        if (lowerBadgeResId != -1) {
            lowerBadge.setImageResource(lowerBadgeResId);
        } else {
            lowerBadge.setVisibility(View.GONE);
        }

        if (upperBadgeResId != -1) {
            upperBadge.setImageResource(upperBadgeResId);
        } else {
            upperBadge.setVisibility(View.GONE);
        }

        progressBar.setProgress(progress);

        // Null names become empty strings before joining. The trim then drops the joining space,
        // so a first name alone yields just that name and two nulls yield an empty string.
        String firstName = account.getFirstName() != null ? account.getFirstName() : "";
        String lastName = account.getLastName() != null ? account.getLastName() : "";
        String fullName = firstName + " " + lastName;
        fullNameView.setText(fullName.trim());

        userNameView.setText(account.getUserName());

        // Profile picture loading
        ViewUtils.loadUserThumb(account.getProfileId(), userThumb);
    }

    @Override
    public void onClick(View v) {
        // The intent carries no account data, so the tap opens the same screen whatever was bound.
        Intent profileIntent = new Intent(context, ProfileSlidingTabsActivity.class);
        ViewUtils.startWithTransition(context, profileIntent, v);
    }
}
