/*
 * Fetches cross-promotion ads, downloads their image and video files into the app's cache
 * directory, and publishes availability events once an ad can be shown. syncCache drives the whole
 * process. It reads orientation and banner size from the config and seeds two BehaviorSubjects. It
 * restores the last saved ad list into cached, then posts the wanted placements to the server,
 * retrying without limit. prepareJson reshapes the reply, each record's files are downloaded, and
 * every fully downloaded record is appended to synced, which is saved to SharedPreferences on each
 * change. getBannerJson and getInterstitialJson pick a priority-weighted ad from synced, falling
 * back to cached, but emit it only when all its files already exist on disk.
 */
package com.ad.crosspromo;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.ad.wrapper.Rx;
import com.ssd.ssdconfigsparser.BuildsParser;
import com.ssd.utils.Logger;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Completable;
import rx.Observable;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

@SuppressWarnings("ALL")
final class PartnerPromo {
  static final String TAG = "crosspromo";
  private static final String TAG_LOGGER = "Rx PartnerPromo";
  public static final int STANDARD_SKIP_INTERVAL = 9000;

  static final String REWARDED = "rewarded";
  private static final String CACHE = "cache";
  private static final String OPTIONS = "options";
  private static final String STANDARD = "standard";
  private static final String ACTIVE = "active";
  private static final String VIDEO_ANDROID = "video";
  private static final String IMAGE = "image";
  private static final String MARKET_URL = "market_url";
  private static final String PRIORITY = "priority";
  private static final String TITLE = "title";
  private static final String PROMO = "promo";
  /**
   * Suffix for the key that holds a file's cache name, such as image_hash next to image; the value
   * is the url's last path segment.
   */
  static final String HASH = "_hash";

  /**
   * Appended to video_file_ by prepareJson and checkOrientation to choose which video url each ad
   * keeps.
   */
  static String orientation;

  /**
   * The part of crosspromo_url before /api, prefixed to every file path the server returns.
   */
  private static String baseUrl;

  /**
   * Downloaded files are stored here under their hash names, and adFlow looks them up here.
   */
  private static File cachePath;
  /**
   * True selects the image_320x50 banner, false selects image_728x90.
   */
  private static Boolean standardBannerSize;

  /**
   * Ads whose files finished downloading in this run; each append re-emits it, which triggers a
   * save and a banner or video availability check.
   */
  private static BehaviorSubject<JSONObject> synced;
  /**
   * Ads restored from SharedPreferences, used by getAdArray only while synced has no items of the
   * requested type.
   */
  private static BehaviorSubject<JSONObject> cached;

  private static final String SUBSTRING_API = "/api";

