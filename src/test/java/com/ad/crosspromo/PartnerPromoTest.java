/*
 * Tests PartnerPromo's sync against a local HTTP server from stubs.PromoApiServer on a free port.
 * setUp points RxJava's io and computation schedulers at the trampoline, records every bus event
 * as "event source value", and picks the port; tearDown undoes all three. Most tests start the
 * server with a catalogue and call syncCache through sync(), which idles the main looper. They
 * then check the POST body the server kept, the JSON stored under "cache" in the "promo"
 * preferences, the files named through PartnerPromo.fileIn, and the events. The weighted-choice
 * tests call getItemByOrderWeight directly, with no server.
 */
package com.ad.crosspromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.ad.wrapper.Rx;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rx.Subscription;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import stubs.PromoApiServer;

/**
 * Runs PartnerPromo against the stand-in API server of stubs/. The io and computation work runs on
 * the calling thread, so each sync ends within its test; what the module posts to the main thread
 * runs when the test idles the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerPromoTest {
  /**
   * A relative path resolves against the working directory, so the tests expect to run from the
   * project root.
   */
  private static final Path DEFAULT_CATALOGUE = Paths.get("stubs/promo/catalogue.json");

  /**
   * Holds the catalogues and files written by catalogue(); the rule deletes it after each test.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * A missing value prints as "null", as in the interstitial and rewarded init events.
   */
  private final List<String> events = new ArrayList<>();
  private Activity activity;
  private Subscription subscription;
  private HttpServer server;
  private int port;

  @Before
  public void setUp() throws IOException {
    // With the trampoline, work scheduled on io or computation runs on the calling thread, so the
    // network and file steps finish inside syncCache.
    RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.trampoline());
    RxJavaHooks.setOnComputationScheduler(scheduler -> Schedulers.trampoline());
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Subscribed before any sync, so the init events are caught too.
    subscription = Rx.events().subscribe(e -> events.add(
        e.optString("event") + " " + e.optString("source") + " " + e.opt("value")));
    // Port 0 lets the system pick a free port; the socket is closed again so the server can bind
    // that port, even when it starts later.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
  }

  @After
  public void tearDown() {
    // The bus is static, so without this a later test would keep adding to this instance's list.
    subscription.unsubscribe();
    RxJavaHooks.reset();
    // Null when a test never starts a server, as the weighted-choice tests do.
    if (server != null) {
      server.stop(0);
    }
  }

  @Test
  public void syncPostsThePlacementsAndStoresEveryDownloadedAd() throws Exception {
    server = PromoApiServer.start(port, DEFAULT_CATALOGUE);
    sync("landscape", true);

    // The module's POST body: its inner_id, its language and the placements asked for.
    JSONObject request = new JSONObject(PromoApiServer.lastRequest);
    assertEquals("crosspromo_example", request.getString("inner_id"));
    assertEquals("EN", request.getString("language"));
    // Banner maps to the "standard" placement, and interstitial and rewarded share "video".
    assertEquals("[\"standard\",\"video\"]", request.getJSONArray("placements").toString());
    JSONObject stored = stored();
    assertEquals(2, stored.getJSONArray("standard").length());
    assertEquals(2, stored.getJSONArray("video").length());
    // Landscape with the standard banner size needs the 320x50 images, the video item's image and
    // the landscape videos.
    for (String name : new String[] {"banner_blue_320x50.png", "banner_orange_320x50.png",
        "video_green.png", "video_green_landscape.mp4", "video_purple_landscape.mp4"}) {
      assertTrue(name, PartnerPromo.fileIn(name).exists());
    }
    // The portrait video is left out when the orientation is landscape.
    assertFalse(PartnerPromo.fileIn("video_green_portrait.mp4").exists());
  }

  @Test
  public void aNetMissingFromTheConfigIsLeftOutAndTheOthersSync() throws Exception {
    server = PromoApiServer.start(port, DEFAULT_CATALOGUE);
    JSONObject config = config("landscape");
    // With no banner entry in ad_nets, only the video placement is asked for and stored.
    config.getJSONObject("ad_nets").remove("banner");
    PartnerPromo.syncCache(activity, config, true);
    shadowOf(Looper.getMainLooper()).idle();

    JSONObject request = new JSONObject(PromoApiServer.lastRequest);
    assertEquals("[\"video\"]", request.getJSONArray("placements").toString());
    assertEquals(2, stored().getJSONArray("video").length());
  }

  @Test
  public void eventsTellTheAppThePlacementsAndWhenAdsAreReady() throws Exception {
    server = PromoApiServer.start(port, DEFAULT_CATALOGUE);
    sync("landscape", true);

    // List equality checks the order too: all three init events come first, then one available
    // event per kind from the "crosspromo@Sync" source.
    assertEquals(List.of("promo_banner_init crosspromo true",
        "promo_interstitial_init crosspromo null",
        "promo_rewarded_init crosspromo null",
        "promo_banner_available crosspromo@Sync true",
        "promo_video_available crosspromo@Sync true"), events);
  }

  @Test
  public void theLastRunsAdsAreOfferedBeforeTheNewSyncEnds() throws Exception {
    server = PromoApiServer.start(port, DEFAULT_CATALOGUE);
    sync("landscape", true);
    events.clear();

    // Before the looper is idled, the ads kept by the last run are already announced from
    // "crosspromo@Cache".
    PartnerPromo.syncCache(activity, config("landscape"), true);
    assertEquals(List.of("promo_banner_available crosspromo@Cache true",
        "promo_video_available crosspromo@Cache true"), available());
    // Idling lets the new sync finish inside this test.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void theLastRunsAdsWithoutTheirFilesAreNotOffered() throws Exception {
    server = PromoApiServer.start(port, DEFAULT_CATALOGUE);
    sync("landscape", true);
    assertTrue(PartnerPromo.fileIn("banner_blue_320x50.png").delete());
    assertTrue(PartnerPromo.fileIn("banner_orange_320x50.png").delete());
    events.clear();

    PartnerPromo.syncCache(activity, config("landscape"), true);
    // With both banner images gone, only the cached video is offered at once.
    assertEquals(List.of("promo_video_available crosspromo@Cache true"), available());
    shadowOf(Looper.getMainLooper()).idle();
    // After the sync the banner is announced from "@Sync", while the video, already offered from
    // the cache, is not announced again.
    assertEquals(List.of("promo_video_available crosspromo@Cache true",
        "promo_banner_available crosspromo@Sync true"), available());
  }

  @Test
  public void bannerPickIsABannerWhoseImageIsOnDisk() throws Exception {
    server = PromoApiServer.start(port, DEFAULT_CATALOGUE);
    sync("landscape", true);

    // The banner JSON's image_hash names its file in the module's folder.
    JSONObject banner = PartnerPromo.getBannerJson().toBlocking().single();
    assertTrue(banner.getString("image").endsWith("_320x50.png"));
    assertTrue(PartnerPromo.fileIn(banner.getString("image_hash")).exists());
    assertTrue(PartnerPromo.fileIn("banner_blue_320x50.png").delete());
    assertTrue(PartnerPromo.fileIn("banner_orange_320x50.png").delete());
    // With no banner image on disk the observable emits nothing, so singleOrDefault gives null.
    assertNull(PartnerPromo.getBannerJson().toBlocking().singleOrDefault(null));
  }

  @Test
  public void wideBannersTakeThe728x90Image() throws Exception {
    server = PromoApiServer.start(port, DEFAULT_CATALOGUE);
    // Passing false for isStandardBannerSize makes the sync take the 728x90 images.
    sync("landscape", false);

    assertTrue(PartnerPromo.fileIn("banner_blue_728x90.png").exists());
    assertTrue(PartnerPromo.getBannerJson().toBlocking().single().getString("image")
        .endsWith("_728x90.png"));
  }

  @Test
  public void videoPickHasTheOrientationsVideoAndItsImageOnDisk() throws Exception {
    server = PromoApiServer.start(port, DEFAULT_CATALOGUE);
    sync("portrait", true);

    // In portrait the pick carries the portrait video; both of its files are on disk.
    JSONObject video = PartnerPromo.getInterstitialJson().toBlocking().single();
    assertTrue(video.getString("video").endsWith("_portrait.mp4"));
    assertTrue(PartnerPromo.fileIn(video.getString("video_hash")).exists());
    assertTrue(PartnerPromo.fileIn(video.getString("image_hash")).exists());
  }

  @Test
  public void autoRotationTakesLandscapeFilesAndLeavesOutItemsWithoutOne() throws Exception {
    // Item a has only a portrait video and item b only a landscape one, and each served file's
    // content is its own name.
    server = PromoApiServer.start(port, catalogue("{\"video\": ["
        + "{\"image\": \"/files/a.png\", \"video_file_portrait\": \"/files/a_p.mp4\"},"
        + "{\"image\": \"/files/b.png\", \"video_file_landscape\": \"/files/b_l.mp4\"}]}",
        "a.png", "a_p.mp4", "b.png", "b_l.mp4"));
    sync("auto_rotation", true);

    // Auto-rotation takes landscape files, so only item b is stored.
    assertEquals(1, stored().getJSONArray("video").length());
    assertEquals("b_l.mp4", PartnerPromo.getInterstitialJson().toBlocking().single()
        .getString("video_hash"));
  }

  @Test
  public void weightedChoiceFollowsPriority() throws Exception {
    // A priority given as the string "3" weighs 3, so the second item should win about 3/4 of 4000
    // draws, 3000 within 200.
    JSONArray items = new JSONArray("[{\"priority\": 1}, {\"priority\": \"3\"}]");
    int second = 0;
    for (int i = 0; i < 4000; i++) {
      // Compared by identity, because the method returns the array's own element.
      if (PartnerPromo.getItemByOrderWeight(items) == items.get(1)) {
        second++;
      }
    }
    assertEquals(3000, second, 200);
  }

  @Test
  public void weightedChoiceOfOneZeroPriorityOrNoItem() throws Exception {
    JSONArray one = new JSONArray("[{\"priority\": 0}]");
    // A single item is returned even with priority 0.
    assertEquals(one.get(0), PartnerPromo.getItemByOrderWeight(one));
    JSONArray zero = new JSONArray("[{\"priority\": 0}, {\"priority\": 2}]");
    // Beside a priority of 2, the zero-priority item is never drawn in 200 tries.
    for (int i = 0; i < 200; i++) {
      assertEquals(zero.get(1), PartnerPromo.getItemByOrderWeight(zero));
    }
    try {
      PartnerPromo.getItemByOrderWeight(new JSONArray());
      fail();
    } catch (JSONException expected) {
      // an empty array has no item
    }
  }

  @Test
  public void aFailedPostIsSentAgainAfterFiveSeconds() throws Exception {
    // The server starts a second after the sync begins, so the first POST cannot connect.
    Thread late = new Thread(() -> {
      try {
        Thread.sleep(1000);
        server = PromoApiServer.start(port, DEFAULT_CATALOGUE);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    late.start();
    long start = System.currentTimeMillis();
    // The test expects sync() to return only after the POST is sent again, at least five seconds
    // after the start.
    sync("landscape", true);
    // The join also makes the other thread's write to server visible before tearDown stops it.
    late.join();

    assertTrue(System.currentTimeMillis() - start >= 5000);
    assertEquals(2, stored().getJSONArray("standard").length());
  }

  @Test
  public void aLoneErrorSkipsItsKindAndAnEmptyArrayAnnouncesFalse() throws Exception {
    // A standard array holding only an error gives no banner event, and the empty video array
    // announces false.
    server = PromoApiServer.start(port, catalogue("{\"standard\": [{\"error\": \"no fill\"}],"
        + " \"video\": []}"));
    sync("landscape", true);

    // The false event's source is plain "crosspromo", without "@Sync" or "@Cache".
    assertEquals(List.of("promo_video_available crosspromo false"), available());
  }

  @Test
  public void anAdWhoseFileCannotBeDownloadedIsDroppedAndTheOthersGoOn() throws Exception {
    // gone.png is not written, so the server answers 404 for it, although its item has the higher
    // priority.
    server = PromoApiServer.start(port, catalogue("{\"standard\": ["
        + "{\"image_320x50\": \"/files/gone.png\", \"priority\": 5},"
        + "{\"image_320x50\": \"/files/here.png\", \"priority\": 1}]}", "here.png"));
    sync("landscape", true);

    JSONArray stored = stored().getJSONArray("standard");
    assertEquals(1, stored.length());
    assertEquals("here.png", stored.getJSONObject(0).getString("image_hash"));
    // The failed download leaves no file, and the other banner is still stored and announced.
    assertFalse(PartnerPromo.fileIn("gone.png").exists());
    assertEquals(List.of("promo_banner_available crosspromo@Sync true"), available());
  }

  /**
   * One net, "crosspromo", for banner, interstitial and rewarded_video, and the server's /api/sync
   * URL on the chosen port.
   */
  private JSONObject config(String orientation) throws JSONException {
    JSONArray crosspromo = new JSONArray().put("crosspromo");
    return new JSONObject()
        .put("orientation", orientation)
        .put("crosspromo_url", "http://localhost:" + port + "/api/sync")
        .put("ad_nets", new JSONObject().put("banner", crosspromo)
            .put("interstitial", crosspromo).put("rewarded_video", crosspromo));
  }

  private void sync(String orientation, boolean isStandardBannerSize) throws JSONException {
    PartnerPromo.syncCache(activity, config(orientation), isStandardBannerSize);
    // Runs what the module posted to the main thread, so results are stored before the assertions.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private JSONObject stored() throws JSONException {
    // The JSON the module kept under "cache" in the "promo" preferences.
    return new JSONObject(activity.getSharedPreferences("promo", Context.MODE_PRIVATE)
        .getString("cache", null));
  }

  private List<String> available() {
    List<String> available = new ArrayList<>(events);
    // Keeps only the "_available " events, in their order.
    available.removeIf(event -> !event.contains("_available "));
    return available;
  }

  /** Writes a catalogue of the test's own and the files that it serves. */
  private Path catalogue(String json, String... files) throws IOException {
    for (String name : files) {
      // Each file's content is its own name, in the catalogue's folder, from which the server
      // serves /files/ requests.
      Files.write(new File(folder.getRoot(), name).toPath(), name.getBytes());
    }
    return Files.write(new File(folder.getRoot(), "catalogue.json").toPath(), json.getBytes());
  }
}
