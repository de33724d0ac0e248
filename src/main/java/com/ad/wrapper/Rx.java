package com.ad.wrapper;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * The wrapper's event bus. Each event is a JSONObject with its name under "event", its source
 * under "source" and its value, if any, under its key ("value" unless one is given). It reaches
 * the subscribers the app has when it is published, on the publishing thread.
 */
public final class Rx {
  private static final Subject<JSONObject, JSONObject> BUS =
      PublishSubject.<JSONObject>create().toSerialized();

  private Rx() {
  }

  public static Observable<JSONObject> events() {
    return BUS.asObservable();
  }

  public static void publish(String event, String source) {
    publish(event, source, null, null);
  }

  public static void publish(String event, String source, Object value) {
    publish(event, source, "value", value);
  }

  public static void publish(String event, String source, String key, Object value) {
    try {
      JSONObject data = new JSONObject().put("event", event).put("source", source);
      BUS.onNext(key == null ? data : data.put(key, value));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