  /**
   * Runs orientation, then cache path, then subjects synchronously, because later steps read them.
   * The network chain sets baseUrl before prepareJson builds file urls from it.
   */
  static void syncCache(Activity activity, JSONObject response, boolean isStandardBannerSize) {
    // Set before the network chain starts because prepareJson reads it. If the config has no
    // orientation, getString throws, the error is only printed, and orientation keeps its earlier
    // value.
    PartnerPromo.standardBannerSize = isStandardBannerSize;
    // orientation from the config
    Observable.fromCallable(() -> getOrientation(response))
      .map(PartnerPromo::normalizeOrientation)
      .doOnNext(PartnerPromo::setOrientation)
      .subscribe(PartnerPromo::noop, Throwable::printStackTrace, PartnerPromo::logOrientation);

    // Each call creates a new pair of subjects; chains built by an earlier call stay attached to
    // the previous pair.
    cachePath = activity.getExternalCacheDir() != null
                ? activity.getExternalCacheDir() : activity.getCacheDir();
    // Both subjects start with the same JSONObject instance, so appendRecord's writes to synced's
    // first value are also seen through cached until cached emits something else.
    Observable.fromCallable(PartnerPromo::emptyCache)
      .subscribe(PartnerPromo::initSubjects);

    // A missing crosspromo_url gives an empty string; setUrl then throws, and the sync chain ends
    // in printStackTrace.
    Observable<String> urlFlow = Observable.just(response.optString("crosspromo_url"))
      .filter(PartnerPromo::isNotNull).cache();

    // labels each update of the cached or the synced ads
    Observable<String> sourceFlow = Observable
      .merge(cached.skip(1).map(PartnerPromo::cacheLabel), synced.skip(1).map(PartnerPromo::syncLabel))
      .share();

    // Publishes banner availability at most once. Each update of either subject tries a weighted
    // pick, and the first pick whose files exist publishes crosspromo@Cache or crosspromo@Sync.
    // The label names the subject that changed, not the one the ad came from, because getAdArray
    // tries synced first.
    sourceFlow
      .flatMap(PartnerPromo::bannerJsonFor)
      .take(1)
      .subscribe(PartnerPromo::publishBannerAvailable);

    // Same as the banner flow but for video ads; the two take(1) limits are independent of each
    // other.
    sourceFlow
      .flatMap(PartnerPromo::interstitialJsonFor)
      .take(1)
      .subscribe(PartnerPromo::publishVideoAvailable);

    // On first run the preference is absent, so cached keeps its seed and emits nothing.
    Observable.fromCallable(() -> readCachedString(activity))
      .subscribeOn(Schedulers.io())
      .filter(PartnerPromo::hasCachedValue)
      .flatMap(PartnerPromo::parseJsonLazy)
      .subscribe(PartnerPromo::emitCached);

    // Skips the seed value, so only appends and notifySynced cause a save.
    synced.skip(1)
      .onBackpressureBuffer()
      .subscribeOn(Schedulers.io())
      .subscribe(ads -> saveCache(activity, ads));

    // posts the placements to the api, then downloads the returned ads
    Observable.zip(urlFlow.doOnNext(PartnerPromo::setUrl),
                   Observable.fromCallable(() -> buildRequestInfo(activity))
                     .map(requestInfo -> parseAdNetsFor(response, requestInfo))
                     .flatMap(PartnerPromo::identityOf)
                     .map(PartnerPromo::toJsonString)
                     .subscribeOn(Schedulers.io()),
                   Pair::create)
      .concatMap(PartnerPromo::postWithRetry)
      .concatMap(PartnerPromo::parseResponseLazy)
      .map(PartnerPromo::prepareJson)
      .concatMap(PartnerPromo::adRecordsFlow)
      .toCompletable()
      .subscribe(PartnerPromo::notifySynced, Throwable::printStackTrace);
  }

  static String getOrientation(JSONObject response) throws Exception {
    return response.getString("orientation");
  }

  /**
   * Example: auto_rotation becomes landscape, so video_file_landscape is read; portrait passes
   * through unchanged.
   */
  static String normalizeOrientation(String orientation) {
    return orientation.equals("auto_rotation") ? "landscape" : orientation;
  }

  static void setOrientation(String orientation) {
    PartnerPromo.orientation = orientation;
  }

  static void noop(String str) {
  }

  static void logOrientation() {
    Log.i(TAG_LOGGER, "orientation: " + orientation);
  }

  /**
   * Seed value with empty standard and video arrays; appendRecord relies on both arrays being
   * present.
   */
  static JSONObject emptyCache() throws Exception {
    return new JSONObject()
      .put(STANDARD, new JSONArray())
      .put(VIDEO_ANDROID, new JSONArray());
  }

  static void initSubjects(JSONObject empty) {
    synced = BehaviorSubject.create(empty);
    cached = BehaviorSubject.create(empty);
  }

  static Boolean isNotNull(String url) {
    return url != null;
  }

  /**
   * Emits the label only when a banner can be picked and its file is cached; otherwise it emits
   * nothing and take(1) waits for the next update.
   */
  static Observable<String> bannerJsonFor(String id) {
    return getBannerJson().map(j -> labelOfBanner(id, j));
  }

