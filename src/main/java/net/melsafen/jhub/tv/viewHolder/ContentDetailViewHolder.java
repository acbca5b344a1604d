/*
 * Builds the detail list shown for one content item on TV: bind stores the SonContent and installs
 * a DetailAdapter on a vertical RecyclerView. The adapter's constructor turns the content into an
 * ordered list of DetailItem rows, each tagged with an int type: authors grouped by role,
 * category, size and versions for apps, dates, duration, language, technical details and age
 * ratings. Rows are bound through DetailItemViewHolder, and the age-rating row gets a nested
 * horizontal RecyclerView fed by AgeRateAdapter, whose holders map rating system and age to an
 * icon. The inner classes read the outer content and view, so bind must set content before the
 * adapter is built.
 */
package net.melsafen.jhub.tv.viewHolder;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.content.types.ContentCatalog;
import net.melsafen.jhub.json.SonAgeRate;
import net.melsafen.jhub.json.SonAuthor;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.snap.GravitySnapHelper;
import lib.common.text.TextFormatter;

public class ContentDetailViewHolder extends Presenter.ViewHolder {

    private RecyclerView detailRecycler;

    private SonContent content;


    public ContentDetailViewHolder(View view) {
        super(view);

        detailRecycler = (RecyclerView) view.findViewById(R.id.vertical_detail_recycler);

    }

    /**
     * Returns the installed package's info for the content's package name, or null when no content
     * is bound or the package is not installed; used to decide whether the previous-version row is
     * shown.
     */
    private PackageInfo getInstalledPackageInfo() {
        if (content == null)
            return null;

        PackageInfo info;
        try {
            info = view.getContext().getPackageManager().getPackageInfo(content.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            info = null;
        }
        return info;
    }


    /**
     * content must be assigned first because DetailAdapter's constructor reads it; a null item
     * leaves the recycler's previous adapter in place, and an item that is not a SonContent throws
     * ClassCastException.
     */
    public void bind(Object item) { //item = SonContent
        content = (SonContent) item;

        if (content != null) {
            //set lists
            DetailAdapter detailAdapter = new DetailAdapter(content.getType());
            detailRecycler.setLayoutManager(new LinearLayoutManager(view.getContext()));
            detailRecycler.setAdapter(detailAdapter);
            detailRecycler.setNestedScrollingEnabled(false);
            // The cache size equals the row count, so rows scrolled off screen are kept rather
            // than rebound.
            detailRecycler.setItemViewCacheSize(detailAdapter.getItemCount());
        }
    }

    /**
     * One detail row: an int type (1 category, 2 author, 3 size, 4 previous version, 5 version, 6
     * time, 7 technical details, 8 duration, 9 age rating, 10 official date, 11 language), a
     * title, and either a text value or a list of age rates.
     */
    private class DetailItem {

        public DetailItem(int type, String title, String value) {
            this.type = type;
            this.title = title;
            // A null value becomes an empty string.
            this.value = SpannableString.valueOf(value == null ? "" : value);
        }

        public DetailItem(int type, String title, List<SonAgeRate> ageRates) {
            this.type = type;
            this.title = title;
            this.ageRates = ageRates;
        }

        public DetailItem(int type, String title, SpannableString value) {
            this.type = type;
            this.title = title;
            this.value = value;
        }

        public DetailItem(int type, Long authorId, String title, String value) {
            this.type = type;
            this.title = title;
            this.value = SpannableString.valueOf(value);
        }

        private int type;
        private String title;
        private SpannableString value;

        private List<SonAgeRate> ageRates;

        public List<SonAgeRate> getAgeRates() {
            return ageRates;
        }

        public String getTitle2() {
            return title;
        }

        public int getType() {
            return type;
        }

        public SpannableString getValue() {
            return value;
        }
    }

    /**
     * Holds the title, the value and the nested age-rating recycler of one detail row.
     */
    private class DetailItemViewHolder extends RecyclerView.ViewHolder {
        private View view;

        private TextView titleView;
        private TextView valueView;
        private RecyclerView ageRecycler;

        public DetailItemViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            ageRecycler = (RecyclerView) itemView.findViewById(R.id.age_horizontal_recycler);
            new GravitySnapHelper(Gravity.END).attachToRecyclerView(ageRecycler);
            valueView = view.findViewById(R.id.detail_value);
            titleView = view.findViewById(R.id.detail_title);
        }

        public void bind(DetailItem item) {

            // Only type 9 rows show the age-rating list; every other row hides it.
            ageRecycler.setVisibility(item.getType() == 9 ? View.VISIBLE : View.GONE);


        }
    }

