/*
 * Maps integer row type codes to RecyclerView row holders and fills those holders with row data,
 * using only static methods and no shared state. createViewHolder inflates a layout for a code and
 * wraps it in a holder. Codes it has no case for go to createAdsOrShopHolder, and anything still
 * unknown becomes an empty placeholder. bindViewHolder then picks a branch by the holder's runtime
 * class and casts the model to the type that holder expects, while getSpanSize tells the grid how
 * many columns each code takes. Ad rows pass through bindAdsRow, and createAlternateAdsHolder with
 * bindAdsHolder build and fill a second set of ad holders for codes 401 and 413.
 */
package net.melsafen.jhub.viewholder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.melsafen.jhub.Constants;
import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.entities.DisplayContact;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonAccountRow;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonBought;
import net.melsafen.jhub.json.SonCategoryRow;
import net.melsafen.jhub.json.SonComment;
import net.melsafen.jhub.json.SonCommentSummary;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonProducer;
import net.melsafen.jhub.json.SonQuestUser;
import net.melsafen.jhub.json.SonRedeem;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.json.SonReviewSummary;
import net.melsafen.jhub.json.SonWiki;
import net.melsafen.jhub.jstore.model.CloudMessageData;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.ui.adapter.PagedAdapter;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.DrawerItem;
import net.melsafen.jhub.util.RowBindingContext;
import net.melsafen.jhub.util.UpdateItem;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

/**
 * The class holds only static methods and is never instantiated. A code only works end to end if
 * createViewHolder turns it into a holder class that bindViewHolder tests for; otherwise the row
 * is created but bindViewHolder leaves it untouched.
 */
public class RowFactory {

    /**
     * Returns how many grid spans the row at position occupies: 1 for the first list of codes, the
     * manager's full span count for the second list, and 0 for any other code. For example, with a
     * 3-span manager a position of type 805 gets 1, type 400 gets 3, and type 17, which is in
     * neither list, gets 0.
     */
    public static int getSpanSize(int position, PagedAdapter adapter, AutofitGridRecyclerView autofitRecycler) {

        // The code comes from the adapter's view type, not from a model, so it follows the same
        // numbering that createViewHolder switches on as itemType.
        int itemType = adapter.getItemViewType(position);

        switch (itemType) {
            case 102:
            case 103:
            case 63:
            case 95:
            case 805:
            case 806:
            case 808:
            case 809:
            case 810:
            case 811:
            case 812:
            case 815:
            case 818:
            case 820:
            case 821:
            case 822:
            case 823:
            case 824:
            case 825:
            case 826:
                // Codes in this group take one column each, so with more than one span several of
                // these rows sit side by side.
                return 1;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 20:
            case 23:
            case 24:
            case 25:
            case 26:
            case 60:
            case 61:
            case 62:
            case 70:
            case 71:
            case 72:
            case 93:
            case 400:
            case 401:
            case 402:
            case 403:
            case 404:
            case 405:
            case 406:
            case 407:
            case 408:
            case 409:
            case 410:
            case 411:
            case 412:
            case 413:
            case 500:
            case 501:
            case 502:
            case 800:
            case 801:
            case 803:
            case 804:
            case 819:
                // these rows span the whole grid width
                return autofitRecycler.getManager().getSpanCount();
            default:
                // Any code missing from both lists reaches this branch and reports 0 spans, so a
                // new type code needs an entry in one of the lists above to get a positive span.
                return 0;
        }
    }

    /**
     * Builds an ad holder for codes 401 and 413 only, with the same layouts and holder classes
     * that createAdsOrShopHolder uses for them. Every other code gets a PlaceholderViewHolder
     * around an empty layout, so a caller always receives a non-null holder.
     */
    public static BaseViewHolder createAdsHolder(Context context, ViewGroup parent, int itemType) {
        LayoutInflater inflater;

        // Each case returns directly, so control never falls through into the placeholder code
        // below.
        switch (itemType) {
            case 401:
                inflater = LayoutInflater.from(context);
                // Passing false lets parent supply the layout parameters while leaving the view
                // unattached, so the list can add it itself.
                View view = inflater.inflate(R.layout.merge_ads_picture_round, parent, false);
                return new AdsGridHolder2(view);
            case 413:
                inflater = LayoutInflater.from(context);
                // This reuses the view variable declared in case 401, because all cases of a
                // switch share one scope; assigning before use satisfies definite assignment.
                view = inflater.inflate(R.layout.merge_ads_title_picture, parent, false);
                return new AdsTextCardHolder(view);
        }

        // Reached by every code except 401 and 413, including ad codes such as 400 that only
        // createAdsOrShopHolder handles.
        inflater = LayoutInflater.from(context);
        View adsView = inflater.inflate(R.layout.merge_empty, parent, false);
        return new PlaceholderViewHolder(adsView);
    }