  static void publishBannerAvailable(String id) {
    Rx.publish("promo_banner_available", "crosspromo@" + id, "value", Boolean.TRUE);
  }

  static Observable<String> interstitialJsonFor(String id) {
    return getInterstitialJson().map(j -> labelOfVideo(id, j));
  }

  static void publishVideoAvailable(String id) {
    Rx.publish("promo_video_available", "crosspromo@" + id, "value", Boolean.TRUE);
  }

  /**
   * Returns null when no list has been saved yet.
   */
  static String readCachedString(Activity activity) throws Exception {
    return activity.getSharedPreferences(PROMO, Context.MODE_PRIVATE).getString(CACHE, null);
  }

  static Boolean hasCachedValue(String cache) {
    return cache != null;
  }

  static JSONObject parseJson(String cache) throws Exception {
    return new JSONObject(cache);
  }

  static Observable<JSONObject> parseJsonLazy(String cache) {
    return Observable.fromCallable(() -> parseJson(cache));
  }

  static void emitCached(JSONObject ads) {
    cached.onNext(ads);
  }

  /**
   * Writes the current synced value rather than the ads argument. apply() saves in the background
   * and replaces the previously saved list.
   */
  static void saveCache(Activity activity, JSONObject ads) {
    activity.getSharedPreferences(PROMO, Context.MODE_PRIVATE).edit()
      .putString(CACHE, synced.getValue().toString())
      .apply();
  }

  /**
   * Keeps the text before the first /api, so a url of the form host/api/v2/promo gives host.
   * Without /api, indexOf returns -1 and substring throws.
   */
  static void setUrl(String apiUrl) {
    baseUrl = apiUrl.substring(0, apiUrl.indexOf(SUBSTRING_API));
  }

  /**
   * language is the first two letters of the three-letter ISO code in upper case, so eng gives EN.
   */
  static JSONObject buildRequestInfo(Activity activity) throws Exception {
    return new JSONObject()
      .put("inner_id", BuildsParser.getInstance(activity).getInnerId())
      .put("language", Locale.getDefault().getISO3Language().substring(0, 2).toUpperCase())
      ;
  }

  /**
   * Swaps the arguments to fit the map call in syncCache; the nested observable it produces is
   * flattened by identityOf.
   */
  static Observable<JSONObject> parseAdNetsFor(JSONObject response, JSONObject requestInfo) {
    return parseAdNets(requestInfo, response);
  }

  static String toJsonString(JSONObject data) {
    return data.toString();
  }

  /**
   * s.first is the api url and s.second the JSON body; a failed POST is resubscribed through
   * retryDelayed.
   */
  static Observable<String> postWithRetry(Pair<String, String> s) {
    return RxUtils.Network.POST(s.first, s.second)
      .retryWhen(t -> retryDelayed(t));
  }

  // retries every 5 seconds without limit
  static Observable<Long> retryDelayed(Observable<? extends Throwable> attempts) {
    // Each failure is zipped with its attempt number, and concatMap waits out one 5000 ms timer
    // before resubscribing, so attempts never overlap. keepIndex drops the error, so it never
    // reaches the subscriber.
    return attempts
      .zipWith(Observable.range(1, Integer.MAX_VALUE), (t, i) -> keepIndex(t, i))
      .concatMap(PartnerPromo::delayRetry);
  }

  /**
   * millis is the timer's tick, which is always 0, and is not logged.
   */
  static void logRetry(Integer retryCount, Long millis) {
    Logger.w(TAG_LOGGER, "Retry: " + retryCount);
  }

  static Observable<Long> delayRetry(Integer retryCount) {
    return Observable.timer(5000, TimeUnit.MILLISECONDS)
      .doOnNext(time -> PartnerPromo.logRetry(retryCount, time));
  }

  static JSONObject parseResponse(String responseString) throws Exception {
    return new JSONObject(responseString);
  }

