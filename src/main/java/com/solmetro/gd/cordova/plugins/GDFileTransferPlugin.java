/*
 * Cordova plugin that uploads a local file as a multipart POST and downloads a URL into an
 * existing local file, both over the HTTP client from GDFileTransferDelegate. execute only matches
 * the action and queues the work on Cordova's thread pool, returning true at once. The worker
 * thread later answers through the same CallbackContext. Local paths pass through
 * GDFileUtils.getRealPath and GDFileSystemDelegate.createFile before use. Upload progress reaches
 * JavaScript as repeated kept-alive OK results before the final one, and failures of either
 * transfer go to the inherited handleException.
 */
package com.solmetro.gd.cordova.plugins;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import com.solmetro.gd.cordova.core.progress.FileBody;
import com.solmetro.gd.cordova.plugins.helpers.delegates.GDFileSystemDelegate;
import com.solmetro.gd.cordova.plugins.helpers.delegates.GDFileTransferDelegate;
import com.solmetro.gd.cordova.core.utils.GDFileUtils;
import com.solmetro.gd.file.FileOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GDFileTransferPlugin extends GDBasePlugin {

    protected GDFileSystemDelegate gdFileSystemDelegate = new GDFileSystemDelegate();
    private GDFileTransferDelegate gdFileTransferDelegate = new GDFileTransferDelegate();

    @Override
    public boolean execute(String methodName, final JSONArray arguments, final CallbackContext callbackContext) {
        SupportMethods method = SupportMethods.getMethodForName(methodName);
        switch (method) {
            case UPLOAD_METHOD:
                handleUploadMethod(arguments,callbackContext);
                break;
            case DOWNLOAD_METHOD:
                handleDownloadMethod(arguments,callbackContext);
                break;
            // Not reached with the two current constants, because getMethodForName already throws
            // on unknown names.
            default:
                throw new InvalidMethodNamePassedException();
        }

        // Returning true only means the action was accepted; success or error arrives later from
        // the worker thread.
        return true;
    }

    private void handleUploadMethod(final JSONArray arguments, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                uploadFile(arguments, callbackContext);
            }
        });
    }

    private void uploadFile(final JSONArray arguments, final CallbackContext callbackContext) {
        try {
            // Upload arguments read here: 0 is the local path, 1 the server URL, 2 the multipart
            // field name, 3 the file name sent to the server, 4 the MIME type, 5 the extra form
            // fields, and, further down, 8 the request headers.
            String target = GDFileUtils.getRealPath(arguments.getString(0),cordova);
            String url = arguments.optString(1);
            String fileKey = arguments.optString(2);
            String fileName =  arguments.optString(3);
            String mimeType =  arguments.optString(4);
            JSONObject params = arguments.optJSONObject(5) == null ? new JSONObject() : arguments.optJSONObject(5);

            // optString yields an empty string for a missing argument, so this check rejects a
            // missing URL with a bare IOException.
            if (url == null || url.length() == 0) {
                throw new IOException();
            }

            URI uploadServerUrl = new URI(url);
            // A relative URL such as "/upload" parses without error but has no scheme, so it is
            // rejected the same way.
            if (uploadServerUrl.getScheme() == null) {
                throw new IOException();
            }

            HttpClient httpclient = gdFileTransferDelegate.getHttpClient();
            HttpPost httppost = new HttpPost(uploadServerUrl);
            JSONObject headers = arguments.optJSONObject(8) == null ? new JSONObject() : arguments.optJSONObject(8);

            Iterator<String> iter = headers.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                httppost.setHeader(key, headers.getString(key));
            }
            // Set after the caller's headers, so it replaces any X-Requested-With value the caller
            // supplied.
            httppost.setHeader("X-Requested-With", "XMLHttpRequest");

            // Text fields are added to the builder before the file part, so they come first in the
            // body.
            MultipartEntityBuilder body = createPostBody(fileName, fileKey, mimeType, params, target, callbackContext);
            HttpEntity requestEntity = body.build();
            httppost.setEntity(requestEntity);

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            String entityData = gdFileTransferDelegate.getHttpEntityAsString(entity);
            // This is the length of the whole multipart entity as it reports itself, with the text
            // fields and boundaries included, not just the file size.
            long byteSent = requestEntity.getContentLength();

            JSONObject responseJson = new JSONObject();
            responseJson.put("response", entityData);
            responseJson.put("bytesSent", byteSent);
            responseJson.put("responseCode", statusCode);

            // Success is sent for any status code, so the JavaScript side must check responseCode
            // itself, for example a 500.
            callbackContext.success(responseJson);
        } catch (IOException exception) {
            handleException(exception, callbackContext);
        } catch (JSONException exception) {
            handleException(exception, callbackContext);
        } catch (URISyntaxException exception) {
            handleException(exception, callbackContext);
        }
    }

    private MultipartEntityBuilder createPostBody(String fileName, String fileKey, String mimeType,  JSONObject params,
                                                  String target, final CallbackContext callbackContext) throws JSONException {
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        Iterator<String> jsonKeys = params.keys();
        while (jsonKeys.hasNext()) {
            String key = jsonKeys.next();
            String value = params.getString(key);
            multipartEntityBuilder.addTextBody(key, value);
        }

        // Each progress tick becomes an OK result with keepCallback set, so the JavaScript
        // callback stays registered for later ticks and for the final success or error.
        FileBody.OnProgressEvent progressEventCallback = new FileBody.OnProgressEvent() {
            @Override
            public void publishProgress(int progress, long loaded, long total) {
                try {
                    JSONObject progressResponse = new JSONObject();
                    // The lengthComputable key carries the integer progress value from FileBody,
                    // not a boolean.
                    progressResponse.put("lengthComputable", progress);
                    progressResponse.put("loaded", loaded);
                    progressResponse.put("total", total);

                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, progressResponse);
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);
                } catch (JSONException jsonException) {
                    // put throws only for a null key or a non-finite double, and neither occurs
                    // with these literal keys and integer values.
                    throw new Error("Impossible case, cause of JSON key is not null");
                }
            }
        };

        File fileToUpload = gdFileSystemDelegate.createFile(target);
        FileBody fileBody = new FileBody(fileToUpload, ContentType.create(mimeType), fileName, progressEventCallback);
        multipartEntityBuilder.addPart(fileKey, fileBody);

        return multipartEntityBuilder;
    }

    private void handleDownloadMethod(final JSONArray arguments, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                downloadFile(arguments, callbackContext);
            }
        });
    }

    private void downloadFile(final JSONArray arguments, final CallbackContext callbackContext) {
        try {
            // Download arguments: 0 is the source URL and 1 is the destination path.
            String sourceUrl = arguments.getString(0);
            String filePath = GDFileUtils.getRealPath(arguments.getString(1),cordova);

            URL url = new URL(sourceUrl);
            File file = gdFileSystemDelegate.createFile(filePath);

            // The destination must already exist; a missing file fails with FileNotFoundException
            // instead of being created.
            if (!file.exists()) {
                throw new FileNotFoundException();
            }

            HttpClient client = gdFileTransferDelegate.getHttpClient();
            // URL.getPort() is -1 when the URL names no port, and HttpHost then uses the scheme's
            // default port, for example 443 for https.
            HttpHost target = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
            HttpGet request = new HttpGet(url.getFile());
            HttpResponse response = client.execute(target, request);
            HttpEntity entity = response.getEntity();
            // Integer division keeps only the status class: 204 / 100 = 2 passes, while 302 / 100
            // = 3 and 404 / 100 = 4 throw with the status line as the message.
            if (response.getStatusLine().getStatusCode() / 100 != 2) {
                throw new IOException(response.getStatusLine().toString());
            }

            // The whole body is buffered in memory before writing, so memory use grows with the
            // size of the download.
            byte[] rawData = EntityUtils.toByteArray(entity);
            // Writes through the delegate's stream, opened by absolute path with
            // Context.MODE_PRIVATE.
            FileOutputStream destination = gdFileSystemDelegate.openFileOutput(file.getAbsolutePath(), Context.MODE_PRIVATE);
            destination.write(rawData, 0, rawData.length);
            destination.close();

            // The reply has the shape of a file entry, with isFile, isDirectory, name and
            // fullPath.
            JSONObject fileEntry = new JSONObject();
            fileEntry.put("isFile", true);
            fileEntry.put("isDirectory", false);
            fileEntry.put("name", file.getName());
            fileEntry.put("fullPath", file.getAbsolutePath());

            callbackContext.success(fileEntry);
        } catch (JSONException exception) {
            handleException(exception, callbackContext);
        } catch (IOException exception) {
            handleException(exception, callbackContext);
        }
    }

    private enum SupportMethods {
        UPLOAD_METHOD("upload"),
        DOWNLOAD_METHOD("download");

        private final String methodName;

        private SupportMethods(String methodName) {
            this.methodName = methodName;
        }

        /**
         * Exact, case-sensitive match; a null or unknown name throws
         * InvalidMethodNamePassedException.
         */
        private static SupportMethods getMethodForName(String methodName) {
            for (SupportMethods method : SupportMethods.values()) {
                if (method.methodName.equals(methodName)) {
                    return method;
                }
            }
            throw new InvalidMethodNamePassedException();
        }
    }
}