    /**
     * Builds holders for ad codes 400 to 413 and row codes 500 to 502, and is reached from
     * createViewHolder when its own switch has no case for the code. Several codes inflate the
     * same layout but differ in holder class: 406, 407, 408, 411 and 412 all use merge_ads_list,
     * so only the class decides which bind call bindAdsRow makes later. o is forwarded to
     * AdsViewHolder and the three row holders only.
     */
    public static BaseViewHolder createAdsOrShopHolder(Context context, ViewGroup parent, int itemType, Object o) {
        LayoutInflater inflater;
        switch (itemType) {
            // Each case body is braced so it can declare its own view variable without clashing
            // with the other cases.
            case 400:
            {
                View view = LayoutInflater.from(context).inflate(R.layout.merge_ads_picture, parent, false);
                return new AdsBaseHolder(view);
            }

            case 401:
            {
                View view = LayoutInflater.from(context).inflate(R.layout.merge_ads_picture_round, parent, false);
                return new AdsGridHolder2(view);
            }

            case 402:
            {
                View view = LayoutInflater.from(context).inflate(R.layout.merge_ads_picture, parent, false);
                return new AdsBidViewHolder(view);
            }

            case 403:
            {
                View view = LayoutInflater.from(context).inflate(R.layout.merge_ads_picture_round, parent, false);
                return new AdsCardViewHolder(view);
            }

            case 404:
            {
                View view = LayoutInflater.from(context).inflate(R.layout.merge_ads_item_journal, parent, false);
                // Among the single-ad codes, 404 is the only one whose holder also receives o.
                return new AdsViewHolder(view, o);
            }

            case 405:
            {
                View view = LayoutInflater.from(context).inflate(R.layout.merge_ads_journal, parent, false);
                return new AdsJournalHolder(view);
            }

            case 406: {
                View view = LayoutInflater.from(context).inflate(R.layout.merge_ads_list, parent, false);
                return new NonDismissibleHolder(view);
            }
            case 407: {
                View view = LayoutInflater.from(context).inflate(R.layout.merge_ads_list, parent, false);
                return new AdsGridHolder(view);
            }
            case 408: {
                View view = LayoutInflater.from(context).inflate(R.layout.merge_ads_list, parent, false);
                return new AdsListViewHolder(view);
            }
            case 409: {
                View view = LayoutInflater.from(context).inflate(R.layout.merge_ads_nested_list, parent, false);
                return new AdsScrollViewHolder(view);
            }
            case 410: {
                View view = LayoutInflater.from(context).inflate(R.layout.merge_ads_category_nested_list, parent, false);
                return new AdsHolder(view);
            }
            case 411: {
                View view = LayoutInflater.from(context).inflate(R.layout.merge_ads_list, parent, false);
                return new AdsGridListHolder(view);
            }
            case 412: {
                View view = LayoutInflater.from(context).inflate(R.layout.merge_ads_list, parent, false);
                return new NonSelectableHolder(view);
            }
            case 413: {
                View view = LayoutInflater.from(context).inflate(R.layout.merge_ads_title_picture, parent, false);
                return new AdsTextCardHolder(view);
            }
            // Codes 500 to 502 share one horizontal layout. bindViewHolder later fills their
            // holders with the complex row's getAdsRowRow() rather than with a single SonAds.
            case 500: {
                inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.merge_shop_horizontal_recycle_row, parent, false);
                return new AdsRowHolder(view, o);
            }
            case 501: {
                inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.merge_shop_horizontal_recycle_row, parent, false);
                return new AdsRowHolder2(view, o);
            }
            case 502: {
                inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.merge_shop_horizontal_recycle_row, parent, false);
                return new AdsDecoratedHolder(view, o);
            }
        }

        // Fallback for codes that neither switch handles, so createViewHolder never returns null.
        // PlaceholderViewHolder is not among the classes bindViewHolder tests for.
        inflater = LayoutInflater.from(context);
        View adsView = inflater.inflate(R.layout.merge_empty, parent, false);
        return new PlaceholderViewHolder(adsView);
    }



    /**
     * Inflates the layout for itemType and wraps it in the matching holder, handing any code not
     * listed here to createAdsOrShopHolder. Here o is a listener, not row data: each case casts it
     * to the interface its holder needs. An object of another type throws ClassCastException,
     * while a null o passes the cast. bindingContext is dereferenced only for codes 18, 30, 31,
     * 90, 91, 100 and 806.
     */
    public static BaseViewHolder createViewHolder(Object o, Context context, ViewGroup parent, int itemType, RowBindingContext bindingContext) {
        LayoutInflater inflater;
        View view;

        switch (itemType) {
            // Codes 0 and 20 build a plain BaseViewHolder. Every class bindViewHolder tests for is
            // a subtype created here, so such a holder matches no branch and is never bound.
            case 0:
                inflater = LayoutInflater.from(context);
                View line_separator = inflater.inflate(R.layout.merge_line_separator, parent, false);
                return new BaseViewHolder(line_separator);
            case 17:
                View headerView;

                // The header depends on Constants.TWO. When its long value is 2,
                // comment_rating_row with CommentSummaryHolder is used; otherwise the alternative
                // layout with CommentSummaryHolder2. Both are later bound from a
                // SonCommentSummary.
                if ((Constants.TWO).longValue() == 2l) {
                    headerView = LayoutInflater.from(context).inflate(R.layout.comment_rating_row, parent, false);
                    return new CommentSummaryHolder(headerView);
                } else {
                    headerView = LayoutInflater.from(context).inflate(R.layout.ph_comment_rating_row, parent, false);
                    return new CommentSummaryHolder2(headerView);
                }
            // The review rows 18, 100 and 91 all take the review context from bindingContext, so
            // it must be non-null for these codes.
            case 18:
                view = LayoutInflater.from(context).inflate(R.layout.review_summary_row, parent, false);
                return new ReviewSummaryHolder(view, bindingContext.getReviewContext());
            case 815:
                view = LayoutInflater.from(context).inflate(R.layout.post_item_layout, parent, false);
                return new PostViewHolder(view);
            // Codes 1 to 5 build the category, shop-category, grid and account holders that
            // bindViewHolder later fills from parts of a SonComplexRow.
            case 1:
                view = LayoutInflater.from(context).inflate(R.layout.merge_shop_title_row, parent, false);
                return new CategoryRowViewHolder(view);
            case 2:
                view = LayoutInflater.from(context).inflate(R.layout.merge_shop_horizontal_recycle_row, parent, false);
                return new ShopCategoryRowHolder(view);
            case 3:
                inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.merge_shop_grid_recycle_row, parent, false);
                return new GridViewHolder(view);
            case 4:
                view = LayoutInflater.from(context).inflate(R.layout.merge_shop_horizontal_recycle_row, parent, false);
                // Codes 4 and 5 pass null instead of o, so these account holders never get a
                // listener, whatever the caller supplies.
                return new AccountScrollHolder(view, null);
            case 5:
                view = LayoutInflater.from(context).inflate(R.layout.merge_shop_horizontal_recycle_row, parent, false);
                return new AccountGridHolder(view, null);
            case 6:
                view = LayoutInflater.from(context).inflate(R.layout.row_dwall, parent, false);
                return new DwallRowHolder(view);
            // getSpanSize gives codes 102 and 103 one column each. Their holders are later bound
            // from a SonItem together with the response message and cached flag.
            case 102:
                view = LayoutInflater.from(context).inflate(R.layout.row_camp_card_horizontal, parent, false);
                return new ShortDescHolder(view);
            case 103:
                view = LayoutInflater.from(context).inflate(R.layout.row_camp_card_vision, parent, false);
                return new AppDetailHolder(view);
            case 31:
                view = LayoutInflater.from(context).inflate(R.layout.merge_inline_comment_order, parent, false);
                // Codes 30 and 31 inflate the same layout and share the order context. They differ
                // only in holder class, and bindViewHolder calls updateOrderText on either one.
                return new PreviewOrderHolder(view, (OrderButtonViewHolder.OrderChangeListener) o, bindingContext.getOrderContext());
            case 30:
                view = LayoutInflater.from(context).inflate(R.layout.merge_inline_comment_order, parent, false);
                return new OrderButtonViewHolder(view, (OrderButtonViewHolder.OrderChangeListener) o, bindingContext.getOrderContext());
            // Codes 70, 71, 91, 100, 800, 801, 802 and 803 all cast o to
            // CommentAdapter.CommentActionListener, so one listener object can serve every comment
            // and review row.
            case 800:
                view = LayoutInflater.from(context).inflate(R.layout.merge_comment_answer_row, parent, false);
                return new CommentHolder(view, (CommentAdapter.CommentActionListener) o);
            case 100:
                view = LayoutInflater.from(context).inflate(R.layout.row_review_list, parent, false);
                return new ReviewHolder(view, (CommentAdapter.CommentActionListener) o, bindingContext.getReviewContext());
            case 20:
                inflater = LayoutInflater.from(context);
                View progressView = inflater.inflate(R.layout.merge_inline_progress, parent, false);
                return new BaseViewHolder(progressView);

            case 21:
                view = LayoutInflater.from(context).inflate(R.layout.merge_row_diwal_user_info, parent, false);
                return new ProfileHolder(view);

            case 22:
                view = LayoutInflater.from(context).inflate(R.layout.dwall_add_friends, parent, false);
                return new SearchUserHolder(view);

            case 23:
                inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.row_list_header, parent, false);
                return new DescriptionViewHolder(view);

            case 25:
                inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.row_market_new_update, parent, false);
                return new OpenAppHolder(view);
            // Codes 60, 61 and 63 each cast o to a different update listener, while 62 takes none.
            // Binding later uses an UpdateItem for 60 and 63, the response items for 61, and
            // refreshValue for 62.
            case 60:
                inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.row_update_time, parent, false);
                return new UpdateTimeViewHolder(view, (UpdateTimeViewHolder.UpdateCheckListener) o);
            case 61:
                inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.row_update_action, parent, false);
                return new UpdateAllViewHolder(view, (UpdateAllViewHolder.UpdateActionListener) o);
            case 62:
                inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.row_update_check_notify, parent, false);
                return new SettingsHolder(view);
            case 63:
                inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.row_update_activity, parent, false);
                return new UpdateActivityRowHolder(view, (UpdateActivityRowHolder.UpdateRowListener) o);

            case 70:
                view = LayoutInflater.from(context).inflate(R.layout.merge_comment_answer_row, parent, false);
                return new CommentViewHolder(view, (CommentAdapter.CommentActionListener) o);
            case 71:
                view = LayoutInflater.from(context).inflate(R.layout.merge_comment_answer_row, parent, false);
                return new CommentViewHolder2(view, (CommentAdapter.CommentActionListener) o);
            case 72:
                view = LayoutInflater.from(context).inflate(R.layout.merge_shop_horizontal_recycle_row, parent, false);
                return new UserListViewHolder(view, (UserViewHolder.UserActionListener) o);
            // Codes 72 and 73 share the horizontal row layout and both cast o to
            // UserViewHolder.UserActionListener.
            case 73:
                view = LayoutInflater.from(context).inflate(R.layout.merge_shop_horizontal_recycle_row, parent, false);
                return new UserLikeViewHolder(view, (UserViewHolder.UserActionListener) o);
            case 90:
                view = LayoutInflater.from(context).inflate(R.layout.merge_row_diwal_action, parent, false);
                return new FollowHolder(view, (FollowHolder.FollowActionListener) o, bindingContext.getFollowContext());
            case 91:
                View userInfoView = LayoutInflater.from(context).inflate(R.layout.row_diwal_review, parent, false);
                return new ReviewHolder2(userInfoView, (CommentAdapter.CommentActionListener) o, bindingContext.getReviewContext());
            case 92:
                view = LayoutInflater.from(context).inflate(R.layout.merge_empty_notif, parent, false);
                return new SearchFriendsHolder(view);
            // Codes 93, 94, 96, 802 and 803 all inflate row_diwal, so only the holder class
            // decides which bind call runs later.
            case 93:
                view = LayoutInflater.from(context).inflate(R.layout.row_diwal, parent, false);
                return new WikiHolder2(view);
            case 94:
                view = LayoutInflater.from(context).inflate(R.layout.row_diwal, parent, false);
                return new WikiHolder(view);
            case 95:
                view = LayoutInflater.from(context).inflate(R.layout.row_bought, parent, false);
                return new StoreItemViewHolder(view, (StoreItemViewHolder.RenewListener) o);
            case 96:
                view = LayoutInflater.from(context).inflate(R.layout.row_diwal, parent, false);
                return new BoughtItemHolder(view);

            case 802:
                view = LayoutInflater.from(context).inflate(R.layout.row_diwal, parent, false);
                return new CommentHolder2(view, (CommentAdapter.CommentActionListener) o);
            case 803:
                view = LayoutInflater.from(context).inflate(R.layout.row_diwal, parent, false);
                return new CommentAnswerViewHolder(view, (CommentAdapter.CommentActionListener) o);
            case 804:
                view = LayoutInflater.from(context).inflate(R.layout.row_contact_pub_list, parent, false);
                return new ContactPubRowHolder(view);
            case 805:
                view = LayoutInflater.from(context).inflate(R.layout.row_card, parent, false);
                return new ItemViewHolder2(view);
            case 806:
                view = LayoutInflater.from(context).inflate(R.layout.row_follower_following, parent, false);
                // 806 is the only case that passes the account context; its holder is later bound
                // from a SonAccount.
                return new FollowerFollowingRowHolder(view, bindingContext.getAccountContext(), (FollowerFollowingRowHolder.MenuListener) o);

            // 807 casts o to a contact listener, and its later bind also receives
            // response.getSuccess().
            case 807:
                view = LayoutInflater.from(context).inflate(R.layout.row_contact_chooser, parent, false);
                return new ContactChooserRowHolder(view, (ContactChooserRowHolder.ContactActionListener) o);
            case 808:
                view = LayoutInflater.from(context).inflate(R.layout.row_search_publishers, parent, false);
                return new ProducerHolder(view);
            case 809:
                view = LayoutInflater.from(context).inflate(R.layout.row_installed_apps, parent, false);
                return new InstalledAppRowHolder(view, (InstalledAppRowHolder.ActionListener) o);
            // Codes 809 and 810 are later bound from a DrawerItem and a Dwn model, not from a
            // response field.
            case 810:
                view = LayoutInflater.from(context).inflate(R.layout.row_download_list, parent, false);
                return new DownloadHolder(view, (DownloadHolder.DownloadCancelListener) o);
            case 811:
                view = LayoutInflater.from(context).inflate(R.layout.row_card_horizontal, parent, false);
                return new ContentThumbHolder(view);
            case 812:
                view = LayoutInflater.from(context).inflate(R.layout.row_card_vision, parent, false);
                return new MovieThumbHolder(view);
            // getSpanSize lists 816 nowhere, so rows of this code report 0 spans.
            case 816:
                view = LayoutInflater.from(context).inflate(R.layout.row_cloud_message, parent, false);
                return new CloudMessageViewHolder(view, (CloudMessageViewHolder.ActionListener) o);
            case 818:
                view = LayoutInflater.from(context).inflate(R.layout.row_choose_credit_coupon, parent, false);
                return new RedeemViewHolder(view, (RedeemViewHolder.RedeemClickListener) o);
            // Codes 820 to 823 share one layout and the FollowHolder2.FollowActionListener cast,
            // and all are later bound through bindFollow with a SonFollow.
            case 820:
                view = LayoutInflater.from(context).inflate(R.layout.row_follower_following, parent, false);
                return new FollowViewHolder(view, (FollowHolder2.FollowActionListener)o);
            case 821:
                view = LayoutInflater.from(context).inflate(R.layout.row_follower_following, parent, false);
                return new FollowerHolder(view, (FollowHolder2.FollowActionListener)o);
            case 822:
                view = LayoutInflater.from(context).inflate(R.layout.row_follower_following, parent, false);
                return new FollowRequestHolder(view, (FollowHolder2.FollowActionListener)o);
            case 823:
                view = LayoutInflater.from(context).inflate(R.layout.row_follower_following, parent, false);
                return new FollowCompactHolder(view, (FollowHolder2.FollowActionListener)o);
            case 824:
                view = LayoutInflater.from(context).inflate(R.layout.row_choose_subscribe, parent, false);
                return new ContentHolder(view, (ContentHolder.ContentClickListener) o);
            // 801 builds a CommentAdapter used as a row holder; bindViewHolder later passes it a
            // SonComment plus the response status and message.
            case 801:
                view = LayoutInflater.from(context).inflate(R.layout.row_comment_list, parent, false);
                return new CommentAdapter(view, (CommentAdapter.CommentActionListener) o);
            // 819 spans the full width, while 825 and 826 take one cell. All three are bound from
            // a SonQuestUser, and only QuestHolder also reads the response status.
            case 819:
                view = LayoutInflater.from(context).inflate(R.layout.row_challenge, parent, false);
                return new QuestHolder(view, (QuestHolder.QuestClaimListener) o);
            case 825:
                view = LayoutInflater.from(context).inflate(R.layout.row_challenge_leader, parent, false);
                return new LeaderboardUserHolder(view);
            case 826:
                view = LayoutInflater.from(context).inflate(R.layout.row_leaderboard_challenge, parent, false);
                return new QuestViewHolder(view);
        }

        // Anything not matched above, such as codes 400 to 413, 500 to 502 or unknown values, is
        // resolved by createAdsOrShopHolder.
        return createAdsOrShopHolder(context, parent, itemType, o);
    }


    /**
     * Fills holder from its model o and extra response fields, choosing the branch by the holder's
     * runtime class. Each branch casts o to the model its holder expects, so o must fit the
     * holder's creation code or a ClassCastException follows. The first matching instanceof wins,
     * so a holder class that extends another listed class must be tested before it. A holder
     * matching no branch is left unchanged. Many branches read response, so it must be non-null
     * there.
     */
    public static void bindViewHolder(final BaseViewHolder holder, Object o, ApiResponse response){

        // The flag passed as the first argument to the account holders' bind. It is true on the
        // UserLikeViewHolder path, while UserListViewHolder passes a literal true, and false where
        // the account row comes from a SonComplexRow.
        boolean b;

        // Tested first, so if CommentAnswerViewHolder is a kind of CommentHolder it still gets
        // bindComment rather than the plainer bind.
        if (holder instanceof CommentAnswerViewHolder) {
            ((CommentAnswerViewHolder) holder).bindComment((SonComment) o, response.getStatus());
        } else if (holder instanceof CommentHolder) {
            ((CommentHolder) holder).bind((SonComment) o, response.getStatus());
        } else if (holder instanceof UserListViewHolder) {
            ((AccountGridHolder) holder).bind(true, (SonAccountRow) o);
        } else if (holder instanceof UserLikeViewHolder) {
            // b has no initial value, so each branch that reads it assigns it first, as Java's
            // definite-assignment rule requires.
            b = true;
            ((AccountScrollHolder) holder).bind(b, (SonAccountRow) o);
        } else if (holder instanceof ProfileHolder) {
            ((ProfileHolder) holder).bind(response.getAccount());
        } else if (holder instanceof FollowHolder) {
            ((FollowHolder) holder).bind((SonFollow) o);
        } else if (holder instanceof ReviewHolder2) {
            ((ReviewHolder2) holder).bind((SonReview) o, response.getStatus());
        } else if (holder instanceof CommentHolder2) {
            ((CommentHolder2) holder).bindComment((SonComment) o, response.getStatus());
        } else if (holder instanceof WikiHolder) {
            ((WikiHolder) holder).bind((SonWiki) o);
        } else if (holder instanceof CommentViewHolder2) {
            ((CommentViewHolder2) holder).bind((SonComment) o, response.getStatus());
        } else if (holder instanceof BoughtItemHolder) {
            ((BoughtItemHolder) holder).bind(((SonBought) o));
        } else if (holder instanceof SearchFriendsHolder) {
            ((SearchFriendsHolder) holder).showPrompt();
        } else if (holder instanceof SearchUserHolder) {
            // nothing to bind
        } else if (holder instanceof AccountGridHolder) {
            // Holders built by codes 4 and 5 are bound here, so their model must be a
            // SonComplexRow whose account row is extracted, not a bare SonAccountRow.
            b = false;
            ((AccountGridHolder) holder).bind(b, ((SonComplexRow) o).getAccountRow());
        } else if (holder instanceof AccountScrollHolder) {
            // Same pattern as the grid branch: the scroll holder gets false plus the complex row's
            // account row.
            b = false;
            ((AccountScrollHolder) holder).bind(b, ((SonComplexRow) o).getAccountRow());
        } else if (holder instanceof ShopCategoryRowHolder) {
            // The code 2 holder gets both the category row and the complex row's own item type,
            // while the code 1 holder below gets only the category row.
            SonCategoryRow categoryRow = ((SonComplexRow) o).getCategoryRow();
            ((ShopCategoryRowHolder) holder).bind(categoryRow, ((SonComplexRow) o).getItemType());
        } else if (holder instanceof CategoryRowViewHolder) {
            SonCategoryRow categoryRow = ((SonComplexRow) o).getCategoryRow();
            ((CategoryRowViewHolder) holder).bind(categoryRow);
        } else if (holder instanceof GridViewHolder) {
            // The code 3 grid holder receives the item type, content type and item list from the
            // same complex row in a single setupGrid call.
            SonComplexRow row = (SonComplexRow) o;
            ((GridViewHolder) holder).setupGrid(row.getItemType(), row.getContentType(), row.getSonItems());
        } else if (holder instanceof ItemViewHolder2) {
            // The content type is read from the item itself, so if getSonItem returns null, the
            // getContentType call throws NullPointerException before bind is reached.
            SonItem sonItem = ((SonComplexRow) o).getSonItem();
            ((ItemViewHolder2) holder).bind(sonItem, sonItem.getContentType());
        } else if (holder instanceof DwallRowHolder || holder instanceof OpenAppHolder) {
            // nothing to bind
        } else if (holder instanceof AdsDecoratedHolder) {
            ((AdsDecoratedHolder) holder).bind(((SonComplexRow) o).getAdsRowRow());
        } else if (holder instanceof AdsRowHolder2) {
            ((AdsRowHolder2) holder).bind(((SonComplexRow) o).getAdsRowRow());
        } else if (holder instanceof AdsRowHolder) {
            ((AdsRowHolder) holder).bind(((SonComplexRow) o).getAdsRowRow());
        } else if (holder instanceof AdsTextCardHolder || holder instanceof AdsJournalHolder
                || holder instanceof AdsViewHolder || holder instanceof AdsGridHolder2
                || holder instanceof AdsCardViewHolder || holder instanceof AdsBidViewHolder
                || holder instanceof AdsBaseHolder || holder instanceof NonDismissibleHolder
                || holder instanceof AdsGridListHolder || holder instanceof AdsHolder
                || holder instanceof AdsScrollViewHolder || holder instanceof AdsListViewHolder
                || holder instanceof NonSelectableHolder || holder instanceof AdsGridHolder) {
            // single ads are bound from the ads of the complex row
            bindAdsRow(holder, ((SonComplexRow) o).getAdsRow(), response);
        } else if (holder instanceof ReviewHolder) {
            ((ReviewHolder) holder).bindReview((SonReview) o, response.getStatus(), response.getMessage());
        } else if (holder instanceof CommentAdapter) {
            ((CommentAdapter) holder).bind((SonComment) o, response.getStatus(), response.getMessage());
        } else if (holder instanceof CommentViewHolder) {
            ((CommentViewHolder) holder).bind((SonComment) o, response.getStatus(), response.getMessage());
        } else if (holder instanceof CommentSummaryHolder) {
            ((CommentSummaryHolder) holder).bindSummary((SonCommentSummary) o);
        } else if (holder instanceof CommentSummaryHolder2) {
            ((CommentSummaryHolder2) holder).bind((SonCommentSummary) o);
        } else if (holder instanceof ReviewSummaryHolder) {
            ((ReviewSummaryHolder) holder).bindSummary((SonReviewSummary) o);
        } else if (holder instanceof PreviewOrderHolder) {
            ((PreviewOrderHolder) holder).updateOrderText();
        } else if (holder instanceof OrderButtonViewHolder) {
            ((OrderButtonViewHolder) holder).updateOrderText();
        } else if (holder instanceof ContactPubRowHolder) {
            ((ContactPubRowHolder) holder).bind((SonComment) o);
        } else if (holder instanceof InstalledAppRowHolder) {
            ((InstalledAppRowHolder) holder).bind((DrawerItem) o);
        } else if (holder instanceof DownloadHolder) {
            ((DownloadHolder) holder).bind((Dwn) o);
        } else if (holder instanceof UpdateActivityRowHolder) {
            ((UpdateActivityRowHolder) holder).bind((UpdateItem) o);
        } else if (holder instanceof UpdateTimeViewHolder) {
            ((UpdateTimeViewHolder) holder).bind((UpdateItem) o);
        } else if (holder instanceof UpdateAllViewHolder) {
            ((UpdateAllViewHolder) holder).bind(response.getItems());
        } else if (holder instanceof SettingsHolder) {
            ((SettingsHolder) holder).refreshValue();
        } else if (holder instanceof DescriptionViewHolder) {
            ((DescriptionViewHolder) holder).bind((SonItem) o);
        } else if (holder instanceof AppDetailHolder) {
            ((AppDetailHolder) holder).bind((SonItem) o, response.getMessage(), response.getCached());
        } else if (holder instanceof MovieThumbHolder) {
            ((MovieThumbHolder) holder).bind((SonItem) o, response.getMessage());
        } else if (holder instanceof ShortDescHolder) {
            ((ShortDescHolder) holder).bindDescription((SonItem) o, response.getMessage(), response.getCached());
        } else if (holder instanceof ContentThumbHolder) {
            ((ContentThumbHolder) holder).bind((SonItem) o, response.getMessage());
        } else if (holder instanceof PostViewHolder) {
            ((PostViewHolder) holder).bind((SonItem) o);
        } else if (holder instanceof CloudMessageViewHolder) {
            ((CloudMessageViewHolder) holder).bind((CloudMessageData) o);
        } else if (holder instanceof RedeemViewHolder) {
            ((RedeemViewHolder) holder).bind((SonRedeem) o);
        } else if (holder instanceof ContentHolder) {
            ((ContentHolder) holder).bind((SonContent) o);
        } else if (holder instanceof StoreItemViewHolder) {
            ((StoreItemViewHolder) holder).bind((SonItem) o, response.getStatus());
        } else if (holder instanceof WikiHolder2) {
            ((WikiHolder2) holder).bind((SonWiki) o);
        } else if (holder instanceof QuestHolder) {
            ((QuestHolder) holder).bind((SonQuestUser) o, response.getStatus());
        } else if (holder instanceof QuestViewHolder) {
            ((QuestViewHolder) holder).bind((SonQuestUser) o);
        } else if (holder instanceof LeaderboardUserHolder) {
            ((LeaderboardUserHolder) holder).bind((SonQuestUser) o);
        } else if (holder instanceof FollowRequestHolder) {
            ((FollowRequestHolder) holder).bindFollow((SonFollow) o);
        } else if (holder instanceof FollowCompactHolder) {
            ((FollowCompactHolder) holder).bindFollow((SonFollow) o);
        } else if (holder instanceof FollowViewHolder) {
            ((FollowViewHolder) holder).bindFollow((SonFollow) o);
        } else if (holder instanceof FollowerHolder) {
            ((FollowerHolder) holder).bindFollow((SonFollow) o);
        } else if (holder instanceof FollowerFollowingRowHolder) {
            ((FollowerFollowingRowHolder) holder).bind((SonAccount) o);
        } else if (holder instanceof ContactChooserRowHolder) {
            ((ContactChooserRowHolder) holder).bind((DisplayContact) o, response.getSuccess());
        } else if (holder instanceof ProducerHolder) {
            ((ProducerHolder) holder).bind((SonProducer) o);
        }
    }

    /**
     * Fills a single-ad holder from one SonAds and picks the extra argument by holder class. The
     * code 401, 403 and 413 holders also get response.getCount(). The seven holders from codes 406
     * to 412 get response.getMessage(). The code 400, 402, 404 and 405 holders get the model
     * alone. bindViewHolder calls this with the complex row's getAdsRow(), and a holder not named
     * here is left untouched.
     */
    public static void bindAdsRow(BaseViewHolder holder, SonAds model, ApiResponse response) {

        // The order is the same as the ads condition in bindViewHolder. Because the first match
        // wins, a holder class placed before a class it extends still reaches its own bind.
        if (holder instanceof AdsTextCardHolder) {
            ((AdsTextCardHolder) holder).bind(model, response.getCount());
        } else if (holder instanceof AdsJournalHolder) {
            ((AdsJournalHolder) holder).bind(model);
        } else if (holder instanceof AdsViewHolder) {
            ((AdsViewHolder) holder).bind(model);
        } else if (holder instanceof AdsGridHolder2) {
            ((AdsGridHolder2) holder).bind(model, response.getCount());
        } else if (holder instanceof AdsCardViewHolder) {
            ((AdsCardViewHolder) holder).bind(model, response.getCount());
        } else if (holder instanceof AdsBidViewHolder) {
            ((AdsBidViewHolder) holder).bind(model);
        } else if (holder instanceof AdsBaseHolder) {
            ((AdsBaseHolder) holder).bind(model);
        } else if (holder instanceof NonDismissibleHolder) {
            ((NonDismissibleHolder) holder).bind(model, response.getMessage());
        } else if (holder instanceof AdsGridListHolder) {
            ((AdsGridListHolder) holder).bind(model, response.getMessage());
        } else if (holder instanceof AdsHolder) {
            ((AdsHolder) holder).bind(model, response.getMessage());
        } else if (holder instanceof AdsScrollViewHolder) {
            ((AdsScrollViewHolder) holder).bind(model, response.getMessage());
        } else if (holder instanceof AdsListViewHolder) {
            ((AdsListViewHolder) holder).bind(model, response.getMessage());
        } else if (holder instanceof NonSelectableHolder) {
            ((NonSelectableHolder) holder).bind(model, response.getMessage());
        } else if (holder instanceof AdsGridHolder) {
            ((AdsGridHolder) holder).bind(model, response.getMessage());
        }
    }

    /**
     * Binds the two holder classes built by createAlternateAdsHolder, taking a count from the
     * caller instead of an ApiResponse. bindViewHolder tests for neither class, so within this
     * class these holders are filled only here; any other holder is ignored.
     */
    public static void bindAdsHolder(BaseViewHolder holder, SonAds sonAds, Integer count) {

        // AdsBannerHolder comes from code 413 and AdsTileHolder from code 401 in
        // createAlternateAdsHolder.
        if (holder instanceof AdsBannerHolder) {
            ((AdsBannerHolder) holder).bind(sonAds, count);
        } else if (holder instanceof AdsTileHolder) {
            ((AdsTileHolder) holder).bind(sonAds, count);
        }
    }


    /**
     * Counterpart of createAdsHolder for the same two codes and layouts, but it returns
     * AdsTileHolder for 401 and AdsBannerHolder for 413, which bindAdsHolder fills rather than
     * bindAdsRow. Other codes get the empty placeholder.
     */
    public static BaseViewHolder createAlternateAdsHolder(Context context, ViewGroup parent, int itemType) {
        LayoutInflater inflater;

        switch (itemType) {
            case 401:
                inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.merge_ads_picture_round, parent, false);
                return new AdsTileHolder(view);
            case 413:
                inflater = LayoutInflater.from(context);
                // This reuses the view variable declared in case 401, since all cases of a switch
                // share one scope.
                view = inflater.inflate(R.layout.merge_ads_title_picture, parent, false);
                return new AdsBannerHolder(view);
        }

        // Runs for every code other than 401 and 413, so the result is never null, even for an
        // unknown code.
        inflater = LayoutInflater.from(context);
        View adsView = inflater.inflate(R.layout.merge_empty, parent, false);
        return new PlaceholderViewHolder(adsView);
    }

}
