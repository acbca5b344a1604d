/*
 * Holds one content record as a flat set of nullable wrapper fields read and written through plain
 * getters and setters, extending SonSuccess. Nested records hang off it: lists of related SonItem
 * entries, authors, age rates and ads, plus further SonContent objects in tracks and splits, so
 * one instance can head a tree of the same type. No setter validates or copies its argument, and
 * every getter returns the stored object itself, so callers share list instances with this object.
 * The only logic is containsRelated, which scans the related list for an item with a given uuid.
 */
package net.melsafen.jhub.json;

import java.util.List;

/**
 * Extends SonSuccess, so an instance also carries whatever that class declares; no code here calls
 * super.
 */
public class SonContent extends SonSuccess {
	/**
	 * Each constant's text is identical to its own identifier.
	 */
	public static final String ACTION_PLAY = "ACTION_PLAY";
	public static final String ACTION_BUY = "ACTION_BUY";

	private String action;
	/**
	 * Every field uses a wrapper type, so a value never set reads back as null, and unboxing it
	 * into long, boolean, int or float throws NullPointerException.
	 */
	private Long id;
	private Long uuid;
	/**
	 * publishDate, expireDate and officialDate are raw Long values; this class neither converts
	 * their units nor compares them.
	 */
	private Long publishDate;
	private String type;
	private String title;
	private String titleEn;
	private String description;
	private Boolean descriptionTranslated;
	private String author;
	private String shortDesc;
	private String signature;
	private Long size;
	private Boolean paid;
	private Long deric;
	private Float frate;
	private Long rateCount;
	private Boolean subscribed;
	private Long versionCode;
	private String versionName;
	private Long catagoryId;
	private String catagoryName;
	private Long downloads;
	private String url;
	private String updateDesc;
	/**
	 * cost and preCost are separate fields; nothing here relates them to each other or to paid.
	 */
	private Long cost;
	private Long preCost;
	/**
	 * Kept as one String with no parsing here.
	 */
	private String permissions;
	private String packageName;
	private Integer tcCount;
	private Long expireDate;
	private Long aboutUUID;
	private String shamad;
	private Integer duration;
	private Long sells;
	private String language;
	private Integer sdkVersion;
	private Boolean renewable;
	private String wikiDescription;
	private Boolean wikiProgress;
	private List<SonAccount> wikiWriters;
	private Boolean wikiAble;
	private Long contentCollectionId;
	private String contentCollectionTitle;
	private Long articleId;

	private Boolean plus;

	private Long officialDate;

	private String dataObb;
	private String patchObb;
	/**
	 * Each size is its own Long with no derived total; a caller summing size, dataObbSize,
	 * patchObbSize and patchSize must guard each one for null.
	 */
	private Long dataObbSize;
	private Long patchObbSize;
	private Long patchSize;
	/**
	 * The four mask fields are stored as plain Long values; this class performs no bit tests on
	 * them, and featureMask2 is kept apart from featureMask.
	 */
	private Long cpuMask;
	private Long gpuMask;
	private Long featureMask;
	private Long featureMask2;

	private List<SonAuthor> authors;

	/**
	 * This is the list containsRelated scans; it may be null, empty, or hold several items with
	 * the same uuid.
	 */
	private List<SonItem> related;
	private List<SonAgeRate> ageRates;
	private SonProducer producer;

	private Integer minGrade;

	private List<SonAds> relatedRows;

	private Boolean categoryShowPage;

	private Integer compatibilityLevel;

	/**
	 * tracks and splits nest SonContent inside SonContent with no depth limit or cycle check, so a
	 * recursive walk over them would not end if an instance were placed in its own list.
	 */
	private List<SonContent> tracks;

	private Boolean tvSeries;

	private Boolean sample;

	private Boolean streamSupport;

	private Long articleIdPlus;

	private List<SonAds> videoAds;

	private SonAds ads;

	private Boolean split;

	private List<SonContent> splits;

	private Boolean trial;
	private SonReviewList commentList;
	private SonReviewSummary sonReviewSummary;
	private Integer scCount;
	private List<SonItem> posts;
	private Integer pvCount;

