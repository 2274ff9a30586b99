/*
 * Sends each line as a JSON POST with dataString and userId fields, error lines to errorURL and
 * action lines to usageURL; no timestamp is added. Sends run on the inherited single-thread
 * executor, queued behind report-formatting tasks, and debug mode drops them.
 */
package com.huawei.code.ast.usagedata.impl;

import com.google.gson.JsonObject;
import com.huawei.code.complete.util.DebugUtil;
import com.huawei.code.complete.util.GUIDProvider;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.LoggerFactory;

public class UsageDataRESTReporter extends AbstractUsageDataReporter {

    private final String usageURL;

    private final String errorURL;

    /**
     * Counts sends that are queued or running; each increment is undone either in the task's
     * finally block or in the drop branch.
     */
    private final AtomicInteger guard = new AtomicInteger(0);

    public UsageDataRESTReporter(@Nullable String usageURL, @Nullable String errorURL) {
        this.usageURL = usageURL;
        this.errorURL = errorURL;
        // Session start mark
        reportActionString("-------Session started--------");
    }

    protected void sendStrToURL(String message, String url) {
        // In debug mode nothing is sent and the guard is left untouched.
        if (DebugUtil.isDebug()) {
            return;
        }
        // Caps outstanding sends at 99: with 99 pending, the next increment returns 100, fails the
        // test and that message is dropped.
        if (guard.incrementAndGet() < 100) {
            executorService.execute(() -> {
                try {
                    HttpPost post = new HttpPost(url);
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("dataString", message);
                    jsonObject.addProperty("userId", GUIDProvider.getGUID().toString());
                    StringEntity requestEntity = new StringEntity(jsonObject.toString(), ContentType.APPLICATION_JSON);
                    post.setEntity(requestEntity);
                    // A fresh client per message, closed together with the response after the body
                    // is read.
                    try (CloseableHttpClient httpClient = HttpClients.createDefault();
                         CloseableHttpResponse response = httpClient.execute(post);
                    ) {
                        // The response body is printed to standard output rather than logged.
                        System.out.println(EntityUtils.toString(response.getEntity()));
                    } catch (IOException e) {
                        LoggerFactory.getLogger(getClass()).error("Reporting error", e);
                    }
                } catch (Exception e) {
                    LoggerFactory.getLogger(getClass()).error("Reporting error", e);
                } finally {
                    guard.decrementAndGet();
                }
            });
        } else {
            // Dropped message, release the slot taken above
            guard.decrementAndGet();
        }
    }

    @Override
    protected void reportErrorString(String errorString) {
        sendStrToURL(errorString, errorURL);
    }

    @Override
    protected void reportActionString(String actionString) {
        sendStrToURL(actionString, usageURL);
    }

}