    private class DetailAdapter extends RecyclerView.Adapter<DetailItemViewHolder> {

        private List<DetailItem> items;

        /**
         * Builds all rows once, in display order, from the outer content field.
         */
        public DetailAdapter(String contentType) {
            final String type = contentType;

            items = new ArrayList<>();
            items.clear();

            //authors
            if (content.getAuthors() != null && content.getAuthors().size() > 0) {
                Map<String, List<SonAuthor>> mapAuthor = new HashMap<>();

                // Groups authors by their title, which is their role; for MOVIE content, authors
                // whose title equals the second entry of arr_list_movie are dropped.
                for (SonAuthor author : content.getAuthors()) {

                    //for movies, skip authors with the second movie section title
                    if (type.equals("MOVIE") && author.getTitle().equals(view.getContext().getResources().getStringArray(R.array.arr_list_movie)[1]))
                        continue;

                    List<SonAuthor> authors = mapAuthor.get(author.getTitle());
                    if (authors == null) {
                        authors = new ArrayList<>();
                    }

                    authors.add(author);
                    mapAuthor.put(author.getTitle(), authors);
                }

                // The first pass emits groups in the order of this type's section names. Each
                // group's first row carries the role title and later rows an empty title, e.g. two
                // directors A and B give the rows "Director: A" and ": B". The group is then
                // replaced with an empty list so the second pass skips it.
                for (String name : getSectionNames(contentType)) {
                    List<SonAuthor> authors = mapAuthor.get(name);

                    if (authors != null && authors.size() > 0) {
                        for (int i = 0; i < authors.size(); ++i) {

                            if (i == 0) {

                                items.add(new DetailItem(2, authors.get(i).getUuid(), authors.get(i).getTitle(), authors.get(i).getName()));
                            } else {
                                items.add(new DetailItem(2, authors.get(i).getUuid(), "", authors.get(i).getName()));
                            }
                        }
                        mapAuthor.put(name, new ArrayList<SonAuthor>());
                    }
                }

                // The second pass emits roles that are not in the section list, in HashMap
                // iteration order, which is unspecified.
                for (String key : mapAuthor.keySet()) {
                    List<SonAuthor> authors = mapAuthor.get(key);

                    if (authors.size() > 0) {
                        for (int i = 0; i < authors.size(); ++i) {
                            if (i == 0)
                                items.add(new DetailItem(2, authors.get(i).getUuid(), authors.get(i).getTitle(), authors.get(i).getName()));
                            else
                                items.add(new DetailItem(2, authors.get(i).getUuid(), "", authors.get(i).getName()));

                        }

                    }

                }
            }

            //category
            if (content.getCatagoryName() != null) {
                String title = view.getContext().getString(R.string.categories);
                String value = content.getCatagoryName();
                items.add(new DetailItem(1, title, value));
            }

            {
                //size
                if (ContentCatalog.isAppType(type)) {
                    // The OBB total adds the data and patch OBB sizes, counting null as 0, e.g.
                    // 100 and null give 100.
                    Long sizeObb = 0L;
                    sizeObb += content.getDataObbSize() != null ? content.getDataObbSize() : 0;
                    sizeObb += content.getPatchObbSize() != null ? content.getPatchObbSize() : 0;

                    Long size = content.getSize();
                    // The displayed size adds the size of each extra content from getExtraContents
                    // to the main size.
                    for (SonContent sonContent : ViewUtils.getExtraContents(content))
                        size += sonContent.getSize();

                    // The patch size is passed only when the compatibility level is non-zero and
                    // the content is not split (split null or false); otherwise null goes in its
                    // place.
                    items.add(new DetailItem(3, view.getContext().getString(R.string.size), ViewUtils.formatSize(size, sizeObb, content.getCompatibilityLevel() != 0 && (content.getSplit() == null || !content.getSplit()) ? content.getPatchSize() : null, true)));
                }

                //pre version
                PackageInfo packageInfo = getInstalledPackageInfo();
                // The previous-version row appears only for apps installed at a lower versionCode
                // than the content's, e.g. installed 41 against content 42 shows 41.
                if (ContentCatalog.isAppType(type) && packageInfo != null && packageInfo.versionCode < content.getVersionCode())
                    items.add(new DetailItem(4, view.getContext().getString(R.string.pre_version), String.valueOf(packageInfo.versionCode)));

                if (ContentCatalog.isAppType(type)) {
                    // With an update pending, the version row shows the new versionCode, e.g. 42;
                    // otherwise it shows the content's versionName.
                    String value = packageInfo != null && packageInfo.versionCode < content.getVersionCode().longValue() ? String.valueOf(content.getVersionCode()) : content.getVersionName();
                    items.add(new DetailItem(5, view.getContext().getString(R.string.version), value));
                }
            }

            //time
            if (!ContentCatalog.isAuthorType(type)) {
                // Author types get no time row; apps label it update time, magazines publish time,
                // and every other type upload time.
                int titleId = ContentCatalog.isAppType(type) ? R.string.updateTime
                        : ContentCatalog.isMagazineType(type)
                        ? R.string.publishTime : R.string.uploadTime;
                items.add(new DetailItem(6, view.getContext().getString(titleId), ViewUtils.formatDate(content.getPublishDate())));
            }

            // The official date row is added only when the content has an official date.
            if (content.getOfficialDate() != null) {
                items.add(new DetailItem(10, view.getContext().getString(R.string.officialDate), ViewUtils.formatDate(content.getOfficialDate())));
            }

            //duration
            if (ContentCatalog.isMovieType(type) && content.getDuration() != null) {
                // The duration row appears only for movie types that have a duration; the value is
                // narrowed to int, widened to long, then formatted.
                items.add(new DetailItem(8, view.getContext().getString(R.string.duration), TextFormatter.format(ViewUtils.formatDuration((long) content.getDuration().intValue()))));
            }

            //language
            if (content.getLanguage() != null) {
                String value = "";

                // Both spellings of the no-subtitle, no-dub value map to the same label; an
                // unrecognised language keeps the empty value, and the row is still added.
                switch (content.getLanguage()) {
                    case "Farsi":
                        value = view.getContext().getString(R.string.language_farsi);
                        break;
                    case "Original_NoSub_NoDub":
                    case "Original_NoSub_No_Dub":
                        value = view.getContext().getString(R.string.language_orginal);
                        break;
                    case "Original_Sub":
                        value = view.getContext().getString(R.string.language_orginal_sub);
                        break;
                    case "Farsi_Dub":
                        value = view.getContext().getString(R.string.language_farsi_dub);
                        break;
                }

                items.add(new DetailItem(11, view.getContext().getString(R.string.language), value));
            }

            //technical details (just for apps)
            if (ContentCatalog.isAppType(type)) {
                // An app-only row whose value is the fixed show label rather than content data.
                items.add(new DetailItem(7, view.getContext().getString(R.string.technical_details), view.getContext().getString(R.string.show)));
            }

            //age rating
            if (content.getAgeRates() != null && content.getAgeRates().size() > 0) {
                // The age-rating row carries the list itself and no text value.
                items.add(new DetailItem(9, view.getContext().getString(R.string.age_rating), content.getAgeRates()));
            }
        }