  /**
   * fromCallable turns a body that is not JSON into an error of the sync chain.
   */
  static Observable<JSONObject> parseResponseLazy(String body) {
    return Observable.fromCallable(() -> parseResponse(body));
  }

  /**
   * Completes once every record's download observable has completed, which is when syncCache calls
   * notifySynced.
   */
  static Observable<Object> adRecordsFlow(JSONObject syncResponse) {
    return getAdRecords(syncResponse).flatMap(PartnerPromo::downloadRecord)
      ;
  }

  /**
   * flatMap downloads a record's image and video in parallel. Only after both complete is the
   * record appended, on the main thread. A failed download is logged and drops just this record;
   * the other records continue.
   */
  static Observable<Object> downloadRecord(Pair<String, JSONObject> record) {
    return parseAdRecord(record.second).subscribeOn(Schedulers.computation())
      .flatMap(PartnerPromo::downloadPair)
      .observeOn(AndroidSchedulers.mainThread())
      .doOnCompleted(() -> PartnerPromo.appendRecord(record))
      .onErrorResumeNext(t -> PartnerPromo.downloadError(record, t));
  }

  static Observable<Object> downloadPair(Pair<String, String> remoteWithHash) {
    return downloadWithCacheCheck(remoteWithHash).toObservable();
  }

  /**
   * Runs on the main thread, so appends happen one at a time. Re-emitting the same object wakes
   * sourceFlow and the save chain.
   */
  static void appendRecord(Pair<String, JSONObject> record) {
    PartnerPromo.synced.getValue().optJSONArray(record.first).put(record.second);
    synced.onNext(synced.getValue());
  }

  static Observable<JSONObject> downloadError(Pair<String, JSONObject> record, Throwable err) {
    Logger.e(TAG, "error download " + record.first + "\t" + record.second);
    return Observable.empty();
  }

  /**
   * Replaces cached with an object that has no ad arrays, so from then on getAdArray can pick only
   * from synced.
   */
  static void notifySynced() {
    synced.onNext(synced.getValue());
    cached.onNext(new JSONObject());
  }

  /**
   * Example: crosspromo under banner and interstitial gives placements [standard, video]; under
   * interstitial and rewarded_video, distinct leaves a single video. requestInfo is changed in
   * place.
   */
  private static Observable<JSONObject> parseAdNets(JSONObject requestInfo, JSONObject response) {
    return Observable.just("banner", "interstitial", "rewarded_video")
      .map(name -> netFlow(response, name))
      .flatMap(PartnerPromo::identityNet)
      .distinct()
      .doOnNext(PartnerPromo::publishBannerInit)
      .toList()
      .map(types -> PartnerPromo.withPlacementsFlow(requestInfo, types))
      .flatMap(PartnerPromo::identityPlacement);
  }

  static Boolean hasCrosspromoNet(JSONObject response, String name) throws Exception {
    // A name without an array in ad_nets, or a config without ad_nets, has no crosspromo net. Any
    // item whose text contains crosspromo counts.
    JSONObject adNets = response.optJSONObject("ad_nets");
    JSONArray nets = adNets == null ? null : adNets.optJSONArray(name);
    return nets != null && nets.toString().contains("crosspromo");
  }

  /**
   * Emits a placement type only for a name whose net list includes crosspromo. banner maps to
   * standard, while interstitial and rewarded_video both map to video; the init event is published
   * only for the two video kinds.
   */
  static Observable<String> netFlow(JSONObject response, String adNetName) {
    return Observable.fromCallable(() -> hasCrosspromoNet(response, adNetName))
      .filter(PartnerPromo::asBoolean)
      .map(hasNet -> PartnerPromo.bannerTypeName(adNetName, hasNet))
      .map(PartnerPromo::rewardedTypeName)
      .map(PartnerPromo::interstitialTypeName)
      .doOnNext(type -> PartnerPromo.publishRewardedInit(adNetName, type))
      .doOnNext(type -> PartnerPromo.publishInterstitialInit(adNetName, type));
  }

