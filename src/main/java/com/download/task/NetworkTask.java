/*
 * Runs one form-encoded HTTP POST on whichever thread calls run(), and reports progress to its
 * NetworkTaskManager through notifyState. Callers fill params with putParam, set url, token and
 * attach, and must set a manager with setCore for any report to arrive. run marks the task running
 * (state 11), calls executeRequest, then reports again with state 0 after HTTP 200 or -1
 * otherwise, with the body in webContent. requestStop detaches the manager and flags the task, so
 * a later run returns at once. Tasks are equal when taskId and token match; toBundle and the
 * Bundle constructor carry the scalar fields but not params or attach.
 */
package com.download.task;

import android.os.Bundle;
import android.os.SystemClock;

import com.app.cache.Logger;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class NetworkTask implements Runnable {
  public int taskId = -1;
  public boolean isRun = false;
  /**
   * 10 until run, 11 while the request is in flight, 0 after HTTP 200, -1 after any failure.
   */
  public int state = 10;
  public String token = null;
  public String verify = null;
  public boolean isContinQueue = false;
  public boolean isReqStop = false;
  public String url;
  private String jsonStr;
  public String webContent;
  /**
   * Caller's object carried with the task and matched by NetworkSender.cancelTaskFor; it is not
   * written to a Bundle.
   */
  public Object attach;
  /**
   * -1 means not run, an unexpected error or another HTTP code, 200/404/500 are HTTP codes, and
   * 900 to 903 are transport failures.
   */
  private int webStatus = -1;

  protected NetworkTaskManager core;
  /**
   * Form fields by name; keys and values must be Strings because executeRequest casts them.
   */
  private Map params = new HashMap();

  public NetworkTask(int taskId) {
    this.taskId = taskId;
  }

  public NetworkTask(int taskId, String url) {
    this.taskId = taskId;
    this.url = url;
  }

  /**
   * Rebuilds a task from toBundle output; params, attach and core are not restored, so the result
   * has an empty params map and no manager.
   */
  public NetworkTask(Bundle b) {
    url = b.getString("url");
    jsonStr = b.getString("jsonStr");
    webContent = b.getString("web_content");
    token = b.getString("token");
    state = b.getInt("state");
    verify = b.getString("verify");
    taskId = b.getInt("task_id", -1);
    webStatus = b.getInt("web_status", -1);
    isRun = b.getBoolean("is_run");
    isContinQueue = b.getBoolean("is_contin_queue");
    isReqStop = b.getBoolean("is_req_stop");
  }

  /**
   * Copies every field except core; params go into a new Hashtable, while attach refers to the
   * same object.
   */
  public NetworkTask(NetworkTask obj) {
    taskId = obj.taskId;
    url = obj.url;
    jsonStr = obj.jsonStr;
    verify = obj.verify;
    if (obj.params != null) {
      params = new Hashtable();
      if ((obj.params != null) && (obj.params.size() > 0)) {
        params.putAll(obj.params);
      }
    }
    state = obj.state;
    isRun = obj.isRun;
    webContent = obj.webContent;
    webStatus = obj.webStatus;
    attach = obj.attach;
    token = obj.token;
    isContinQueue = obj.isContinQueue;
    isReqStop = obj.isReqStop;
  }

  public Bundle toBundle() {
    Bundle b = new Bundle();
    b.putString("url", url);
    b.putString("jsonStr", jsonStr);
    b.putString("web_content", webContent);
    b.putString("token", token);
    b.putInt("state", state);
    b.putString("verify", verify);
    b.putInt("task_id", taskId);
    b.putInt("web_status", webStatus);
    b.putBoolean("is_run", isRun);
    b.putBoolean("is_contin_queue", isContinQueue);
    b.putBoolean("is_req_stop", isReqStop);
    return b;
  }

  private boolean executeRequest() {
    // Needs url, params and isRun; run sets isRun before calling, so a direct call on a fresh task
    // ends at -1 without sending anything.
    if ((url == null) || (params == null) || (!this.isRun)) {
      webStatus = -1;
    } else {
      // Clears the previous outcome so a rerun never reports an old body or status.
      state = -1;
      webContent = null;
      webStatus = -1;
      Logger.error("URL: " + url);
      DefaultHttpClient client = new DefaultHttpClient();
      HttpPost post = new HttpPost(url);
      List paramsList = new ArrayList();
      for (Object k : params.keySet()) {
        String key = (String) k;
        String v = (String) params.get(key);
        paramsList.add(new BasicNameValuePair(key, v));
        Logger.error(key + "|" + v);
      }
      Logger.error("jsonKey : " + params.toString());
      try {
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramsList, "UTF-8");
        post.setEntity(entity);
      } catch (UnsupportedEncodingException e1) {
        e1.printStackTrace();
      }
      try {
        // Both the socket read timeout and the connect timeout are 10000 ms.
        client.getParams().setIntParameter("http.socket.timeout", 10000);
        client.getParams().setIntParameter("http.connection.timeout", 10000);
        HttpResponse httpResponse = client.execute(post);
        int statusCode = httpResponse.getStatusLine().getStatusCode();
        HttpEntity entity = httpResponse.getEntity();
        if (entity != null) {
          webContent = EntityUtils.toString(entity);
          if (webContent != null) Logger.error("res content: " + webContent);
        }
        // Any status other than 200, 404 or 500 leaves webStatus at -1. Only 200 ever counts as
        // success.
        switch (statusCode) {
          case 200:
            webStatus = statusCode;
            break;
          case 404:
          case 500:
            webStatus = statusCode;
        }
      } catch (ClientProtocolException e) {
        webStatus = 900;
      } catch (ConnectTimeoutException e) {
        webStatus = 901;
      } catch (InterruptedIOException e) {
        webStatus = 902;
      } catch (IOException e) {
        webStatus = 903;
      } catch (Exception e) {
        webStatus = -1;
      }
      // Shut down after every attempt, successful or not, since each task creates its own client.
      client.getConnectionManager().shutdown();
      Logger.error("server connect error" + webStatus);
      if (webStatus == 200) {
        state = 0;
        return true;
      }
      // On failure any error body is logged and cleared, so getWebContent returns null after every
      // non-200 outcome.
      if (webContent != null) {
        Logger.error("Network Error: " + webContent);
        webContent = null;
      }
    }
    state = -1;

    return false;
  }

  @Override
  public String toString() {
    return "NetworkTask [mWebStatus="
        + webStatus
        + ", taskId="
        + taskId
        + ", isRun="
        + isRun
        + " url="
        + url
        + ", verify="
        + verify
        + ", jsonStr="
        + jsonStr
        + ", attach="
        + attach
        + ", webContent="
        + webContent
        + ", state="
        + state
        + ", token="
        + token
        + ", jsonKey="
        + params
        + "]";
  }

  public final String getParam(String key) {
    if (params == null) return null;
    return (String) params.get(key);
  }

  /**
   * Reports only while isRun is set and a manager is present; after requestStop core is null, so
   * no further callbacks reach the manager.
   */
  protected void notifyState() {
    Logger.error("send message: " + taskId + " state: " + state);
    NetworkTaskManager manager = core;
    if (isRun && manager != null) {
      manager.onTaskStatus(state, this);
    }
  }

  public void setCore(NetworkTaskManager core) {
    this.core = core;
  }

  /**
   * A Hashtable cannot hold null values, so null becomes an empty string; a repeated key
   * overwrites the earlier value.
   */
  public final void putParam(String key, String value) {
    if (params == null) {
      params = new Hashtable();
    }
    if (value == null) {
      value = "";
    }
    params.put(key, value);
  }

  public void requestStop() {
    Logger.error("Network Task REQ STOP");
    core = null;
    isRun = false;
    isReqStop = true;
  }

  /**
   * Only taskId and token count, so two id 0 tasks with token checkmsg:0pkg are equal whatever
   * their params or url; hashCode uses the same two fields.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null) {
      return false;
    }
    if (getClass() != o.getClass()) {
      return false;
    }
    NetworkTask other = (NetworkTask) o;
    if (taskId != other.taskId) {
      return false;
    }

    if (token == null) {
      if (other.token != null) {
        return false;
      }
    } else if (!token.equals(other.token)) {
      return false;
    }
    return true;
  }

  public final String getWebContent() {
    return webContent;
  }

  public final int getState() {
    return state;
  }

  /**
   * False once requestStop has run, even if isRun was restored as true from a Bundle.
   */
  public final boolean isRunning() {
    return (isRun) && (!isReqStop);
  }

  @Override
  public int hashCode() {
    int prime = 31;
    int result = 1;
    result = prime * result + taskId;
    result = prime * result + (token == null ? 0 : token.hashCode());
    return result;
  }

  @Override
  public void run() {
    if (isReqStop) {
      Logger.warn("HAS REQ STOP");
      return;
    }
    // For a fresh task isRun is still false here, so the -1 state set below is not delivered by
    // notifyState.
    if (url == null) {
      state = -1;
      notifyState();
      return;
    }
    // isRun must be set before notifyState, which ignores tasks that are not running.
    isRun = true;
    state = 11;
    notifyState();
    if (params == null) {
      params = new HashMap();
    }
    long bt = SystemClock.uptimeMillis();
    // The outcome reaches the manager through state and webStatus in the notifyState call that
    // follows.
    executeRequest();
    Logger.debug("EXE TIME: " + (SystemClock.uptimeMillis() - bt) + " STATUS: " + webStatus);
    Logger.info("WEB RES: " + webContent);
    notifyState();
  }
}
