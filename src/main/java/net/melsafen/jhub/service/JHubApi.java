/*
 * Declares the calls of a remote service client, each returning a typed response class from the
 * json package; only isConnected, clearCache and setEnabled return a primitive or nothing. Most
 * methods take a String token first, but several take none (ping, findItemByName, getItem,
 * listItems, listByIds, listUpdates, getComplexScreenByName, listVersions, listContents, getBids,
 * getWordPress, getIpgByName, getAccountList), and some put an id before the token. Paged lists
 * take a boxed Integer offset and limit pair. The interface itself fixes no call order.
 */
package net.melsafen.jhub.service;

import java.util.List;

import common.core.upload.UploadFile;
import common.core.upload.UploadProgressListener;
import net.melsafen.jhub.json.ReqMovieQuality;
import net.melsafen.jhub.json.SonContentCollection;
import net.melsafen.jhub.json.SonContentCollectionList;
import net.melsafen.jhub.json.SonVideo;

import net.melsafen.jhub.json.ReqAccessLevel;
import net.melsafen.jhub.json.ReqGcm;
import net.melsafen.jhub.json.ReqSign;
import net.melsafen.jhub.json.SonAccessLevel;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonAccountList;
import net.melsafen.jhub.json.SonCloudMessage;
import net.melsafen.jhub.json.SonMessageBody;
import net.melsafen.jhub.json.SonBidList;
import net.melsafen.jhub.json.SonCampaignList;
import net.melsafen.jhub.json.SonCategoryList;
import net.melsafen.jhub.json.SonCloudMessageList;
import net.melsafen.jhub.json.SonCloudRegister;
import net.melsafen.jhub.json.SonComplexScreen;
import net.melsafen.jhub.json.SonConfig;
import net.melsafen.jhub.json.SonConfigList;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonContentList;
import net.melsafen.jhub.json.SonCoupon;
import net.melsafen.jhub.json.SonDownload;
import net.melsafen.jhub.json.SonEventAuditList;
import net.melsafen.jhub.json.SonFactor;
import net.melsafen.jhub.json.SonFollowList;
import net.melsafen.jhub.json.SonIPG;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonKey;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonMembership;
import net.melsafen.jhub.json.SonPaymentList;
import net.melsafen.jhub.json.SonPaymentMethodList;
import net.melsafen.jhub.json.SonPermissionList;
import net.melsafen.jhub.json.SonProducerList;
import net.melsafen.jhub.json.SonProducts;
import net.melsafen.jhub.json.SonPurchaseList;
import net.melsafen.jhub.json.SonQuestLeaderBoard;
import net.melsafen.jhub.json.SonQuestUserList;
import net.melsafen.jhub.json.SonRedeem;
import net.melsafen.jhub.json.SonRedeemList;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.json.SonReviewList;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSkuDetails;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.json.SonUpdateQuery;
import net.melsafen.jhub.json.SonVersionList;
import net.melsafen.jhub.json.SonWiki;
import net.melsafen.jhub.json.SonWikiList;
import net.melsafen.jhub.json.SonWordPress;
import app.download.http.FormPart;

public interface JHubApi {

    SonAccessLevel getAccessLevel(String token);

    SonAccount getAccount(String token);

    /**
     * offset and limit are boxed Integers, so callers may pass null; what null means is left to
     * the implementation.
     */
    SonAccountList listAccounts(String token, String query, Integer offset, Integer limit);

    /**
     * Takes a list of string values instead of a query and has no paging parameters.
     */
    SonAccountList listAccountsBy(String token, List<String> values);

    SonAccountList searchAccounts(String token, String query, Integer offset, Integer limit);

    SonAccount getAccountByEmail(String token, String email);

    SonAccount getAccountById(String token, Long accountId);

    SonAccount getAccountByName(String token, String name);

    SonAccount getAccountByKey(String token, Long key);

    SonSuccess setAccessLevel(String token, ReqAccessLevel request);

    SonSuccess revokeSign(String token, ReqSign request);

    /**
     * The only sign call taking loose strings instead of a ReqSign; it returns a SonSign, while
     * revokeSign and verifySign return only SonSuccess.
     */
    SonSign signRequest(String token, String type, String key, String value, String extra);

    SonSuccess verifySign(String token, ReqSign request);

    SonSign getSignByToken(String token);

    SonSign getSign(String token, String key, String value);

    SonSign getSignFromKey(String token, String key);

    SonSign getSignFor(String token, String value);

    SonSign getSignOf(String token);

    SonSuccess activateAccount(String token);

    SonSuccess logout(String token);

    SonSuccess updateSelection(String token, String type, List<Long> ids);

    /**
     * Takes no arguments at all, not even a token.
     */
    SonSuccess ping();

    SonSuccess addMember(String token, Long groupId, Long memberId, String role);

    SonSuccess addRecord(String token, Long id, String value);

