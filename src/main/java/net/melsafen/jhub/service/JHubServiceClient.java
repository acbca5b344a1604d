/*
 * Turns JHubApi calls into JSON requests to the service. Most methods fill a request object from
 * their arguments and pass it to the inherited request method together with a host, a path under
 * ws/, an answer class and a token, then cast the answer. One shared instance is reached through a
 * dynamic proxy that parsePublicKey creates. Many answers carry a premium flag, which is stored
 * and then read by isConnected. The active subscription list is cached: setEnabled fetches it at
 * most once every 30 minutes unless forced, listContents returns the cached copy, and clearCache
 * drops it.
 */
package net.melsafen.jhub.service;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.download.http.DownloadEvent;
import app.download.http.DownloadListener;
import app.download.http.FormPart;
import app.download.http.Request;
import common.core.upload.UploadFile;
import common.core.upload.UploadProgressListener;
import common.core.upload.UploadState;
import net.melsafen.jhub.json.ReqClip;
import net.melsafen.jhub.json.ReqMovieQuality;
import net.melsafen.jhub.json.SonContentCollection;
import net.melsafen.jhub.json.SonContentCollectionList;
import net.melsafen.jhub.json.SonVideo;
import net.melsafen.jhub.DeviceInfo;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.json.ReqAccessLevel;
import net.melsafen.jhub.json.ReqAds;
import net.melsafen.jhub.json.ReqBought;
import net.melsafen.jhub.json.ReqCM;
import net.melsafen.jhub.json.ReqChat;
import net.melsafen.jhub.json.ReqCampaign;
import net.melsafen.jhub.json.ReqChange;
import net.melsafen.jhub.json.ReqComment;
import net.melsafen.jhub.json.ReqComplaint;
import net.melsafen.jhub.json.ReqConfig;
import net.melsafen.jhub.json.ReqConsumePurchase;
import net.melsafen.jhub.json.ReqContent;
import net.melsafen.jhub.json.ReqCoupon;
import net.melsafen.jhub.json.ReqDownload;
import net.melsafen.jhub.json.ReqFactor;
import net.melsafen.jhub.json.ReqFollow;
import net.melsafen.jhub.json.ReqFollowerList;
import net.melsafen.jhub.json.ReqGcm;
import net.melsafen.jhub.json.ReqGeneric;
import net.melsafen.jhub.json.ReqIPG;
import net.melsafen.jhub.json.ReqInApp;
import net.melsafen.jhub.json.ReqList;
import net.melsafen.jhub.json.ReqMembership;
import net.melsafen.jhub.json.ReqMtn;
import net.melsafen.jhub.json.ReqNumber;
import net.melsafen.jhub.json.ReqPaging;
import net.melsafen.jhub.json.ReqPermission;
import net.melsafen.jhub.json.ReqProducer;
import net.melsafen.jhub.json.ReqPurchases;
import net.melsafen.jhub.json.ReqQuest;
import net.melsafen.jhub.json.ReqRedeem;
import net.melsafen.jhub.json.ReqRequest;
import net.melsafen.jhub.json.ReqReview;
import net.melsafen.jhub.json.ReqSearch;
import net.melsafen.jhub.json.ReqSign;
import net.melsafen.jhub.json.ReqSkuListDetail;
import net.melsafen.jhub.json.ReqSocial;
import net.melsafen.jhub.json.ReqStartPage;
import net.melsafen.jhub.json.ReqUsage;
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
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.util.AccountUtil;

/**
 * All transport goes through the request method inherited from JSonService. The methods here only
 * choose the host, the path, the body, the answer type and the value passed in the token position,
 * which is null for calls made without a token.
 */
public class JHubServiceClient extends JSonService implements JHubApi {

	/**
	 * Filled by the first parsePublicKey call with the proxy, not the raw client, so every caller
	 * of parsePublicKey gets the same proxied object.
	 */
	private static JHubApi instance = null;
	/**
	 * Cached answer of ws/subscription/active. It is null until setEnabled keeps an answer that
	 * has no error code, and it becomes null again after clearCache.
	 */
	private SonContentList subscriptions;
	/**
	 * The last premium flag taken from an answer. It stays null until setPremium runs, and
	 * isConnected reads null as false.
	 */
	private Boolean premium;
	/**
	 * Time in milliseconds of the last refresh attempt in setEnabled. It is set whether or not the
	 * answer was kept, and stays null until the first attempt.
	 */
	private Long lastRefresh;

	/**
	 * The first call builds a new client and wraps it in a proxy whose calls go through
	 * ServiceProxy.Handler. Every later call returns that same proxy rather than a new client.
	 */
	public static JHubApi parsePublicKey() {
		if (instance == null) {
			instance = (JHubApi) Proxy.newProxyInstance(JHubApi.class.getClassLoader(),
					new Class[] { JHubApi.class }, new ServiceProxy.Handler(new JHubServiceClient()));
		}
		return instance;
	}

	/**
	 * Pages the account list with the caller's token. Sort, page size and page number are copied
	 * unchanged into a ReqList.
	 */
	@Override
	public SonAccountList listAccounts(String token, String sort, Integer pageSize, Integer pageNumber) {
		ReqList request = new ReqList();

		request.setSort(sort);
		request.setPageSize(pageSize);
		request.setPageNumber(pageNumber);

		return (SonAccountList) request(ServerUrls.getHttpsHost(), "ws/account/list", request, SonAccountList.class,
				token);
	}

	/**
	 * Asks for bids on the given RTB services, styles and ad ids. Device fields are added by
	 * DeviceInfo, and no token is sent.
	 */
	@Override
	public SonBidList getBids(List<String> services, List<String> styles, List<Long> adsIds) {
		ReqAds request = new ReqAds();

		request.setRtbServices(services);
		request.setRtbStyles(styles);
		request.setAdsIds(adsIds);
		DeviceInfo.setDeviceInfo(request);

		return (SonBidList) request(ServerUrls.getHttpsHost(), "ws/ads/fetch/rtb", request, SonBidList.class, null);
	}

	@Override
	public SonCloudMessageList listCloudMessages(String token, String regId, Integer limit) {
		ReqCM request = new ReqCM();

		request.setRegId(regId);
		// The limit argument travels in the request's source field, next to the registration id.
		request.setSource(limit);

		return (SonCloudMessageList) request(ServerUrls.getHttpsHost(), "ws/gcm/fetch", request,
				SonCloudMessageList.class, token);
	}

	/**
	 * Sends the caller-built ReqGcm unchanged. updateCloud sends the same kind of body to
	 * ws/gcm/update and parses the same answer type.
	 */
	@Override
	public SonCloudRegister registerCloud(String token, ReqGcm request) {
		return (SonCloudRegister) request(ServerUrls.getHttpsHost(), "ws/gcm/register", request,
				SonCloudRegister.class, token);
	}

	@Override
	public SonComplexScreen getComplexScreen(String token, Integer pageNumber, String name) {

		ReqStartPage request = new ReqStartPage();

		request.setPageName(name);
		request.setPageNumber(pageNumber);

		SonComplexScreen sonComplexScreen = (SonComplexScreen) request(ServerUrls.getHttpsHost(), "ws/start", request,
				SonComplexScreen.class, token);
		// The start page's premium flag replaces the stored one, so isConnected follows the latest
		// start-page answer.
		setPremium(sonComplexScreen.getPremium());
		return sonComplexScreen;
	}