  static String bannerTypeName(String name, Boolean hasNet) {
    return name.equals("banner") ? STANDARD : name;
  }

  static String rewardedTypeName(String name) {
    return name.equals("rewarded_video") ? VIDEO_ANDROID : name;
  }

  static String interstitialTypeName(String name) {
    return name.equals("interstitial") ? VIDEO_ANDROID : name;
  }

  static void publishRewardedInit(String name, String type) {
    if (name.equals("rewarded_video")) {
      Rx.publish("promo_rewarded_init", "crosspromo");
    }
  }

  static void publishInterstitialInit(String name, String type) {
    if (name.equals("interstitial")) {
      Rx.publish("promo_interstitial_init", "crosspromo");
    }
  }

  /**
   * Runs after distinct, so banner init is published at most once per sync.
   */
  static void publishBannerInit(String name) {
    if (name.equals(STANDARD)) {
      Rx.publish("promo_banner_init", "crosspromo", Boolean.TRUE);
    }
  }

  /**
   * Changes and returns the same requestInfo, so the posted body holds inner_id, language and
   * placements.
   */
  static JSONObject withPlacements(JSONObject requestInfo, List<String> types) throws Exception {
    return requestInfo.put("placements", new JSONArray(types));
  }

  static Observable<JSONObject> withPlacementsFlow(JSONObject requestInfo, List<String> types) {
    return Observable.fromCallable(() -> PartnerPromo.withPlacements(requestInfo, types));
  }

