/*
 * Shows the app's side of the module against a server started separately on the port in the
 * promo.port property, 8080 by default. It prints every bus event and records the names of those
 * whose value is true, then syncs with a landscape config. The main looper is idled every 100 ms
 * until both banner and video are announced ready or 60 seconds pass, and then the module's banner
 * and video picks are printed.
 */
package com.ad.crosspromo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ad.wrapper.Rx;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's side of the module, run in Robolectric against the stand-in server of stubs/:
 * java stubs/PromoApiServer.java 8080 &amp; mvn -q test -Dtest=PromoExample -Dpromo.port=8080
 */
@RunWith(RobolectricTestRunner.class)
public class PromoExample {
  @Test
  public void run() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Set<String> ready = new HashSet<>();
    Rx.events().subscribe(event -> {
      System.out.println("event: " + event);
      // optBoolean gives false for a missing or non-boolean value, so only true events are
      // recorded.
      if (event.optBoolean("value")) {
        ready.add(event.optString("event"));
      }
    });

    JSONArray crosspromo = new JSONArray().put("crosspromo");
    JSONObject config = new JSONObject()
        .put("orientation", "landscape")
        .put("crosspromo_url",
            "http://localhost:" + System.getProperty("promo.port", "8080") + "/api/sync")
        .put("ad_nets", new JSONObject().put("banner", crosspromo)
            .put("interstitial", crosspromo).put("rewarded_video", crosspromo));
    PartnerPromo.syncCache(activity, config, true);

    long end = System.currentTimeMillis() + 60000;
    while (System.currentTimeMillis() < end
        && !(ready.contains("promo_banner_available") && ready.contains("promo_video_available"))) {
      // Robolectric holds what is posted to the main looper until it is idled, so the sync's
      // main-thread steps run only here.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
    }
    // firstOrDefault(null) prints null when the module has no pick.
    System.out.println("banner: " + PartnerPromo.getBannerJson().toBlocking().firstOrDefault(null));
    System.out.println("video: "
        + PartnerPromo.getInterstitialJson().toBlocking().firstOrDefault(null));
  }
}