    SonSuccess addRecordWithId(String token, Long id, String value, Long recordId);

    SonSuccess removeItem(String token, Long id);

    SonSuccess removeRecord(String token, Long id, String value);

    SonSuccess cancelOrder(String token, Long orderId, String reason);

    SonSuccess changeCredential(String token, String credential);

    SonSuccess deleteItem(String token);

    SonSuccess sendMessage(String token, FormPart data);

    SonSuccess saveSetting(String token, Integer type, String key, String value);

    /**
     * level is a primitive int, so unlike the boxed numeric parameters elsewhere it can never be
     * null.
     */
    SonSuccess setLevel(String token, Long id, int level);

    SonSuccess addEntry(String token, Long id, String key, String value);

    SonSuccess removeEntry(String token, Long id, String value);

    SonSuccess deleteEntry(String token, Long id, String value);

    SonSuccess deleteFollower(String token, Long id);

    SonSuccess confirmEmail(String token, String code);

    SonSuccess verifyCode(String token, String mobile, String code);

    /**
     * Takes the same ReqGcm and returns the same SonCloudRegister type as updateCloud.
     */
    SonCloudRegister registerCloud(String token, ReqGcm request);

    SonCloudRegister updateCloud(String token, ReqGcm request);

    // Content and Item
    SonItem findItem(String token, String key, String value);

    /**
     * Takes only a name and no token.
     */
    SonItem findItemByName(String name);

    /**
     * Takes two ids and no token.
     */
    SonItem getItem(Long contentId, Long itemId);

    /**
     * id is a primitive long and there is no token; six of the nine parameters are Strings, so a
     * swapped argument still compiles and order must be kept by hand.
     */
    SonList listItems(long id, String type, String category, String sort, String filter, String query, String lang,
            Integer offset, Integer limit);

    SonList listPage(String token, Integer offset, Integer limit);

    SonList listRange(String token, Integer offset, Integer limit);

    SonList listSearch(String token, String query, Integer offset, Integer limit);

    /**
     * Takes no token, as do listUpdates, getComplexScreenByName and listVersions below.
     */
    SonList listByIds(List<String> ids);

    SonList listGroup(String token, Integer offset, Integer limit);

    SonList listGroupPage(String token, Long groupId, Integer offset, Integer limit);

    SonList listByName(String token, String name);

    SonList listByLong(String token, Long id, Integer offset, Integer limit);

    SonList listUpdates(List<SonUpdateQuery> queries);

    SonComplexScreen getComplexScreen(String token, Integer version, String name);

    SonComplexScreen getComplexScreenByName(String name);

    SonVersionList listVersions(Long contentId);

    /**
     * Takes a token, a string key and an id and returns a SonKey.
     */
    SonKey getKey2(String token, String key, Long id);

    /**
     * Short overload of requestDownload: only the token, content id and resume flag.
     */
    SonDownload requestDownload(String token, Long contentId, Boolean resume);

    /**
     * Long overload: adds a type, key, version id, format, a from and to pair of Longs and an
     * extra string, and still ends with the resume flag.
     */
    SonDownload requestDownload(String token, String type, String key, Long contentId, Long versionId, String format,
            Long from, Long to, String extra, Boolean resume);

    SonFollowList listFollows(String token, Long accountId, Integer offset, Integer limit);

    SonFollowList listFollowers(String token, Long accountId, Integer offset, Integer limit);

    SonSuccess removeFromList(String token, Long id);

    SonSuccess addToList(String token, Long id, String listName);

    SonRedeem getRedeem(String token, Long id);

    SonRedeemList listRedeems(String token, Long id);

    SonReviewList listReviewsOf(String token, Long contentId, Integer offset, Integer limit);

    // Review
    SonReviewList listReviews(Long contentId, String token, Integer offset, Integer limit, String order);

    SonReview getReview(Long contentId, Long reviewId, String token);

    /**
     * Same parameter list as listReviews, so mixing up the two compiles without complaint.
     */
    SonReviewList listReviewsByUser(Long contentId, String token, Integer offset, Integer limit, String order);

    /**
     * Pages by the token alone, with no content id.
     */
    SonReviewList listReviewsPaged(String token, Integer offset, Integer limit);

    SonReviewList listReviewPage(String token, Long contentId, Integer offset, Integer limit);

    // Content

    SonContent getContentOf(String token, Long contentId);

    /**
     * Takes three lists and no token.
     */
    SonBidList getBids(List<String> keys, List<String> values, List<Long> ids);

    SonContentList listContentsBy(String token, String type);

    /**
     * Takes no parameters.
     */
    SonContentList listContents();

    SonContent getContent(String token, Long contentId, Integer version);

    /**
     * Takes a content id plus a parent id and a root id, all Longs.
     */
    SonContent getContentWithParents(String token, Long contentId, Long parentId, Long rootId);