	/**
	 * Returns the first element of related whose uuid equals the argument, or null when related is
	 * null, empty or has no match. The long argument is boxed to Long before equals, so the
	 * comparison is by value: with related uuids [5, 9, 9], containsRelated(9) returns the first
	 * item holding 9. A null element, or an element whose getUuid() is null, throws
	 * NullPointerException once the scan reaches it.
	 */
	public SonItem containsRelated(long uuid) {
		if (related != null) {
			if (related.size() >  0) {
				for (SonItem item : related) {
					if (item.getUuid().equals(uuid)) {
						return item;
					}
				}
			}
		}
		// Reached both when nothing matched and when there was nothing to search, so a null result
		// does not say which happened.
		return null;
	}

	public Long getAboutUUID() {
		return aboutUUID;
	}

	public String getAction() {
		return action;
	}

	public SonAds getAds() {
		return ads;
	}

	/**
	 * Returns the stored list itself, not a copy; adding or removing through it changes this
	 * object.
	 */
	public List<SonAgeRate> getAgeRates() {
		return ageRates;
	}

	public Long getArticleId() {
		return articleId;
	}

	public Long getArticleIdPlus() {
		return articleIdPlus;
	}

	/**
	 * author (one String) and authors (a SonAuthor list) are separate fields; neither getter
	 * derives its value from the other.
	 */
	public String getAuthor() {
		return author;
	}

	public List<SonAuthor> getAuthors() {
		return authors;
	}

	public Long getCatagoryId() {
		return catagoryId;
	}

	public String getCatagoryName() {
		return catagoryName;
	}

	public Boolean getCategoryShowPage() {
		return categoryShowPage;
	}

	public SonReviewList getCommentList() {
		return commentList;
	}

	public Integer getCompatibilityLevel() {
		return compatibilityLevel;
	}

	public Long getContentCollectionId() {
		return contentCollectionId;
	}

	public String getContentCollectionTitle() {
		return contentCollectionTitle;
	}

	public Long getCost() {
		return cost;
	}

	public Long getCpuMask() {
		return cpuMask;
	}

	public String getDataObb() {
		return dataObb;
	}

	public Long getDataObbSize() {
		return dataObbSize;
	}

	public Long getDeric() {
		return deric;
	}

	public String getDescription() {
		return description;
	}

	public Boolean getDescriptionTranslated() {
		return descriptionTranslated;
	}

	public Long getDownloads() {
		return downloads;
	}

	public Integer getDuration() {
		return duration;
	}

	public Long getExpireDate() {
		return expireDate;
	}

	public Long getFeatureMask() {
		return featureMask;
	}

	public Long getFeatureMask2() {
		return featureMask2;
	}

	public Float getFrate() {
		return frate;
	}

	public Long getGpuMask() {
		return gpuMask;
	}

	public Long getId() {
		return id;
	}

	public String getLanguage() {
		return language;
	}

	public Integer getMinGrade() {
		return minGrade;
	}