	@Override
	public SonContent getContent(String token, Long contentId, Integer versionCode) {

		ReqContent request = new ReqContent();

		request.setUuid(contentId);
		// versionCode is carried in the delay-payment field of the content request.
		request.setDelayPayment(versionCode);
		DeviceInfo.setDeviceInfo(request);

		return (SonContent) request(ServerUrls.getHttpsHost(), "ws/content/buyInfo", request, SonContent.class, token);
	}

	@Override
	public SonContent getContentWithParents(String token, Long contentId, Long locale, Long version) {

		ReqContent request = new ReqContent();

		// Queries ws/content/patchSize. The version argument goes into version and the locale
		// argument into the install-version field, and device info is attached.
		request.setUuid(contentId);
		request.setVersion(version);
		request.setInsVersion(locale);
		DeviceInfo.setDeviceInfo(request);

		SonContent content = (SonContent) request(ServerUrls.getHttpsHost(), "ws/content/patchSize", request,
				SonContent.class, token);
		return content;
	}

	@Override
	public SonContent getContentDetail(String token, Long contentId, String callerType, Long version, Long locale,
			String otpToken) {

		ReqContent request = new ReqContent();

		request.setUuid(contentId);
		request.setType(callerType);
		request.setVersion(version);
		request.setInsVersion(locale);
		// The OTP is attached only when a token is present. With a null token the otp field stays
		// null, whatever otpToken holds.
		request.setOtp(token == null ? null : otpToken);
		DeviceInfo.setDeviceInfo(request);

		SonContent content = (SonContent) request(ServerUrls.getHttpsHost(), "ws/content/fetch", request,
				SonContent.class, token);

		// Stores the detail answer's premium flag for isConnected.
		setPremium(content.getPremium());

		return content;
	}

	@Override
	public SonContent findContent(String token, String contentId, String callerType, String value, Integer versionCode) {

		ReqInApp request = new ReqInApp();

		// Mapping for the in-app query: contentId is sent as the SKU, value as the package name
		// and versionCode as the delay-payment field.
		request.setSku(contentId);
		request.setType(callerType);
		request.setPackageName(value);
		request.setDelayPayment(versionCode);

		return (SonContent) request(ServerUrls.getHttpsHost(), "ws/inApp2/query", request, SonContent.class, token);
	}

	/**
	 * Returns the cached subscriptions without any request. The result is null until setEnabled
	 * has kept an answer, and again after clearCache.
	 */
	@Override
	public SonContentList listContents() {
		return subscriptions;
	}

	@Override
	public SonDownload requestDownload(String token, Long contentId, Boolean value) {

		ReqDownload request = new ReqDownload();

		// In this overload contentId is a split id, and value says whether the download is
		// counted. The call goes to the fixed split path.
		request.setSplitId(contentId);
		request.setCountDownload(value);
		DeviceInfo.setDeviceInfo(request);

		return (SonDownload) request(ServerUrls.getHttpsHost(), "ws/download/app/split", request, SonDownload.class,
				token);
	}

	@Override
	public SonDownload requestDownload(String token, String target, String id, Long contentId, Long version,
			String packageName, Long versionCode, Long previousCompileTime, String paramId, Boolean value) {

		ReqDownload request = new ReqDownload();

		request.setUuid(contentId);
		request.setVersion(version);
		// packageName is sent as the previous signature, versionCode as the previous version and
		// previousCompileTime as the previous CRC, so the server gets the installed build's
		// identity.
		request.setPreSignature(packageName);
		request.setPreVersion(versionCode);
		request.setPreCRC(previousCompileTime);
		request.setPartName(paramId);
		request.setCountDownload(value);
		DeviceInfo.setDeviceInfo(request);

		// The path is built from target and id: target "app" with id "5" gives ws/download/app/5.
		// A null part becomes the text "null" through string concatenation.
		SonDownload sonDownload = (SonDownload) request(ServerUrls.getHttpsHost(), "ws/download/" + target + "/" + id,
				request, SonDownload.class, token);
		return sonDownload;

	}

	@Override
	public SonEventAuditList listEventAudits(String token, Integer limit, Long from, List<String> targets) {

		ReqSocial request = new ReqSocial();

		// limit sets the page size, from sets the page start date and targets fills the numbers
		// list. The audit answer's premium flag is then stored.
		request.setPageSize(limit);
		request.setPageStartDate(from);
		request.setNumbers(targets);

		SonEventAuditList sonEventAuditList = (SonEventAuditList) request(ServerUrls.getHttpsHost(), "ws/social/main",
				request, SonEventAuditList.class, token);
		setPremium(sonEventAuditList.getPremium());
		return sonEventAuditList;
	}

	@Override
	public SonFactor getFactor(String token, Long contentId, String callerType, String value, String value1,
			String packageName, Integer versionCode) {

		ReqFactor request = new ReqFactor();

		// Mapping for the invoice request: contentId is the article id, value the selling package,
		// value1 the payment, packageName the developer payload and versionCode the delay-payment
		// field.
		request.setArticleId(contentId);
		request.setType(callerType);
		request.setSellingPackage(value);
		request.setPayment(value1);
		request.setDeveloperPayload(packageName);
		request.setDelayPayment(versionCode);

		return (SonFactor) request(ServerUrls.getHttpsHost(), "ws/factor/make", request, SonFactor.class, token);
	}

	@Override
	public SonFollowList listFollows(String token, Long pageStart, Integer pageSize, Integer limit) {

		ReqFollowerList request = new ReqFollowerList();

		// limit becomes the page number and pageStart the followed profile id. listFollowers fills
		// the same request for ws/social/followers.
		request.setPageNumber(limit);
		request.setPageSize(pageSize);
		request.setFlwgProfileId(pageStart);

		return (SonFollowList) request(ServerUrls.getHttpsHost(), "ws/social/followings", request, SonFollowList.class,
				token);
	}

	@Override
	public SonIPG getIpg(Long contentId, String token) {

		ReqIPG request = new ReqIPG();

		// The id goes in as payment id, and the call goes to ws/factor/ipgParams. getIpgByName
		// fills the same request for ws/factor/ipsParams.
		request.setPaymentId(contentId);

		return (SonIPG) request(ServerUrls.getHttpsHost(), "ws/factor/ipgParams", request, SonIPG.class, token);
	}

	@Override
	public SonItem getItem(Long contentId, Long lastUpdate) {

		ReqContent request = new ReqContent();

		// Sent without a token. lastUpdate goes into the version field, and the item's premium
		// flag is stored.
		request.setUuid(contentId);
		request.setVersion(lastUpdate);

		SonItem sonItem = (SonItem) request(ServerUrls.getHttpsHost(), "ws/content/queryType", request, SonItem.class,
				null);
		setPremium(sonItem.getPremium());
		return sonItem;
	}

	@Override
	public SonItem findItem(String token, String callerType, String version) {

		ReqInApp request = new ReqInApp();

		// callerType is sent as the purchase token and version as the package name to the inApp2
		// cancelSubscribe path.
		request.setPurchaseToken(callerType);
		request.setPackageName(version);

		return (SonItem) request(ServerUrls.getHttpsHost(), "ws/inApp2/cancelSubscribe", request, SonItem.class, token);
	}

	@Override
	public SonKey getKey2(String token, String target, Long contentId) {

		ReqDownload request = new ReqDownload();

		request.setUuid(contentId);
		DeviceInfo.setDeviceInfo(request);

		// The first argument becomes the path segment between ws/download/ and /drm. target goes
		// in the position where other methods pass the token.
		return (SonKey) request(ServerUrls.getHttpsHost(), "ws/download/" + token + "/drm", request, SonKey.class,
				target);
	}