  /**
   * A type whose array is a single item with a non-empty error is logged and left out of the
   * result. Each type has its own catch, so the other type and options are still built.
   */
  static JSONObject prepareJson(JSONObject apiResponse) {
    JSONObject preparedResponse = new JSONObject();

    // Add standard banner in preparedResponse
    try {
      if (apiResponse.optJSONArray(STANDARD) != null) {
        int itemsCount = apiResponse.optJSONArray(STANDARD).length();
        // The error check applies only to a one-item array; longer arrays are copied even if some
        // items carry an error.
        if (itemsCount == 1 && !apiResponse.optJSONArray(STANDARD).getJSONObject(0).optString("error").isEmpty()) {
          String errorMessage = apiResponse.optJSONArray(STANDARD).getJSONObject(0).optString("error");
          Logger.d(TAG_LOGGER, errorMessage);
          throw new JSONException(errorMessage);
        } else {
          JSONObject standardJson;
          preparedResponse.put(STANDARD, new JSONArray());
          for (int i = 0; i < itemsCount; i++) {
            standardJson = new JSONObject();
            // Example: if image_320x50 is files/b.png, image becomes baseUrl followed by that
            // path, and image_hash becomes b.png.
            standardJson.put(IMAGE, baseUrl + (standardBannerSize ? apiResponse.optJSONArray(STANDARD).optJSONObject(i).optString("image_320x50") : apiResponse.optJSONArray(STANDARD).optJSONObject(i).optString("image_728x90")));
            standardJson.put(IMAGE + HASH, getHash(standardJson.optString(IMAGE)));

            // priority is stored as text; getItemByOrderWeight reads it back with optInt, so 5
            // stays 5 and a non-numeric value weighs 0.
            standardJson.put(PRIORITY, apiResponse.optJSONArray(STANDARD).optJSONObject(i).optString(PRIORITY));
            standardJson.put(MARKET_URL, apiResponse.optJSONArray(STANDARD).optJSONObject(i).optString(MARKET_URL));
            preparedResponse.optJSONArray(STANDARD).put(standardJson);
          }
        }
      }
    } catch (JSONException e) {
      Logger.d(TAG_LOGGER, "prepareJson error: Json parsing error. Could not add standard banner");
      e.printStackTrace();
    }

    // Add video banner in preparedResponse
    try {
      if (apiResponse.optJSONArray(VIDEO_ANDROID) != null) {
        int itemsCount = apiResponse.optJSONArray(VIDEO_ANDROID).length();
        if (itemsCount == 1
            && !apiResponse.optJSONArray(VIDEO_ANDROID).getJSONObject(0).optString("error").isEmpty()) {
          String errorMessage = apiResponse.optJSONArray(VIDEO_ANDROID).getJSONObject(0).optString("error");
          Logger.d(TAG_LOGGER, errorMessage);
          throw new JSONException(errorMessage);
        } else {
          preparedResponse.put(VIDEO_ANDROID, new JSONArray());
          JSONObject videoJson;
          for (int i = 0; i < itemsCount; i++) {
            // Items with no video for the current orientation are skipped, so the output can be
            // shorter than the input.
            if (checkOrientation(apiResponse.optJSONArray(VIDEO_ANDROID).optJSONObject(i))) {
              videoJson = new JSONObject();
              videoJson.put(IMAGE, baseUrl + apiResponse.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optString(IMAGE));
              videoJson.put(IMAGE + HASH, getHash(apiResponse.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optString(IMAGE)));
              videoJson.put(VIDEO_ANDROID, baseUrl + (apiResponse.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optString("video_file_" + orientation) != null ? apiResponse.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optString("video_file_" + orientation) : ""));
              videoJson.put(VIDEO_ANDROID + HASH, getHash(videoJson.optString(VIDEO_ANDROID)));
              videoJson.put(PRIORITY, apiResponse.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optString(PRIORITY));
              videoJson.put(MARKET_URL, apiResponse.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optString(MARKET_URL));
              videoJson.put(TITLE, apiResponse.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optString(TITLE));
              // A missing votes value becomes 0, and a missing rating becomes 0.0.
              videoJson.put("votes", apiResponse.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optInt("votes"));
              videoJson.put("rating", apiResponse.optJSONArray(VIDEO_ANDROID).optJSONObject(i).optDouble("rating", 0));
              preparedResponse.optJSONArray(VIDEO_ANDROID).put(videoJson);
            }
          }
        }
      }
    } catch (JSONException e) {
      Logger.d(TAG_LOGGER, e.getLocalizedMessage());
      e.printStackTrace();
    }

    // Add options to response
    try {
      // JSONObject.put with a null value removes the key, so a reply without options yields no
      // options entry.
      preparedResponse.put(OPTIONS, apiResponse.optJSONObject(OPTIONS));
    } catch (JSONException e) {
      Logger.d(TAG_LOGGER, e);
      e.printStackTrace();
    }

    return preparedResponse;
  }

  private static boolean checkOrientation(JSONObject video) {
    return video.optString("video_file_" + orientation) != null
           && !video.optString("video_file_" + orientation).equals("");
  }


  /**
   * A type missing from the prepared reply publishes nothing. An empty array publishes a false
   * availability event, and only non-empty arrays yield (type, item) pairs.
   */
  private static Observable<Pair<String, JSONObject>> getAdRecords(JSONObject syncResponse) {
    return Observable.just(STANDARD, VIDEO_ANDROID)
      .filter(type -> hasKey(syncResponse, type))
      .doOnNext(type -> publishEmpty(syncResponse, type))
      .filter(type -> hasItems(syncResponse, type))
      .flatMap(type -> recordsFlow(syncResponse, type));
  }

  static Boolean hasKey(JSONObject syncResponse, String type) {
    return syncResponse.has(type);
  }

  static void publishEmpty(JSONObject syncResponse, String type) {
    if (syncResponse.optJSONArray(type).length() < 1) {
      if (type.equals(STANDARD)) {
        Rx.publish("promo_banner_available", "crosspromo", "value", Boolean.FALSE);
      } else {
        Rx.publish("promo_video_available", "crosspromo", "value", Boolean.FALSE);
      }
    }
  }