	public Long getOfficialDate() {
		return officialDate;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Returns Boolean, not boolean: null when never set, so Boolean.TRUE.equals(getPaid()) avoids
	 * the NullPointerException that if (getPaid()) would throw.
	 */
	public Boolean getPaid() {
		return paid;
	}

	public String getPatchObb() {
		return patchObb;
	}

	public Long getPatchObbSize() {
		return patchObbSize;
	}

	public Long getPatchSize() {
		return patchSize;
	}

	public String getPermissions() {
		return permissions;
	}

	public Boolean getPlus() {
		return plus;
	}

	public List<SonItem> getPosts() {
		return posts;
	}

	public Long getPreCost() {
		return preCost;
	}

	public SonProducer getProducer() {
		return producer;
	}

	public Long getPublishDate() {
		return publishDate;
	}

	public Integer getPvCount() {
		return pvCount;
	}

	public Long getRateCount() {
		return rateCount;
	}

	/**
	 * Hands back the same list containsRelated scans, so changes made through it are seen by later
	 * searches.
	 */
	public List<SonItem> getRelated() {
		return related;
	}

	public List<SonAds> getRelatedRows() {
		return relatedRows;
	}

	public Boolean getRenewable() {
		return renewable;
	}

	public Boolean getSample() {
		return sample;
	}

	public Integer getScCount() {
		return scCount;
	}
	
	public Integer getSdkVersion() {
		return sdkVersion;
	}

	public Long getSells() {
		return sells;
	}

	public String getShamad() {
		return shamad;
	}

	public String getShortDesc() {
		return shortDesc;
	}

	public String getSignature() {
		return signature;
	}

	public Long getSize() {
		return size;
	}

	public SonReviewSummary getSonReviewSummary() {
		return sonReviewSummary;
	}

	public Boolean getSplit() {
		return split;
	}

	/**
	 * The split flag is held separately from this list, and nothing here keeps the two consistent.
	 */
	public List<SonContent> getSplits() {
		return splits;
	}

	public Boolean getStreamSupport() {
		return streamSupport;
	}

	public Boolean getSubscribed() {
		return subscribed;
	}

	public Integer getTcCount() {
		return tcCount;
	}

	public String getTitle() {
		return title;
	}

	public String getTitleEn() {
		return titleEn;
	}

	public List<SonContent> getTracks() {
		return tracks;
	}

	public Boolean getTrial() {
		return trial;
	}

	public Boolean getTvSeries() {
		return tvSeries;
	}

	public String getType() {
		return type;
	}

	public String getUpdateDesc() {
		return updateDesc;
	}

	public String getUrl() {
		return url;
	}

	public Long getUuid() {
		return uuid;
	}

	public Long getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	/**
	 * videoAds (a list) and ads (one SonAds) are separate fields; neither getter falls back to the
	 * other.
	 */
	public List<SonAds> getVideoAds() {
		return videoAds;
	}

	public Boolean getWikiAble() {
		return wikiAble;
	}

	public String getWikiDescription() {
		return wikiDescription;
	}

	public Boolean getWikiProgress() {
		return wikiProgress;
	}

	public List<SonAccount> getWikiWriters() {
		return wikiWriters;
	}

	public void setAboutUUID(Long aboutUUID) {
		this.aboutUUID = aboutUUID;
	}

	/**
	 * Accepts any String, including null, with no check against ACTION_PLAY or ACTION_BUY.
	 */
	public void setAction(String action) {
		this.action = action;
	}

	public void setAds(SonAds ads) {
		this.ads = ads;
	}

	/**
	 * Stores the caller's list reference, so later changes the caller makes to that list show
	 * through getAgeRates.
	 */
	public void setAgeRates(List<SonAgeRate> ageRates) {
		this.ageRates = ageRates;
	}

	public void setArticleId(Long articleId) {
		this.articleId = articleId;
	}

	public void setArticleIdPlus(Long articleIdPlus) {
		this.articleIdPlus = articleIdPlus;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setAuthors(List<SonAuthor> authors) {
		this.authors = authors;
	}

	public void setCatagoryId(Long catagoryId) {
		this.catagoryId = catagoryId;
	}

	public void setCatagoryName(String catagoryName) {
		this.catagoryName = catagoryName;
	}

	public void setCategoryShowPage(Boolean categoryShowPage) {
		this.categoryShowPage = categoryShowPage;
	}

	public void setCommentList(SonReviewList commentList) {
		this.commentList = commentList;
	}

	public void setCompatibilityLevel(Integer compatibilityLevel) {
		this.compatibilityLevel = compatibilityLevel;
	}

	public void setContentCollectionId(Long contentCollectionId) {
		this.contentCollectionId = contentCollectionId;
	}

	public void setContentCollectionTitle(String contentCollectionTitle) {
		this.contentCollectionTitle = contentCollectionTitle;
	}

	public void setCost(Long cost) {
		this.cost = cost;
	}

	public void setCpuMask(Long cpuMask) {
		this.cpuMask = cpuMask;
	}

	public void setDataObb(String dataObb) {
		this.dataObb = dataObb;
	}

	public void setDataObbSize(Long dataObbSize) {
		this.dataObbSize = dataObbSize;
	}

	public void setDeric(Long deric) {
		this.deric = deric;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDescriptionTranslated(Boolean descriptionTranslated) {
		this.descriptionTranslated = descriptionTranslated;
	}

	public void setDownloads(Long downloads) {
		this.downloads = downloads;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public void setExpireDate(Long expireDate) {
		this.expireDate = expireDate;
	}

	public void setFeatureMask(Long featureMask) {
		this.featureMask = featureMask;
	}

	public void setFeatureMask2(Long featureMask2) {
		this.featureMask2 = featureMask2;
	}

	public void setFrate(Float frate) {
		this.frate = frate;
	}

	public void setGpuMask(Long gpuMask) {
		this.gpuMask = gpuMask;
	}

	/**
	 * id and uuid are independent Long fields; setting one leaves the other unchanged, and
	 * containsRelated reads only uuids.
	 */
	public void setId(Long id) {
		this.id = id;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setMinGrade(Integer minGrade) {
		this.minGrade = minGrade;
	}

	public void setOfficialDate(Long officialDate) {
		this.officialDate = officialDate;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setPaid(Boolean paid) {
		this.paid = paid;
	}

	public void setPatchObb(String patchObb) {
		this.patchObb = patchObb;
	}

	public void setPatchObbSize(Long patchObbSize) {
		this.patchObbSize = patchObbSize;
	}

	public void setPatchSize(Long patchSize) {
		this.patchSize = patchSize;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	public void setPlus(Boolean plus) {
		this.plus = plus;
	}

	public void setPosts(List<SonItem> posts) {
		this.posts = posts;
	}

	public void setPreCost(Long preCost) {
		this.preCost = preCost;
	}

	public void setProducer(SonProducer producer) {
		this.producer = producer;
	}

	public void setPublishDate(Long publishDate) {
		this.publishDate = publishDate;
	}

	public void setPvCount(Integer pvCount) {
		this.pvCount = pvCount;
	}

	public void setRateCount(Long rateCount) {
		this.rateCount = rateCount;
	}

	/**
	 * Replaces the list containsRelated searches; passing null makes every later search return
	 * null.
	 */
	public void setRelated(List<SonItem> related) {
		this.related = related;
	}

	public void setRelatedRows(List<SonAds> relatedRows) {
		this.relatedRows = relatedRows;
	}

	public void setRenewable(Boolean renewable) {
		this.renewable = renewable;
	}

	public void setSample(Boolean sample) {
		this.sample = sample;
	}

	public void setScCount(Integer scCount) {
		this.scCount = scCount;
	}
	
    public void setSdkVersion(Integer sdkVersion) {
		this.sdkVersion = sdkVersion;
	}
    
	public void setSells(Long sells) {
		this.sells = sells;
	}

	public void setShamad(String shamad) {
		this.shamad = shamad;
	}

	public void setShortDesc(String shortDesc) {
		this.shortDesc = shortDesc;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public void setSonReviewSummary(SonReviewSummary sonReviewSummary) {
		this.sonReviewSummary = sonReviewSummary;
	}

	public void setSplit(Boolean split) {
		this.split = split;
	}

	/**
	 * Stores the list as given, like setTracks; putting this object in its own splits list creates
	 * the cycle noted on the tracks field.
	 */
	public void setSplits(List<SonContent> splits) {
		this.splits = splits;
	}

	public void setStreamSupport(Boolean streamSupport) {
		this.streamSupport = streamSupport;
	}

	public void setSubscribed(Boolean subscribed) {
		this.subscribed = subscribed;
	}

	public void setTcCount(Integer tcCount) {
		this.tcCount = tcCount;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleEn(String titleEn) {
		this.titleEn = titleEn;
	}

	public void setTracks(List<SonContent> tracks) {
		this.tracks = tracks;
	}

	public void setTrial(Boolean trial) {
		this.trial = trial;
	}

	public void setTvSeries(Boolean tvSeries) {
		this.tvSeries = tvSeries;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUpdateDesc(String updateDesc) {
		this.updateDesc = updateDesc;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Changing this object's uuid has no effect on containsRelated, which compares only against
	 * the uuids of the related items.
	 */
	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}

	public void setVersionCode(Long versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setVideoAds(List<SonAds> videoAds) {
		this.videoAds = videoAds;
	}

	public void setWikiAble(Boolean wikiAble) {
		this.wikiAble = wikiAble;
	}

	public void setWikiDescription(String wikiDescription) {
		this.wikiDescription = wikiDescription;
	}

	public void setWikiProgress(Boolean wikiProgress) {
		this.wikiProgress = wikiProgress;
	}

	/**
	 * Keeps the caller's SonAccount list without copying, as every list setter here does.
	 */
	public void setWikiWriters(List<SonAccount> wikiWriters) {
		this.wikiWriters = wikiWriters;
	}


}