	@Override
	public SonList listItems(long version, String type, String versionCode, String paramId, String packageName,
			String id, String locale, Integer pageSize, Integer purchaseCount) {

		ReqList request = new ReqList();

		// Mapping for ws/list: version is the category id, versionCode the sort, packageName the
		// payment, id the boundary, locale the nationality, paramId the pvideo field and
		// purchaseCount the page number.
		request.setCatId(version);
		request.setSort(versionCode);
		request.setPayment(packageName);
		request.setBoundry(id);
		request.setNationality(locale);
		request.setType(type);
		request.setPvideo(paramId);
		request.setPageSize(pageSize);
		request.setPageNumber(purchaseCount);

		SonList sonList = (SonList) request(ServerUrls.getHttpsHost(), "ws/list", request, SonList.class, null);
		setPremium(sonList.getPremium());
		return sonList;
	}

	@Override
	public SonList listByIds(List<String> uuids) {

		ReqContent request = new ReqContent();

		// Fetches contents by a list of ids without a token and stores the answer's premium flag.
		request.setUuids(uuids);

		SonList sonList = (SonList) request(ServerUrls.getHttpsHost(), "ws/content/query", request, SonList.class,
				null);
		setPremium(sonList.getPremium());
		return sonList;
	}

	@Override
	public SonPaymentList listPayments(String token, Integer start, Integer limit) {

		// A ReqBought is filled through its ReqPaging type. start goes into the page size and
		// limit into the page number.
		ReqPaging request = new ReqBought();

		request.setPageSize(start);
		request.setPageNumber(limit);

		return (SonPaymentList) request(ServerUrls.getHttpsHost(), "ws/bought/payments", request,
				SonPaymentList.class, token);
	}

	@Override
	public SonPaymentMethodList listPaymentMethods(String token, Long contentId) {

		ReqFactor request = new ReqFactor();

		// Only the article id is set; the token identifies the account whose payment methods are
		// listed.
		request.setArticleId(contentId);

		return (SonPaymentMethodList) request(ServerUrls.getHttpsHost(), "ws/factor/paymentMethods", request,
				SonPaymentMethodList.class, token);
	}

	@Override
	public SonProducts listProducts(Long producerId, String comment, Integer pageSize, Integer pageNumber) {

		ReqProducer request = new ReqProducer();

		// producerId is sent as the collection id and comment as the type, with paging. No token
		// is sent, and the premium flag is stored.
		request.setCollectionId(producerId);
		request.setType(comment);
		request.setPageSize(pageSize);
		request.setPageNumber(pageNumber);

		SonProducts sonProducts = (SonProducts) request(ServerUrls.getHttpsHost(), "ws/producer/products", request,
				SonProducts.class, null);
		setPremium(sonProducts.getPremium());
		return sonProducts;
	}

	@Override
	public SonPurchaseList listPurchases(String token, String packageName, String versionCode, String vendor) {

		ReqPurchases request = new ReqPurchases();

		// The arguments shift by one: packageName becomes the type, versionCode the package name,
		// and vendor the continuation token for the next page of purchases.
		request.setType(packageName);
		request.setPackageName(versionCode);
		request.setContinuationToken(vendor);

		return (SonPurchaseList) request(ServerUrls.getHttpsHost(), "ws/inApp2/purchases", request,
				SonPurchaseList.class, token);
	}

	@Override
	public SonReview getReview(Long contentId, Long score, String token) {

		ReqReview request = new ReqReview();

		request.setUuid(contentId);
		// score is sent as the template id, next to the content id.
		request.setTemplateId(score);

		return (SonReview) request(ServerUrls.getHttpsHost(), "ws/review/last", request, SonReview.class, token);
	}

	@Override
	public SonReviewList listReviews(Long contentId, String orderBy, Integer pageSize, Integer pageNumber,
			String orderDesc) {

		ReqComment request = new ReqComment();

		// orderDesc is passed in the token position. listReviewsByUser builds the same body for
		// ws/comment/list instead of ws/review/list.
		request.setUuid(contentId);
		request.setPageSize(pageSize);
		request.setOrder(orderBy);
		request.setPageNumber(pageNumber);

		return (SonReviewList) request(ServerUrls.getHttpsHost(), "ws/review/list", request, SonReviewList.class,
				orderDesc);
	}

	@Override
	public SonSign signRequest(String name, String packageName, String username, String password, String profileName) {

		ReqSign request = new ReqSign();

		// Mapping for sign-in: name is the cell phone, packageName the password, username the user
		// name, password the email and profileName the GCM registration id.
		request.setCellPhoneNo(name);
		request.setPassword(packageName);
		request.setUserName(username);
		request.setEmail(password);
		request.setGcmRegId(profileName);
		// Campaign and host ids come from the static fields of JHubApp, not from the arguments.
		request.setCampaignId(JHubApp.campaignId);
		request.setHostId(JHubApp.hostId);
		DeviceInfo.setDeviceInfo(request);

		// Sent without a token, and the sign answer's premium flag is stored.
		SonSign sonSign = (SonSign) request(ServerUrls.getHttpsHost(), "ws/account/sign", request, SonSign.class, null);
		setPremium(sonSign.getPremium());
		return sonSign;
	}

	@Override
	public SonSuccess postRecord(Long contentId, String token, Integer value) {

		ReqComment request = new ReqComment();

		// contentId here is a comment id and value its rank, sent to the comment thumb path.
		request.setCommentId(contentId);
		request.setRank(value);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/comment/thumb", request, SonSuccess.class, token);
	}

	@Override
	public SonSuccess postRecordWithId(Long contentId, String token, Long value, Integer versionName) {

		ReqUsage request = new ReqUsage();

		// value becomes the uuid, versionName the duration and contentId the session id of the
		// usage record.
		request.setUuid(value);
		request.setDuration(versionName);
		request.setSessionId(contentId);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/usage/submit", request, SonSuccess.class, token);
	}

	@Override
	public SonSuccess saveCampaignEntry(Long contentId, String token, String value, Long prompt, Integer version,
			Integer value1, Integer value2, Integer value3, Integer value4, Integer value5, List<String> profileName,
			List<String> value6) {

		ReqReview request = new ReqReview();

		request.setUuid(contentId);
		request.setComment(value);
		request.setTemplateId(prompt);
		// The six marks come in order from version and value1 through value5. profileName fills
		// the pros and value6 the cons, while prompt is the template id.
		request.setMark1(version);
		request.setMark2(value1);
		request.setMark3(value2);
		request.setMark4(value3);
		request.setMark5(value4);
		request.setMark6(value5);
		request.setPros(profileName);
		request.setCons(value6);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/review/submit", request, SonSuccess.class, token);
	}

	@Override
	public SonSuccess updateStatus(Long contentId, String token, String value, String message, Long source) {

		ReqComment request = new ReqComment();

		request.setUuid(contentId);
		request.setComment(value);
		// message must be a decimal integer string, or Integer.valueOf throws
		// NumberFormatException before any request is sent. For example, "4" gives rank 4.
		request.setRank(Integer.valueOf(message));
		request.setCommentId(source);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/comment/submit", request, SonSuccess.class, token);
	}

	@Override
	public SonSuccess deleteItem(String token) {

		// This is the only method here that calls DeviceInfo.init, and it does so before copying
		// device info into an otherwise empty ReqSign.
		DeviceInfo.init();

		ReqSign request = new ReqSign();

		DeviceInfo.setDeviceInfo(request);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/account/device", request, SonSuccess.class, token);
	}

