/*
 * Subclasses supply the result class and implement doFinal. Each exec call runs its own AsyncTask
 * that posts the parameters as a UTF-8 form to the address Config gives for the action id, using
 * HttpUtil's client and headers, and parses the answer with Gson. Every running task is kept in a
 * static list that all instances share. A task removes itself when it finishes or is cancelled,
 * and clearResource cancels whatever remains.
 */
package com.elvania.crm.util;

import android.content.Context;
import android.os.AsyncTask;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.storage.MainApplication;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;

/**
 * A form post of an action done in the background with the plain HTTP client; the JSON answer is
 * read as the result type and handed to doFinal on the main thread, or doReset is called when the
 * request failed.
 */
public abstract class RequestTaskUtil<T> {

    /**
     * clearResource holds this wrapper's own lock while it copies and clears the list.
     */
    private static final List<AsyncTask<?, ?, ?>> RUNNING = Collections.synchronizedList(new ArrayList<AsyncTask<?, ?, ?>>());

    private final Class<T> resultClass;
    private final Context context;
    private final int actionId;

    public RequestTaskUtil(Class<T> resultClass, Context context, int actionId) {
        this.resultClass = resultClass;
        this.context = context;
        this.actionId = actionId;
    }

    /**
     * Called with the server's answer.
     */
    public abstract void doFinal(T result);

    /**
     * Called when the request failed or was cancelled.
     */
    protected void doReset() {
    }

    /**
     * Sends the parameters.
     */
    public void exec(final List<NameValuePair> params) {
        AsyncTask<Void, Void, T> task = new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... voids) {
                try {
                    HttpPost httpPost = new HttpPost(Config.getAction(actionId));
                    HttpUtil.addHeaders(httpPost, false);
                    // A null parameter list sends an empty form body.
                    httpPost.setEntity(new UrlEncodedFormEntity(params == null ? new ArrayList<NameValuePair>() : params, "UTF-8"));
                    String json = HttpUtil.getResponseText(HttpUtil.getHttpClient().execute(httpPost));
                    // Empty text, a JSON null, a request failure and a parse failure all end as
                    // null, so doReset cannot tell these cases apart.
                    return json == null ? null : new Gson().fromJson(json, resultClass);
                } catch (Exception e) {
                    MainApplication.logger.error(Utils.getStackTrace(e));
                    return null;
                }
            }

            @Override
            protected void onPostExecute(T result) {
                // Runs on the main thread, so doFinal and doReset may touch views.
                RUNNING.remove(this);
                if (result != null) {
                    doFinal(result);
                } else {
                    doReset();
                }
            }

            @Override
            protected void onCancelled() {
                RUNNING.remove(this);
                doReset();
            }
        };
        // Registered before execute, so clearResource can reach a task even while it is still
        // queued.
        RUNNING.add(task);
        task.execute();
    }

    /**
     * Cancels every request still running (at logout).
     */
    public static void clearResource() {
        synchronized (RUNNING) {
            for (AsyncTask<?, ?, ?> task : new ArrayList<AsyncTask<?, ?, ?>>(RUNNING)) {
                task.cancel(true);
            }
            // Tasks whose onCancelled runs later find themselves already removed, and their remove
            // does nothing.
            RUNNING.clear();
        }
    }
}