  static Boolean hasItems(JSONObject syncResponse, String type) {
    return syncResponse.optJSONArray(type).length() > 0;
  }

  static Observable<Pair<String, JSONObject>> recordsFlow(JSONObject syncResponse, String type) {
    return Observable.just(syncResponse.optJSONArray(type))
      .flatMap(PartnerPromo::arrayItemsFlow)
      .map(record -> pairOf(type, record))
      .doOnNext(PartnerPromo::logRecordType);
  }

  static Observable<JSONObject> arrayItemsFlow(JSONArray array) {
    return Observable.range(0, array.length())
      .map(array::optJSONObject);
  }

  static Pair<String, JSONObject> pairOf(String first, JSONObject second) {
    return Pair.create(first, second);
  }

  static void logRecordType(Pair<String, JSONObject> record) {
    Logger.i(TAG_LOGGER, ": type of ad get record: " + record.first + " " + record.second);
  }

  /**
   * Splits on the platform separator and keeps the last segment, so media/v1.mp4 gives v1.mp4.
   * Files with the same name in different folders share one cache file.
   */
  private static String getHash(String imagePath) {
    String[] segments = imagePath.split(File.separator);
    return segments[segments.length - 1];
  }

  /**
   * The image pair is emitted first. The video pair follows only when the record has a non-empty
   * video url; banner records have none, so they yield only the image.
   */
  private static Observable<Pair<String, String>> parseAdRecord(JSONObject record) {
    return Observable.just(Pair.create(record.optString(IMAGE), record.optString(IMAGE + HASH)))
      .concatWith(Observable.just(record.optString(VIDEO_ANDROID))
                    .filter(PartnerPromo::isNotEmpty)
                    .map(video -> videoPair(record, video)));
  }

  static Boolean isNotEmpty(String video) {
    return !video.isEmpty();
  }

  static Pair<String, String> videoPair(JSONObject record, String video) {
    return Pair.create(video, record.optString(VIDEO_ANDROID + HASH));
  }

  static Observable<JSONObject> getInterstitialJson() {
    return getAdArray(VIDEO_ANDROID).concatMap(PartnerPromo::getRandomAd);
  }

  static Observable<JSONObject> getBannerJson() {
    return getAdArray(STANDARD).concatMap(PartnerPromo::getRandomAd);
  }

  /**
   * Tries synced before cached, and the first array that exists and is non-empty wins. The copy is
   * a snapshot, so later appends to the live array don't change the list being picked from.
   */
  private static Observable<JSONArray> getAdArray(String type) {
    return Observable.just(synced.getValue(), cached.getValue())
      .map(ads -> fieldOf(type, ads))
      .filter(PartnerPromo::isNonEmpty)
      .take(1)
      .flatMap(PartnerPromo::copyOf)
      .subscribeOn(Schedulers.computation());
  }

  static JSONArray fieldOf(String type, JSONObject jsonObject) {
    return jsonObject.optJSONArray(type);
  }

  static Boolean isNonEmpty(JSONArray ar) {
    return ar != null && ar.length() != 0;
  }

  // collects the items into a new array
  static Observable<JSONArray> copyOf(JSONArray array) {
    return Observable.range(0, array.length())
      .map(array::optJSONObject)
      .collect(JSONArray::new, JSONArray::put);
  }


  /**
   * Weighted pick: priorities 2, 3 and 5 total 10, so a draw of 0–1 returns the first item, 2–4
   * the second and 5–9 the third. A single item is returned without a draw, and an empty array
   * throws. A total of 0 or less makes nextInt throw IllegalArgumentException.
   */
  public static JSONObject getItemByOrderWeight(JSONArray array) throws JSONException {
    int itemsCount = array.length();
    if (itemsCount <= 1) {
      return array.getJSONObject(0);
    }
    int totalSum = getTotalSum(array);
    Random random = new Random();
    int randomNumber = random.nextInt(totalSum);
    int sum = 0;
    for (int i = 0; i < array.length(); i++) {
      sum += array.getJSONObject(i).optInt(PRIORITY);
      if (randomNumber < sum) {
        return array.getJSONObject(i);
      }
    }
    return array.getJSONObject(array.length() - 1);
  }