	@Override
	public SonSuccess sendMessage(String token, FormPart avatar) {

		// The avatar becomes the single multipart part. It is sent with an empty ReqGeneric body
		// and a null progress listener.
		List<FormPart> packageName = new ArrayList<FormPart>();
		packageName.add(avatar);

		ReqGeneric request = new ReqGeneric();

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/account/uploadAvatar", request, SonSuccess.class,
				packageName, null, token);

	}

	@Override
	public SonSuccess saveSetting(String packageName, Integer versionCode, String version, String gcmRegId) {

		ReqChange request = new ReqChange();

		request.setPackageName(packageName);
		request.setVersionCode(versionCode);
		// version is sent as the action. The call carries no token and only the package, version
		// code, action and GCM id.
		request.setAction(version);
		request.setGcmId(gcmRegId);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/content/change", request, SonSuccess.class, null);
	}

	@Override
	public SonSuccess setLevel(String token, Long liked, int value) {

		ReqFollow request = new ReqFollow();

		// liked is the follow id and value the answer, passed as an int.
		request.setFlwId(liked);
		request.setAnswer(value);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/social/answer", request, SonSuccess.class, token);
	}

	@Override
	public SonSuccess addMember(String token, Long value, Long walletTypeId, String value1) {

		ReqFactor request = new ReqFactor();

		// value goes to the wallet type id, walletTypeId to the invoice (factor) id, and value1 to
		// the type. This is one of four payment paths that set type and factor id.
		request.setType(value1);
		request.setFactorId(walletTypeId);
		request.setWalletTypeId(value);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/factor/payByCredit", request, SonSuccess.class,
				token);
	}

	@Override
	public SonSuccess addRecord(String token, Long value, String value1) {

		ReqFactor request = new ReqFactor();

		// Pays the invoice whose id is value. removeRecord and deleteEntry fill the same two
		// fields for other payment paths.
		request.setType(value1);
		request.setFactorId(value);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/factor/payByDaric", request, SonSuccess.class,
				token);

	}

	@Override
	public SonSuccess addRecordWithId(String token, Long uuid, String type, Long version) {

		ReqComplaint request = new ReqComplaint();

		request.setUuid(uuid);
		request.setType(type);
		// A null version stays null. Any other value is cut to an int, so 5 gives 5 and 4294967297
		// gives 1.
		request.setVersion(version != null ? version.intValue() : null);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/content/complaint", request, SonSuccess.class,
				token);

	}

	@Override
	public SonSuccess addEntry(String token, Long id, String packageName, String deviceId) {

		ReqAds request = new ReqAds();

		// Reports an ad click with the ad id, package and device id given by the caller. No
		// DeviceInfo is added here.
		request.setId(id);
		request.setPackageName(packageName);
		request.setDeviceId(deviceId);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/ads/click", request, SonSuccess.class, token);
	}

	@Override
	public SonSuccess changeCredential(String token, String credential) {

		ReqCoupon request = new ReqCoupon();

		// The same ReqCoupon shape as getCoupon, but sent to ws/coupon/consume rather than
		// ws/coupon/query.
		request.setNumber(credential);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/coupon/consume", request, SonSuccess.class, token);
	}

	@Override
	public SonSuccess updateSelection(String token, String regId, List<Long> ids) {

		ReqCM request = new ReqCM();

		request.setRegId(regId);
		// Acknowledges the listed cloud-message ids for this registration id.
		request.setCmIds(ids);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/gcm/ack", request, SonSuccess.class, token);
	}

	@Override
	public SonSuccess saveConfigs(String token, List<SonConfig> configs) {

		ReqConfig request = new ReqConfig();

		// listConfigs reads the notification configs back from the matching get path.
		request.setConfigs(configs);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/account/notify/config/set", request,
				SonSuccess.class, token);
	}

	@Override
	public SonSuccess setAccessLevel(String token, ReqAccessLevel request) {

		// The caller-built access-level body is sent unchanged.
		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/account/updatePrivacy", request, SonSuccess.class,
				token);
	}

	@Override
	public SonSuccess verifySign(String token, ReqSign reqSign) {

		// The caller-built ReqSign is sent unchanged to the user-name change path.
		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/account/changeUserName", reqSign, SonSuccess.class,
				token);
	}

	@Override
	public SonVersionList listVersions(Long contentId) {

		ReqContent request = new ReqContent();

		// Lists the versions of a content with device info and no token, and stores the premium
		// flag.
		request.setUuid(contentId);
		DeviceInfo.setDeviceInfo(request);

		SonVersionList sonVersionList = (SonVersionList) request(ServerUrls.getHttpsHost(), "ws/content/versions",
				request, SonVersionList.class, null);

		setPremium(sonVersionList.getPremium());

		return sonVersionList;
	}

	/**
	 * Public, so code holding the client can set the flag directly. A null value makes isConnected
	 * report false.
	 */
	public void setPremium(Boolean premium) {
		this.premium = premium;
	}

	/**
	 * reset must be non-null, because it is unboxed in the condition.
	 */
	@Override
	public void setEnabled(String token, Boolean reset) {

		// A refresh runs when it is forced, when nothing is cached, or once more than 1000 * 60 *
		// 30 = 1,800,000 ms (30 minutes) have passed. Whenever the age is checked, lastRefresh is
		// already set, because subscriptions is only assigned in the same branch that sets it.
		if (reset || subscriptions == null || System.currentTimeMillis() - lastRefresh > 1000 * 60 * 30) {
			ReqGeneric request = new ReqGeneric();

			SonContentList sonContentList = (SonContentList) request(ServerUrls.getHttpsHost(), "ws/subscription/active",
					request, SonContentList.class, token);
			// An answer is kept only when its error code is absent or 0. An error leaves the old
			// list in place.
			if (sonContentList.getErrorCode() == null || sonContentList.getErrorCode().intValue() == 0)
				subscriptions = sonContentList;
			// The time is stamped even after an error answer, so a kept list is not fetched again
			// for 30 minutes unless reset is true. If nothing was ever kept, the next call retries
			// at once.
			lastRefresh = System.currentTimeMillis();
		}
	}

	@Override
	public SonAccessLevel getAccessLevel(String token) {

		ReqGeneric request = new ReqGeneric();

		// The same path as getSignOf, but the answer is parsed as SonAccessLevel.
		return (SonAccessLevel) request(ServerUrls.getHttpsHost(), "ws/account/query", request, SonAccessLevel.class,
				token);
	}

	@Override
	public SonAccount getAccountByName(String token, String name) {

		ReqMtn request = new ReqMtn();

		// Registers the given number on the mtn path with the caller's token. regsign in
		// getAccount does the same without a token and with device info.
		request.setMtnNum(name);

		SonAccount sonAccount = (SonAccount) request(ServerUrls.getHttpsHost(), "ws/mtn/register", request,
				SonAccount.class, token);

		return sonAccount;
	}

	@Override
	public SonCloudRegister updateCloud(String token, ReqGcm request) {

		return (SonCloudRegister) request(ServerUrls.getHttpsHost(), "ws/gcm/update", request, SonCloudRegister.class,
				token);
	}

	@Override
	public SonIPG getIpgByName(Long amount, String token) {

		ReqIPG request = new ReqIPG();

		// amount is carried in the payment id field.
		request.setPaymentId(amount);

		SonIPG sonIPG = (SonIPG) request(ServerUrls.getHttpsHost(), "ws/factor/ipsParams", request, SonIPG.class,
				token);

		return sonIPG;
	}

	@Override
	public SonList listGroup(String token, Integer pageSize, Integer pageNumber) {

		// Uses ReqRequest through its ReqPaging type with paging only. listGroupPage adds a
		// profile id on the same path.
		ReqPaging request = new ReqRequest();

		request.setPageSize(pageSize);
		request.setPageNumber(pageNumber);

		SonList sonList = (SonList) request(ServerUrls.getHttpsHost(), "ws/request/requestsOf", request, SonList.class,
				token);

		return sonList;
	}

	@Override
	public SonList listSearch(String name, String amount, Integer pageSize, Integer pageNumber) {

		ReqSearch request = new ReqSearch();

		request.setSearchStr(name);
		// "GLOBAL" sends no content type, which lifts the type filter. Any other value, null
		// included, is sent as given.
		request.setContentType("GLOBAL".equals(amount) ? null : amount);

		request.setPageSize(pageSize);
		request.setPageNumber(pageNumber);

		SonList sonList = (SonList) request(ServerUrls.getHttpsHost(), "ws/search/text", request, SonList.class, null);
		setPremium(sonList.getPremium());
		return sonList;
	}

	@Override
	public SonList listUpdates(List<SonUpdateQuery> updates) {

		ReqContent request = new ReqContent();

		// Sends the installed-package queries with device info and no token, and stores the
		// premium flag of the update list.
		request.setPackages(updates);
		DeviceInfo.setDeviceInfo(request);

		SonList sonList = (SonList) request(ServerUrls.getHttpsHost(), "ws/content/update", request, SonList.class,
				null);
		setPremium(sonList.getPremium());
		return sonList;
	}

	@Override
	public SonMembership getMembership(String token, List<String> numbers) {

		ReqMembership request = new ReqMembership();

		// getMembership and listAccountsBy send the same numbers body to different paths and parse
		// different answer types.
		request.setNumbers(numbers);

		SonMembership sonMembership = (SonMembership) request(ServerUrls.getHttpsHost(), "ws/account/checkMembership",
				request, SonMembership.class, token);

		return sonMembership;
	}

	@Override
	public SonProducts getProducts(Long producerId, Long userId, String locale) {

		ReqProducer request = new ReqProducer();

		// locale is sent as the type, userId as the collection id and producerId as the producer
		// id.
		request.setType(locale);
		request.setCollectionId(userId);
		request.setProducerId(producerId);

		SonProducts sonProducts = (SonProducts) request(ServerUrls.getHttpsHost(), "ws/producer/collections", request,
				SonProducts.class, null);
		setPremium(sonProducts.getPremium());
		return sonProducts;
	}

	@Override
	public SonReviewList listReviewsByUser(Long contentId, String orderBy, Integer pageSize, Integer pageNumber,
			String orderDesc) {

		ReqComment request = new ReqComment();

		// Same body as listReviews, with orderDesc again in the token position, but aimed at
		// ws/comment/list.
		request.setUuid(contentId);
		request.setPageSize(pageSize);
		request.setOrder(orderBy);
		request.setPageNumber(pageNumber);

		SonReviewList sonReviewList = (SonReviewList) request(ServerUrls.getHttpsHost(), "ws/comment/list", request,
				SonReviewList.class, orderDesc);

		return sonReviewList;
	}

	@Override
	public SonReviewList listReviewsOf(String token, Long flwgProfileId, Integer pageSize, Integer pageNumber) {

		ReqComment request = new ReqComment();

		// Pages the comments of a given profile. listReviewsPaged hits the same path without a
		// profile id.
		request.setPageSize(pageSize);
		request.setPageNumber(pageNumber);
		request.setFlwgProfileId(flwgProfileId);

		SonReviewList sonReviewList = (SonReviewList) request(ServerUrls.getHttpsHost(), "ws/comment/commentsOf",
				request, SonReviewList.class, token);

		return sonReviewList;
	}

	@Override
	public SonSkuDetails getSkuDetails(String contentId, String callerType, String value) {

		ReqSkuListDetail request = new ReqSkuListDetail();

		// The single contentId string fills the SKU list, and the call carries no token.
		request.setSkuList(contentId);
		request.setType(callerType);
		request.setPackageName(value);

		SonSkuDetails sonSkuDetails = (SonSkuDetails) request(ServerUrls.getHttpsHost(), "ws/inApp2/skuDetails",
				request, SonSkuDetails.class, null);

		return sonSkuDetails;
	}

	@Override
	public SonSuccess ping() {

		ReqNumber request = new ReqNumber();

		request.setTime(System.currentTimeMillis());

		// This is the only call aimed at getHttpHost instead of getHttpsHost. It carries the
		// current time in milliseconds and no token.
		return (SonSuccess) request(ServerUrls.getHttpHost(), "ws/account/msisdn", request, SonSuccess.class, null);

	}

	@Override
	public SonSuccess removeItem(String token, Long id) {

		ReqFollow request = new ReqFollow();

		// Unfollows by follow id. deleteFollower sends the same body to breakFollow.
		request.setFlwId(id);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/social/unFollow", request, SonSuccess.class, token);
	}

	@Override
	public SonSuccess removeEntry(String token, Long contentId, String vendor) {

		ReqComment request = new ReqComment();

		// Submits the vendor text as the comment of the content to the wiki path.
		request.setUuid(contentId);
		request.setComment(vendor);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/wiki/submit", request, SonSuccess.class, token);
	}

	@Override
	public SonSuccess revokeSign(String token, ReqSign request) {

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/account/update", request, SonSuccess.class, token);
	}

	@Override
	public SonAccount getAccount(String name) {

		ReqMtn request = new ReqMtn();

		// Sent without a token and with device info. The account's premium flag is stored.
		request.setMtnNum(name);
		DeviceInfo.setDeviceInfo(request);

		SonAccount sonAccount = (SonAccount) request(ServerUrls.getHttpsHost(), "ws/mtn/regsign", request,
				SonAccount.class, null);
		setPremium(sonAccount.getPremium());
		return sonAccount;
	}

	@Override
	public SonAccountList listAccountsBy(String token, List<String> names) {

		ReqMembership request = new ReqMembership();

		request.setNumbers(names);

		SonAccountList sonAccountList = (SonAccountList) request(ServerUrls.getHttpsHost(), "ws/account/searchByNumber",
				request, SonAccountList.class, token);

		return sonAccountList;
	}

	@Override
	public SonContentList listContentsBy(String token, String vendor) {

		ReqContent request = new ReqContent();

		// vendor becomes the type. The answer is returned directly and is not stored in the
		// subscription cache.
		request.setType(vendor);

		SonContentList sonContentList = (SonContentList) request(ServerUrls.getHttpsHost(), "ws/subscription/list",
				request, SonContentList.class, token);

		return sonContentList;
	}

	@Override
	public SonList listPage(String token, Integer pageSize, Integer pageNumber) {

		ReqBought request = new ReqBought();

		request.setPageSize(pageSize);
		request.setPageNumber(pageNumber);
		// The subs flag is set only here. listByLong and listRange page the same ws/bought path
		// without it.
		request.setSubs(true);

		return (SonList) request(ServerUrls.getHttpsHost(), "ws/bought", request, SonList.class, token);
	}

	@Override
	public SonProducerList listProducers(String name, String orderBy, Integer pageSize, Integer pageNumber) {

		ReqProducer request = new ReqProducer();

		// Searches producers by name with sort and paging, and sends no token.
		request.setPageSize(pageSize);
		request.setPageNumber(pageNumber);
		request.setSearchStr(name);
		request.setSort(orderBy);

		return (SonProducerList) request(ServerUrls.getHttpsHost(), "ws/producer/list", request, SonProducerList.class,
				null);
	}

	@Override
	public SonRedeem getRedeem(String token, Long id) {

		ReqRedeem request = new ReqRedeem();

		// Fetches one redeem entry by id with the caller's token.
		request.setId(id);

		SonRedeem sonRedeem = (SonRedeem) request(ServerUrls.getHttpsHost(), "ws/redeem/fetch", request,
				SonRedeem.class, token);

		return sonRedeem;
	}

	@Override
	public SonReviewList listReviewPage(String token, Long flwgProfileId, Integer pageSize, Integer pageNumber) {

		ReqComment request = new ReqComment();

		// The profile id is sent in the uuid field for the pcomment list.
		request.setUuid(flwgProfileId);
		request.setPageSize(pageSize);
		request.setPageNumber(pageNumber);

		SonReviewList sonReviewList = (SonReviewList) request(ServerUrls.getHttpsHost(), "ws/pcomment/list", request,
				SonReviewList.class, token);

		return sonReviewList;
	}

	@Override
	public SonSuccess removeRecord(String token, Long uuid, String type) {

		ReqFactor request = new ReqFactor();

		// Pays the invoice uuid through the mtn path, with type as given.
		request.setType(type);
		request.setFactorId(uuid);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/factor/payByMtn", request, SonSuccess.class, token);
	}

	@Override
	public SonSuccess verifyCode(String token, String signature, String producerId) {

		ReqConsumePurchase request = new ReqConsumePurchase();

		// signature is sent as the purchase token and producerId as the package name.
		request.setPurchaseToken(signature);
		request.setPackageName(producerId);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/inApp2/consumePurchase", request, SonSuccess.class,
				token);
	}

	@Override
	public boolean isConnected() {
		// Returns false when no premium flag was ever stored or the stored one is null.
		return premium == null ? false : premium;
	}

	@Override
	public SonAccountList searchAccounts(String token, String name, Integer pageSize, Integer pageNumber) {

		ReqMembership request = new ReqMembership();

		// name is sent through the use-name field, with paging.
		request.setUseName(name);
		request.setPageNumber(pageNumber);
		request.setPageSize(pageSize);

		return (SonAccountList) request(ServerUrls.getHttpsHost(), "ws/account/search", request, SonAccountList.class,
				token);
	}

	@Override
	public SonComplexScreen getComplexScreenByName(String name) {

		ReqStartPage request = new ReqStartPage();

		request.setPageName(name);
		// Always asks for page 0 of the named start page and sends no token.
		request.setPageNumber(0);

		SonComplexScreen sonComplexScreen = (SonComplexScreen) request(ServerUrls.getHttpsHost(), "ws/start", request,
				SonComplexScreen.class, null);
		setPremium(sonComplexScreen.getPremium());
		return sonComplexScreen;
	}

	@Override
	public SonCoupon getCoupon(String token, String number) {

		ReqCoupon request = new ReqCoupon();

		// Looks up the coupon number with the caller's token.
		request.setNumber(number);

		SonCoupon sonCoupon = (SonCoupon) request(ServerUrls.getHttpsHost(), "ws/coupon/query", request, SonCoupon.class,
				token);

		return sonCoupon;
	}

	@Override
	public SonList listByLong(String token, Long flwgProfileId, Integer pageSize, Integer pageNumber) {

		ReqBought request = new ReqBought();

		request.setPageSize(pageSize);
		request.setPageNumber(pageNumber);
		// Pages bought items of the given profile on the same path as listPage.
		request.setFlwgProfileId(flwgProfileId);

		return (SonList) request(ServerUrls.getHttpsHost(), "ws/bought", request, SonList.class, token);
	}

	@Override
	public SonRedeemList listRedeems(String token, Long walletTypeId) {

		ReqRedeem request = new ReqRedeem();

		// Lists redeem entries of one wallet type.
		request.setWalletTypeId(walletTypeId);

		SonRedeemList sonRedeemList = (SonRedeemList) request(ServerUrls.getHttpsHost(), "ws/redeem/list", request,
				SonRedeemList.class, token);

		return sonRedeemList;
	}

	@Override
	public SonReviewList listReviewsPaged(String token, Integer pageSize, Integer pageNumber) {

		// A ReqComment is filled through its ReqPaging type, with paging only.
		ReqPaging request = new ReqComment();

		request.setPageSize(pageSize);
		request.setPageNumber(pageNumber);

		return (SonReviewList) request(ServerUrls.getHttpsHost(), "ws/comment/commentsOf", request, SonReviewList.class,
				token);
	}

	@Override
	public SonSign getSign(String name, String value, String token) {

		ReqMtn request = new ReqMtn();

		// The third argument is sent as the mtn code, not as a token. The call carries no token
		// and stores the premium flag.
		request.setMtnNum(name);
		request.setUsername(value);
		request.setMtnCode(token);
		DeviceInfo.setDeviceInfo(request);

		SonSign sonSign = (SonSign) request(ServerUrls.getHttpsHost(), "ws/mtn/verifysign", request, SonSign.class,
				null);
		setPremium(sonSign.getPremium());
		return sonSign;
	}

	@Override
	public SonSuccess addToList(String token, Long id, String producerId) {

		ReqComment request = new ReqComment();

		// Stores producerId as the comment text on item id.
		request.setUuid(id);
		request.setComment(producerId);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/pcomment/store", request, SonSuccess.class, token);

	}

	@Override
	public void clearCache() {
		// Only the list is dropped. lastRefresh is kept, but the next setEnabled fetches anyway
		// because subscriptions is null.
		subscriptions = null;
	}

	@Override
	public SonList listRange(String token, Integer pageSize, Integer pageNumber) {

		// A ReqBought is used through its ReqPaging type, so only paging reaches ws/bought.
		ReqPaging request = new ReqBought();

		request.setPageSize(pageSize);
		request.setPageNumber(pageNumber);

		return (SonList) request(ServerUrls.getHttpsHost(), "ws/bought", request, SonList.class, token);
	}

	@Override
	public SonList listByName(String name, String amount) {

		ReqSearch request = new ReqSearch();

		request.setSearchStr(name);
		// "GLOBAL" sends no content type, as in listSearch, but searches titles without paging.
		request.setContentType("GLOBAL".equals(amount) ? null : amount);

		SonList sonList = (SonList) request(ServerUrls.getHttpsHost(), "ws/search/title", request, SonList.class, null);

		setPremium(sonList.getPremium());
		return sonList;
	}

	@Override
	public SonSign getSignByToken(String cellPhoneNo) {

		ReqSign request = new ReqSign();

		// Asks for a one-time password for the phone number, with no token.
		request.setCellPhoneNo(cellPhoneNo);

		return (SonSign) request(ServerUrls.getHttpsHost(), "ws/account/reqOTP", request, SonSign.class, null);
	}

	@Override
	public SonSuccess deleteFollower(String token, Long id) {

		ReqFollow request = new ReqFollow();

		request.setFlwId(id);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/social/breakFollow", request, SonSuccess.class,
				token);
	}

	@Override
	public SonSuccess deleteEntry(String token, Long priceVoucherId, String id) {

		ReqFactor request = new ReqFactor();

		// id fills the type and priceVoucherId the invoice id for the plus payment path.
		request.setType(id);
		request.setFactorId(priceVoucherId);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/factor/payByPlus", request, SonSuccess.class, token);
	}

	@Override
	public SonWikiList listWikis(String token, Long flwgProfileId, Integer pageSize, Integer pageNumber) {

		ReqComment request = new ReqComment();

		// Pages wiki entries of a profile.
		request.setPageSize(pageSize);
		request.setPageNumber(pageNumber);
		request.setFlwgProfileId(flwgProfileId);

		SonWikiList sonWikiList = (SonWikiList) request(ServerUrls.getHttpsHost(), "ws/wiki/wikiOf", request,
				SonWikiList.class, token);

		return sonWikiList;
	}

	@Override
	public SonConfigList listConfigs(String token, String versionCode) {

		ReqConfig request = new ReqConfig();

		// versionCode is sent as the config name.
		request.setName(versionCode);

		SonConfigList sonConfigList = (SonConfigList) request(ServerUrls.getHttpsHost(), "ws/account/notify/config/get",
				request, SonConfigList.class, token);

		return sonConfigList;
	}

	@Override
	public SonFollowList listFollowers(String token, Long flwgProfileId, Integer pageSize, Integer pageNumber) {

		ReqFollowerList request = new ReqFollowerList();

		// Same shape as listFollows, but pageNumber is used directly and the path is
		// ws/social/followers.
		request.setPageNumber(pageNumber);
		request.setPageSize(pageSize);
		request.setFlwgProfileId(flwgProfileId);

		return (SonFollowList) request(ServerUrls.getHttpsHost(), "ws/social/followers", request, SonFollowList.class,
				token);
	}

	@Override
	public SonItem findItemByName(String producerId2) {

		ReqSearch request = new ReqSearch();

		// Searches by package name with no token.
		request.setSearchStr(producerId2);

		return (SonItem) request(ServerUrls.getHttpsHost(), "ws/search/package", request, SonItem.class, null);
	}

	@Override
	public SonQuestLeaderBoard getLeaderBoard(String token, Long questId) {

		ReqQuest request = new ReqQuest();

		// Reads the leaderboard of one quest.
		request.setQuestId(questId);

		SonQuestLeaderBoard sonQuestLeaderBoard = (SonQuestLeaderBoard) request(ServerUrls.getHttpsHost(),
				"ws/quest/leaderboard", request, SonQuestLeaderBoard.class, token);

		return sonQuestLeaderBoard;
	}

	@Override
	public SonSuccess cancelOrder(String token, Long priceVoucherId, String comment) {

		ReqComplaint request = new ReqComplaint();

		// priceVoucherId is sent as the complaint id and comment as the type. addRecordWithId uses
		// ws/content/complaint instead.
		request.setId(priceVoucherId);
		request.setType(comment);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/comment/complaint", request, SonSuccess.class,
				token);
	}

	@Override
	public SonAccount getAccountById(String token, Long flwgProfileId) {

		ReqSocial request = new ReqSocial();

		// Fetches a profile header by profile id.
		request.setFlwgProfileId(flwgProfileId);

		SonAccount sonAccount = (SonAccount) request(ServerUrls.getHttpsHost(), "ws/social/header", request,
				SonAccount.class, token);

		return sonAccount;
	}

	@Override
	public SonAccount getAccountByEmail(String token, String email) {

		ReqMembership request = new ReqMembership();

		// email is sent through the use-name field.
		request.setUseName(email);

		SonAccount sonAccount = (SonAccount) request(ServerUrls.getHttpsHost(), "ws/account/fetch", request,
				SonAccount.class, token);

		return sonAccount;
	}

	@Override
	public SonList listGroupPage(String token, Long flwgProfileId, Integer pageSize, Integer pageNumber) {

		// Like listGroup, but adds the profile id on the same path.
		ReqRequest request = new ReqRequest();

		request.setPageSize(pageSize);
		request.setPageNumber(pageNumber);
		request.setFlwgProfileId(flwgProfileId);

		return (SonList) request(ServerUrls.getHttpsHost(), "ws/request/requestsOf", request, SonList.class, token);
	}

	@Override
	public SonWordPress getWordPress(String token) {
		// The argument is used as the host and "?json=1" as the path. The request goes through the
		// overload that takes a trailing false flag.
		return (SonWordPress) request(token, "?json=1", new ReqGeneric(), SonWordPress.class, null, false);
	}

	@Override
	public SonSign getSignFor(String token, String mtnCode) {

		ReqMtn request = new ReqMtn();

		// Verifies the mtn code for the token's account.
		request.setMtnCode(mtnCode);

		return (SonSign) request(ServerUrls.getHttpsHost(), "ws/mtn/verify", request, SonSign.class, token);
	}

	@Override
	public SonSuccess logout(String token) {

		ReqGeneric request = new ReqGeneric();

		SonSuccess sonSuccess = (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/account/signOut", request,
				SonSuccess.class, token);
		// Cookies are cleared only after the sign-out answer arrives. The premium flag then
		// follows that answer.
		AccountUtil.clearCookies();
		setPremium(sonSuccess.getPremium());

		return sonSuccess;
	}

	@Override
	public SonWiki getWiki(String token, Long purchaseToken) {

		ReqComment request = new ReqComment();

		// purchaseToken is used as the uuid of the wiki to fetch.
		request.setUuid(purchaseToken);

		SonWiki sonWiki = (SonWiki) request(ServerUrls.getHttpsHost(), "ws/wiki/fetch", request, SonWiki.class, token);

		return sonWiki;
	}

	@Override
	public SonPermissionList listPermissions(String token) {
		ReqPermission request = new ReqPermission();
		// The resource is a fixed prefix string, the same for every call.
		request.setResource("net.melsafen.jhub.client.");
		return (SonPermissionList) request(ServerUrls.getHttpsHost(), "ws/account/permissions", request,
				SonPermissionList.class, token);
	}

	@Override
	public SonSuccess unlinkItem(String token, Long flwgProfileId) {

		ReqFollow request = new ReqFollow();

		// Sets only the profile id, while removeItem and deleteFollower set flwId.
		request.setFlwgProfileId(flwgProfileId);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/social/follow", request, SonSuccess.class, token);
	}

	@Override
	public SonSuccess confirmEmail(String token, String packageName) {

		ReqRequest request = new ReqRequest();

		// packageName is the only field set for the request submit path.
		request.setPackageName(packageName);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/request/submit", request, SonSuccess.class, token);
	}

	@Override
	public SonAccount getAccountByKey(String token, Long hostId) {

		ReqSign request = new ReqSign();

		// hostId is sent to the referred path.
		request.setHostId(hostId);

		SonAccount sonAccount = (SonAccount) request(ServerUrls.getHttpsHost(), "ws/account/referred", request,
				SonAccount.class, token);

		return sonAccount;
	}

	@Override
	public SonQuestUserList listQuestUsers(String token) {

		ReqGeneric request = new ReqGeneric();

		// Lists the quest entries for the token's user, with an empty body.
		SonQuestUserList sonQuestUserList = (SonQuestUserList) request(ServerUrls.getHttpsHost(), "ws/quest/list",
				request, SonQuestUserList.class, token);

		return sonQuestUserList;
	}

	@Override
	public SonSign getSignFromKey(String token, String mtnCode) {

		ReqSign request = new ReqSign();

		// mtnCode is sent as the user name to the switch path. The answer's premium flag is
		// stored.
		request.setUserName(mtnCode);

		SonSign sonSign = (SonSign) request(ServerUrls.getHttpsHost(), "ws/account/switch", request, SonSign.class,
				token);
		setPremium(sonSign.getPremium());
		return sonSign;
	}

	@Override
	public SonCampaignList listCampaigns(String token, Long profileId) {

		ReqCampaign request = new ReqCampaign();

		// profileId is sent as the campaign id.
		request.setCampId(profileId);

		SonCampaignList sonCampaignList = (SonCampaignList) request(ServerUrls.getHttpsHost(), "ws/campaign/list",
				request, SonCampaignList.class, token);

		return sonCampaignList;
	}

	@Override
	public SonCategoryList listCategories(String token) {
		// The token argument is lowercased into the path, so "Apps" gives ws/category/apps. It
		// must be non-null, and no token is sent.
		ReqGeneric request = new ReqGeneric();

		SonCategoryList sonCategoryList = (SonCategoryList) request(ServerUrls.getHttpsHost(),
				"ws/category/" + token.toLowerCase(), request, SonCategoryList.class, null);

		setPremium(sonCategoryList.getPremium());
		return sonCategoryList;
	}

	@Override
	public SonContent getContentOf(String token, Long contentId) {

		ReqContent request = new ReqContent();

		// Checks compatibility with device info attached and stores the premium flag.
		request.setUuid(contentId);
		DeviceInfo.setDeviceInfo(request);

		SonContent sonContent = (SonContent) request(ServerUrls.getHttpsHost(), "ws/content/compatible", request,
				SonContent.class, token);

		setPremium(sonContent.getPremium());

		return sonContent;
	}

	@Override
	public SonSuccess activateAccount(String token) {
		ReqGeneric request = new ReqGeneric();

		// Sends an empty body to the avatar-delete path.
		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/account/deleteAvatar", request, SonSuccess.class,
				token);
	}

	@Override
	public SonSign getSignOf(String token) {
		ReqGeneric request = new ReqGeneric();

		// The same path as getAccessLevel, but the answer is parsed as SonSign.
		return (SonSign) request(ServerUrls.getHttpsHost(), "ws/account/query", request, SonSign.class, token);
	}

	@Override
	public SonSuccess removeFromList(String token, Long questWinnerId) {

		ReqQuest request = new ReqQuest();

		// Claims by quest-winner id.
		request.setQuestWinnerId(questWinnerId);

		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/quest/claim", request, SonSuccess.class, token);
	}

	/** The chat room: joining and leaving it on a cloud registration, sending to it, reporting a message, its members. */
	@Override
	public SonSuccess joinChat(String token, String regId) {
		ReqCM request = new ReqCM();
		// joinChat and leaveChat send the same single-field body to their own paths.
		request.setRegId(regId);
		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/chat/join", request, SonSuccess.class, token);
	}

	@Override
	public SonSuccess leaveChat(String token, String regId) {
		ReqCM request = new ReqCM();
		request.setRegId(regId);
		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/chat/leave", request, SonSuccess.class, token);
	}

	@Override
	public SonCloudMessage sendChatMessage(String token, SonMessageBody body, String regId) {
		// The registration id and message body go into the ReqChat constructor, and the answer is
		// parsed as the sent cloud message.
		return (SonCloudMessage) request(ServerUrls.getHttpsHost(), "ws/chat/send", new ReqChat(regId, body), SonCloudMessage.class, token);
	}

	@Override
	public SonSuccess reportChatMessage(Long id, String token) {
		ReqCM request = new ReqCM();
		// Wraps the one message id in a list, so the cmIds field reuses the shape used by the
		// acknowledge call.
		request.setCmIds(java.util.Collections.singletonList(id));
		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/chat/report", request, SonSuccess.class, token);
	}

	@Override
	public SonAccountList getAccountList(String roomId) {
		ReqSearch request = new ReqSearch();
		// The room id is sent as the search string, and no token is sent.
		request.setSearchStr(roomId);
		return (SonAccountList) request(ServerUrls.getHttpsHost(), "ws/chat/members", request, SonAccountList.class, null);
	}

	/** A clip upload (UploadClipActivity). */
	@Override
	public SonContentCollectionList getCollections(String token, String type) {
		ReqClip request = new ReqClip();
		// Lists collections of the given type.
		request.setType(type);
		return (SonContentCollectionList) request(ServerUrls.getHttpsHost(), "ws/collection/list", request, SonContentCollectionList.class, token);
	}

	@Override
	public SonContentCollection createCollection(String token, String type, String title) {
		ReqClip request = new ReqClip();
		// Type and title are the only fields of a new collection.
		request.setType(type);
		request.setTitle(title);
		return (SonContentCollection) request(ServerUrls.getHttpsHost(), "ws/collection/create", request, SonContentCollection.class, token);
	}

	@Override
	public SonSuccess getCommerceStatus(String token) {
		// Empty body. The answer type is SonSuccess.
		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/account/commerce", new ReqGeneric(), SonSuccess.class, token);
	}

	/**
	 * Sends the file as the multipart part of the request; the listener hears STARTED, the percent
	 * sent, and PROCESSING once all is sent. The answer's errorDetail is the uploaded file's id.
	 */
	@Override
	public SonSuccess uploadFile(String token, final UploadFile file, final UploadProgressListener listener) {
		FormPart part = new FormPart();
		// Copies name, file name, content type, length and stream from the UploadFile into one
		// multipart part.
		part.fieldName = file.fieldName;
		part.fileName = file.fileName;
		part.contentType = file.contentType;
		part.size = file.length;
		part.content = file.inputStream;
		// STARTED is reported before the request begins, so the listener hears it even when
		// sending fails.
		listener.onProgress(file, UploadState.STARTED);
		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/video/upload", new ReqGeneric(), SonSuccess.class,
				java.util.Collections.singletonList(part), new DownloadListener() {
					@Override
					public void onEvent(Request request, DownloadEvent event) {
						// Events are matched by code. UPLOADING becomes PROGRESS at the event's
						// percent, RESPONSE becomes PROCESSING, and every other event is ignored.
						if (event.code == DownloadEvent.UPLOADING.code)
							listener.onProgress(file, UploadState.PROGRESS.at(event.percent));
						else if (event.code == DownloadEvent.RESPONSE.code)
							listener.onProgress(file, UploadState.PROCESSING);
					}
				}, token);
	}

	@Override
	public SonVideo getVideo(String token, String fileId) {
		ReqClip request = new ReqClip();
		// Fetches the uploaded video by the file id that uploadFile returned.
		request.setFileId(fileId);
		return (SonVideo) request(ServerUrls.getHttpsHost(), "ws/video/get", request, SonVideo.class, token);
	}

	@Override
	public SonContent createContent(String token, String title, Long price, String shortDesc, String description, String tags,
									Long catId, Long collectionId, String frame) {
		ReqClip request = new ReqClip();
		// Copies title, price, descriptions, tags, category, collection and frame into the clip
		// request.
		request.setTitle(title);
		request.setPrice(price);
		request.setShortDesc(shortDesc);
		request.setDescription(description);
		request.setTags(tags);
		request.setCatId(catId);
		request.setCollectionId(collectionId);
		request.setFrame(frame);
		return (SonContent) request(ServerUrls.getHttpsHost(), "ws/content/create", request, SonContent.class, token);
	}

	@Override
	public SonSuccess submitVideo(String token, Long contentId, String fileId, String extension, List<ReqMovieQuality> qualities) {
		ReqClip request = new ReqClip();
		// Ties the uploaded file id, its extension and the quality list to the content id.
		request.setUuid(contentId);
		request.setFileId(fileId);
		request.setExtension(extension);
		request.setQualities(qualities);
		return (SonSuccess) request(ServerUrls.getHttpsHost(), "ws/video/submit", request, SonSuccess.class, token);
	}
}
