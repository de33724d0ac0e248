package com.ssd.ssdconfigsparser;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's builds config, the JSON file {@value #CONFIG_FILE} in its assets. It is read once; a
 * missing or broken file is thrown to the caller and read again on the next call.
 */
public final class BuildsParser {
  static final String CONFIG_FILE = "builds.json";

  private static BuildsParser instance;

  private final JSONObject config;

  private BuildsParser(JSONObject config) {
    this.config = config;
  }

  public static synchronized BuildsParser getInstance(Context context)
      throws IOException, JSONException {
    if (instance == null) {
      instance = new BuildsParser(new JSONObject(read(context.getAssets().open(CONFIG_FILE))));
    }
    return instance;
  }

  private static String read(InputStream in) throws IOException {
    try (InputStream stream = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = stream.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
      return out.toString("UTF-8");
    }
  }

  public String getInnerId() throws JSONException {
    return config.getString("inner_id");
  }
}