  private static int getTotalSum(JSONArray array) throws JSONException {
    int totalSum = 0;
    for (int i = 0; i < array.length(); i++) {
      totalSum = totalSum + array.getJSONObject(i).optInt(PRIORITY);
    }
    return totalSum;
  }

  /**
   * Draws only once; if the chosen ad's files are not cached, nothing is emitted rather than
   * trying another ad.
   */
  static Observable<JSONObject> getRandomAd(JSONArray ads) {
    return Observable.fromCallable(() -> pickWeighted(ads))
      .flatMap(PartnerPromo::adFlow);
  }

  static JSONObject pickWeighted(JSONArray array) throws Exception {
    return getItemByOrderWeight(array);
  }

  // emits the ad only if all of its files are cached
  static Observable<JSONObject> adFlow(JSONObject record) {
    // all() becomes false as soon as one file is missing, and the filter then drops the result;
    // withFlag returns the record unchanged.
    return parseAdRecord(record).flatMapSingle(PartnerPromo::checkExists)
      .all(PartnerPromo::secondValue)
      .filter(PartnerPromo::passBoolean)
      .map(isExists -> withFlag(record, isExists));
  }

  static Boolean secondValue(Pair<File, Boolean> fileExists) {
    return fileExists.second;
  }

  /**
   * Only the hash is used, so the file is looked up as cachePath/hash regardless of the remote
   * url.
   */
  static Single<Pair<File, Boolean>> checkExists(Pair<String, String> remoteWithHash) {
    return Single.just(remoteWithHash.second)
      .map(PartnerPromo::fileIn)
      .map(PartnerPromo::existsPair);
  }

  static File fileIn(String hash) {
    return new File(cachePath, hash);
  }

  static Pair<File, Boolean> existsPair(File file) {
    return Pair.create(file, file.exists());
  }

  /**
   * Downloads only when the cache file is missing; an existing file completes at once.
   */
  private static Completable downloadWithCacheCheck(Pair<String, String> remoteWithHash) {
    return checkExists(remoteWithHash).toObservable()
      .filter(PartnerPromo::notExists)
      .flatMapCompletable(local -> downloadFile(remoteWithHash, local), false, 1)
      .toCompletable();
  }

  static Boolean notExists(Pair<File, Boolean> fileExists) {
    return !fileExists.second;
  }

  static Completable downloadFile(Pair<String, String> remote, Pair<File, Boolean> local) {
    return RxUtils.Network.download(remote.first, local.first);
  }

  /**
   * Both label methods ignore the ad, so the event id depends only on which subject changed.
   */
  static String labelOfBanner(String id, JSONObject banner) {
    return id;
  }

  static String labelOfVideo(String id, JSONObject video) {
    return id;
  }

  static Integer keepIndex(Throwable error, Integer index) {
    return index;
  }

  static Boolean asBoolean(Boolean hasNet) {
    return hasNet;
  }

  static Boolean passBoolean(Boolean allExist) {
    return allExist;
  }

  static JSONObject withFlag(JSONObject record, Boolean isExists) {
    return record;
  }

  static Observable<String> identityNet(Observable<String> net) {
    return net;
  }

  static Observable<JSONObject> identityPlacement(Observable<JSONObject> requestInfo) {
    return requestInfo;
  }

  static Observable<JSONObject> identityOf(Observable<JSONObject> requestInfo) {
    return requestInfo;
  }

  static String cacheLabel(JSONObject ads) {
    return "Cache";
  }

  static String syncLabel(JSONObject ads) {
    return "Sync";
  }
}