    /**
     * firstId and secondId are both Longs, so their order is not checked by the compiler.
     */
    SonContent getContentDetail(String token, Long contentId, String type, Long firstId, Long secondId, String extra);

    SonContent findContent(String token, String type, String key, String value, Integer version);

    SonCategoryList listCategories(String token);

    SonCampaignList listCampaigns(String token, Long id);

    SonQuestUserList listQuestUsers(String token);

    /**
     * since is a Long and events a list of names; type is a boxed Integer.
     */
    SonEventAuditList listEventAudits(String token, Integer type, Long since, List<String> events);

    SonPermissionList listPermissions(String token);

    SonQuestLeaderBoard getLeaderBoard(String token, Long questId);

    SonProducerList listProducers(String token, String type, Integer offset, Integer limit);

    /**
     * One of the few members returning a primitive.
     */
    boolean isConnected();

    /**
     * Returns nothing.
     */
    void clearCache();

    /**
     * Pages with a continuation string rather than offset and limit.
     */
    SonPurchaseList listPurchases(String token, String packageName, String type, String continuation);

    SonConfigList listConfigs(String token, String type);

    /**
     * Takes only a path.
     */
    SonWordPress getWordPress(String path);

    /**
     * Five of the seven parameters are Strings; count is a boxed Integer.
     */
    SonFactor getFactor(String token, Long contentId, String sku, String type, String payload, String method,
            Integer count);

    SonSuccess saveConfigs(String token, List<SonConfig> configs);

    /**
     * id and productId both precede the token.
     */
    SonProducts getProducts(Long id, Long productId, String token);

    SonProducts listProducts(Long id, String token, Integer offset, Integer limit);

    SonMembership getMembership(String token, List<String> types);

    SonCoupon getCoupon(String token, String code);

    SonPaymentList listPayments(String token, Integer offset, Integer limit);

    SonPaymentMethodList listPaymentMethods(String token, Long id);

    /**
     * id comes first and the token second.
     */
    SonIPG getIpg(Long id, String token);

    SonCloudMessageList listCloudMessages(String token, String type, Integer limit);

    /**
     * Same position holds a name where getIpg takes a token; both are Strings, so a swap compiles.
     */
    SonIPG getIpgByName(Long id, String name);

    SonWiki getWiki(String token, Long id);

    SonWikiList listWikis(String token, Long id, Integer offset, Integer limit);

    /**
     * In postRecord, postRecordWithId, updateStatus and saveCampaignEntry the id comes first and the
     * token second.
     */
    SonSuccess postRecord(Long id, String token, Integer value);

    /**
     * Twelve parameters, eight of them Integers, so argument order must be checked by hand.
     */
    SonSuccess saveCampaignEntry(Long campaignId, String token, String name, Long id, Integer step, Integer level,
            Integer score, Integer time, Integer count, Integer state, List<String> keys, List<String> values);

    SonSuccess postRecordWithId(Long id, String token, Long recordId, Integer value);

    SonSuccess updateStatus(Long id, String token, String key, String value, Long time);

    /**
     * skus is passed as one String, not a list.
     */
    SonSkuDetails getSkuDetails(String token, String packageName, String skus);

    /**
     * Returns nothing; enabled is a boxed Boolean and may be null.
     */
    void setEnabled(String key, Boolean enabled);

    SonSuccess unlinkItem(String token, Long id);

    SonSuccess joinChat(String token, String regId);

    SonSuccess leaveChat(String token, String regId);

    /**
     * Returns the sent message as a SonCloudMessage instead of a SonSuccess.
     */
    SonCloudMessage sendChatMessage(String token, SonMessageBody body, String regId);

    /**
     * id comes before the token.
     */
    SonSuccess reportChatMessage(Long id, String token);

    /**
     * Takes only a room id, with no token.
     */
    SonAccountList getAccountList(String roomId);

    /** A clip upload: the account's collections of a type and a new one, whether it may sell, the video sent and its frames, the content made of it and its formats. */
    SonContentCollectionList getCollections(String token, String type);

    /**
     * Returns the new collection as a SonContentCollection.
     */
    SonContentCollection createCollection(String token, String type, String title);

    /**
     * Returns a plain SonSuccess.
     */
    SonSuccess getCommerceStatus(String token);

    /**
     * Takes a listener alongside the file.
     */
    SonSuccess uploadFile(String token, UploadFile file, UploadProgressListener listener);

    /**
     * fileId is a String, the same form submitVideo takes.
     */
    SonVideo getVideo(String token, String fileId);

    /**
     * price is a Long, and frame is passed as a String.
     */
    SonContent createContent(String token, String title, Long price, String shortDesc, String description, String tags,
                             Long catId, Long collectionId, String frame);

    /**
     * Takes the content id, the file id and its extension, and a list of ReqMovieQuality entries.
     */
    SonSuccess submitVideo(String token, Long contentId, String fileId, String extension, List<ReqMovieQuality> qualities);
}