        /**
         * Maps the content type to its role-name array; any other type gets an empty list, so all
         * of its authors fall to the second pass in the constructor.
         */
        public List<String> getSectionNames(String type) {
            List<String> sections;

            if ("BOOK".equals(type))
                sections = Arrays.asList(view.getContext().getResources().getStringArray(R.array.arr_list_book));
            else if ("MOVIE".equals(type))
                sections = Arrays.asList(view.getContext().getResources().getStringArray(R.array.arr_list_movie));
            else if ("MUSIC".equals(type))
                sections = Arrays.asList(view.getContext().getResources().getStringArray(R.array.arr_list_music));
            else if ("ABOOK".equals(type))
                sections = Arrays.asList(view.getContext().getResources().getStringArray(R.array.arr_list_audio_book));
            else
                sections = new ArrayList<>();

            return sections;
        }

        @Override
        public DetailItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching, so its layout parameters come from
            // the recycler.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_row_detail_item, parent, false);
            return new DetailItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DetailItemViewHolder holder, int position) {
            DetailItem item = items.get(position);

            holder.bind(item);

            holder.titleView.setText(item.getTitle2());
            holder.valueView.setText(item.getValue());

            // Only type 9 rows carry age rates, so only they get a nested adapter, which is
            // rebuilt on each bind.
            if (item.getAgeRates() != null) {

                AgeRateAdapter ageRateAdapter = new AgeRateAdapter(content.getAgeRates());
                holder.ageRecycler.setHasFixedSize(false);
                // Horizontal with reverseLayout true, so the first rate is laid out at the end
                // side.
                holder.ageRecycler.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, true));
                holder.ageRecycler.setAdapter(ageRateAdapter);
                holder.ageRecycler.setNestedScrollingEnabled(false);
                // The cache covers every rate, so icons are not rebound when scrolled.
                holder.ageRecycler.setItemViewCacheSize(item.getAgeRates().size());

            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private class AgeRateViewHolder extends RecyclerView.ViewHolder {

        private AppCompatImageView iconView;

        public AgeRateViewHolder(View itemView) {
            super(itemView);
            iconView = (AppCompatImageView) itemView.findViewById(R.id.age_icon);
        }

        /**
         * Picks an icon by rating system and age: ESRA knows 3, 7, 12, 15 and 18, and IARC knows
         * 3, 7, 12, 16 and 18. Any other system or age leaves the image as it was, and exceptions
         * thrown during the lookup are swallowed.
         */
        public void bind(SonAgeRate rate) {

            try {
                if ("ESRA".equals(rate.getSystem())) {

                    switch (rate.getAge()) {
                        case 3:
                            iconView.setImageResource(R.drawable.ic_esra_3);
                            break;
                        case 7:
                            iconView.setImageResource(R.drawable.ic_esra_7);
                            break;
                        case 12:
                            iconView.setImageResource(R.drawable.ic_esra_12);
                            break;
                        case 15:
                            iconView.setImageResource(R.drawable.ic_esra_15);
                            break;
                        case 18:
                            iconView.setImageResource(R.drawable.ic_esra_18);
                            break;
                        default:
                            break;
                    }
                } else if ("IARC".equals(rate.getSystem())) {
                    switch (rate.getAge()) {
                        case 3:
                            iconView.setImageResource(R.drawable.ic_iarc_3);
                            break;
                        case 7:
                            iconView.setImageResource(R.drawable.ic_iarc_7);
                            break;
                        case 12:
                            iconView.setImageResource(R.drawable.ic_iarc_12);
                            break;
                        case 16:
                            iconView.setImageResource(R.drawable.ic_iarc_16);
                            break;
                        case 18:
                            iconView.setImageResource(R.drawable.ic_iarc_18);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
                //ignore any exceptions that may happen
            }

        }
    }

    /**
     * Feeds the nested age list; the list is held as given and read by position.
     */
    private class AgeRateAdapter extends RecyclerView.Adapter<AgeRateViewHolder> {

        protected List<SonAgeRate> rates;

        public AgeRateAdapter(List<SonAgeRate> ageRates) {
            this.rates = ageRates;
        }

        @Override
        public void onBindViewHolder(AgeRateViewHolder holder, int position) {
            holder.bind(rates.get(position));
        }

        @Override
        public int getItemCount() {
            return rates.size();
        }

        @Override
        public AgeRateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with no parent, so the row layout's root layout_ parameters are not
            // resolved against the recycler.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_age_rating, null);
            return new AgeRateViewHolder(view);
        }
    }


}
