/*
 * Runs a video upload as a chain of HTTP stages, each a Runnable started on its own thread that,
 * once it succeeds, starts the next one. The stages are: a POST that fetches the video id and
 * bucket names, a request for temporary S3 credentials, a PUT of the thumbnail, a multipart
 * initiate, one PUT per 5 MiB part, the multipart completion, and a final POST that reports the
 * finished upload. Every stage works on the same Video object. It writes ids, upload status, the
 * thumbnail flag, ETags and the last stored part into it, and the stages' run overrides read these
 * back to skip work already done. HttpRequestRunnable.run holds the shared request, status check,
 * failure tracking and retry logic, while subclasses supply the request and the response handlers.
 * A static set of local ids, locked on the set itself, records which videos have been started and
 * not yet reported finished.
 */
package com.norratia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class Uploader {

    /**
     * Shared namespace-aware factory. StartUploadToS3 asks it for a new pull parser per response,
     * so no parser is shared between threads.
     */
    private static XmlPullParserFactory parserFactory;
    /**
     * Local ids of videos whose upload was started here. Every access synchronizes on the set
     * itself. An id is added in startUpload and removed only in InformNorratiaUploadFinished, and
     * only when the video has a listener.
     */
    private static Set<String> activeUploadIds;

    static {
        try {
            parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);

            activeUploadIds = new HashSet<String>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads membership under the set's lock, so the check cannot interleave with startUpload
     * adding an id or the final stage removing one.
     */
    static boolean isUploading(String vidId) {
        boolean isUploading = false;
        synchronized (activeUploadIds) {
            isUploading = activeUploadIds.contains(vidId);
        }

        return isUploading;
    }

    Uploader(String consumerKey, String consumerSecret) {
    }

    /**
     * Entry point of the chain, run under this Uploader's lock. A video already at
     * KC_UPLOAD_STARTED or later is not restarted; if it is at KC_UPLOAD_COMPLETED,
     * onUploadFinished is simply sent again. Otherwise the video is marked active. If a network is
     * connected or connecting, the start is tracked and RequestVideoId is launched. With no
     * network, the failure is reported at once.
     */
    final void startUpload(Video video, Sharer sharer) {
        synchronized (this) {
            // Compares ordinal() values, so this depends on VideoUploadStatus declaring its
            // constants in stage order, with every later stage after KC_UPLOAD_STARTED.
            if (video.uploadStatus.ordinal() >= Video.VideoUploadStatus.KC_UPLOAD_STARTED.ordinal()) {
                if (video.uploadStatus.ordinal() == Video.VideoUploadStatus.KC_UPLOAD_COMPLETED.ordinal()) {
                    video.listener.onUploadFinished(video);
                }
            } else {
                // This takes the set's own lock inside the lock on this Uploader. isUploading
                // takes only the set's lock.
                synchronized(activeUploadIds) {
                    activeUploadIds.add(video.localId);
                }

                // check that we're active
                ConnectivityManager connectivityManager = (ConnectivityManager) Norratia.getContext()
                                                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when there is no default network, so the null
                // test has to come before any use of info.
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                boolean isActiveNetworkAvailable = info != null && info.isConnectedOrConnecting();
                if (isActiveNetworkAvailable) {
                    // TYPE_WIFI is a static constant read through the instance. Any other
                    // connected network type is reported as WWAN.
                    boolean isWiFiNetworkAvailable = info.getType() == connectivityManager.TYPE_WIFI;
                    String networkStatus = isWiFiNetworkAvailable ? "WiFi" : "WWAN";
                    JSONObject paramJson = new JSONObject();
                    try {
                        paramJson.put("Network Status", networkStatus);
                        // Counts only whole parts, because integer division drops the remainder. A
                        // 12 MiB file gives 2 here, while StartUploadToS3 rounds up to 3 for the
                        // real upload.
                        int numParts = (int) (video.getVideoFile().length() / UploadToS3.genericPartSize);
                        paramJson.put("Upload Part Size", (int) UploadToS3.genericPartSize);
                        paramJson.put("Number of Parts", numParts);
                        paramJson.put("Attempt Number", video.uploadRetryCount);
                        paramJson.put("Video Id", video.videoId);
                    } catch (JSONException e) {
                        
                    }
                    // The event is tracked even if a put above threw; a failed put only leaves the
                    // later keys out of the event.
                    Norratia.track("UploadStarting", paramJson, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);

                    // The status is set before the thread starts, so a second startUpload on this
                    // video finds KC_UPLOAD_STARTED and does nothing.
                    video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_STARTED;
                    RequestVideoId r = new RequestVideoId(video, sharer);
                    (new Thread(r)).start();
                } else {
                    // Without a network, failure is reported directly. There is no retry and no
                    // change to uploadStatus, and the id stays in the active set.
                    Norratia.notifyVideoFinishedUploading(video.videoId, false);
                    video.listener.onUploadFailed(video);
                }
            }
        }
    }

    /**
     * First stage. It posts the video's metadata and share targets to the uploadParamsVideo API
     * call through ApiClient, copies the ids and bucket names from the reply onto the video, then
     * starts RequestS3Creds. createRequest is overridden, so the empty url given to the base is
     * never read.
     */
    public class RequestVideoId extends HttpRequestRunnable {
        public static final String PREFS_NAME = "NorratiaPrefs";

        RequestVideoId(Video video, Sharer sharer) {
            super(video, "", sharer);
        }

        /**
         * Builds the body: platform fields at the top level and a video_params object holding the
         * metadata plus a share_on object with four flags. Any exception inside, such as a null
         * developerMetadata or sharer, discards everything built so far and returns an empty
         * object, and the request is still sent.
         */
        @Override
        protected JSONObject assembleJSON(Video video) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("platform", "Android");
                jsonObj.put("platform_version", Build.VERSION.RELEASE);
                jsonObj.put("platform_api_level", Build.VERSION.SDK_INT);

                JSONObject paramsObj = new JSONObject();
                paramsObj.put("title", video.title);
                paramsObj.put("message", sharer.message);
                paramsObj.put("description", video.description);
                paramsObj.put("facebook_description", video.facebookDescription);
                paramsObj.put("twitter_description", video.twitterDescription);
                paramsObj.put("keywords", video.keywords);
                paramsObj.put("level", video.level);
                paramsObj.put("score", video.score);
                // Sent as the string produced by toString(), not as a nested JSON value.
                paramsObj.put("developer_metadata", video.developerMetadata.toString());

                Norratia.NorratiaLog.info("Starting to upload video with title: " + video.title);
                paramsObj.put("has_live_voice_overlay", false);
                paramsObj.put("video_duration", video.duration);

                JSONObject shareObj = new JSONObject();
                shareObj.put("facebook", sharer.shareOnFacebook);
                shareObj.put("twitter", sharer.shareOnTwitter);
                shareObj.put("youtube", sharer.shareOnYoutube);
                shareObj.put("email", sharer.shareOnEmail);
                paramsObj.put("share_on", shareObj);

                jsonObj.put("video_params", paramsObj);
            } catch (Exception e) {
                e.printStackTrace();
                jsonObj = new JSONObject();
            }

            return jsonObj;
        }

        /**
         * If ApiClient throws, null is returned. run's execute call then throws on the null
         * request, which sends this stage into the retry path.
         */
        @Override
        public HttpEntityEnclosingRequestBase createRequest() {
            HttpPost post = null;
            try {
                post = ApiClient.createPostRequest("uploadParamsVideo", this.assembleJSON(video));
            } catch (Exception e) {
                Norratia.NorratiaLog.error("Error creating request for requesting a video id.");
                e.printStackTrace();
            }
            return post;
        }

        @Override
        public void handleResponseString(String str) {
            try {
                // getString throws on any missing key. The exception goes on to run, which tries
                // again from a new video id.
                JSONObject params = new JSONObject(str);

                // getString throws on a missing key, so the video may keep the fields assigned
                // before the failing one.
                video.addedAt = params.getString("added_at");
                video.appId = params.getString("app_id");
                video.videoId = params.getString("video_id");
                video.videoBucketName = params.getString("video_bucket_name");
                video.thumbnailUrl = params.getString("thumbnail_url");
                video.thumbnailBucketName = params.getString("thumbnail_bucket_name");
                // The server's title replaces the local one, so every later stage and the final
                // report use the server's version.
                video.title = params.getString("title");
                video.videoUrl = params.getString("video_url");
                video.appName = params.getString("app_name");

                if (video.listener != null) {
                    video.listener.onVideoIdReceived(video);
                }
                
                RequestS3Creds r = new RequestS3Creds(video, sharer);
                (new Thread(r)).start();
            } catch (Exception e) {
                // Clearing videoId makes the retried RequestVideoId.run take the request path
                // again instead of skipping to credentials.
                video.videoId = null;
                throw new RuntimeException(e);
            }
        }

        /**
         * On a retry with a video id already stored, this stage is skipped and credentials are
         * requested directly. That relies on the bucket names and URLs from the earlier reply
         * still being set on the video.
         */
        public void run() {
            if (video.videoId != null) {
                RequestS3Creds r = new RequestS3Creds(video, sharer);
                (new Thread(r)).start();
            } else {
                super.run();
            }
        }
    }

    /**
     * Second stage. The base createRequest posts an empty JSON object to the credentials endpoint,
     * and this handler reads three credential strings from the reply. The strings are passed to
     * each later S3 stage through constructors and are never stored on the video, so every run of
     * this stage gets new ones.
     */
    public class RequestS3Creds extends HttpRequestRunnable {
        RequestS3Creds(Video video, Sharer sharer) {
            super(video, "https://www.uploadservice.example/api/auth/sts/", sharer);
        }

        @Override
        public void handleResponseString(String str) {
            try {
                JSONObject json = new JSONObject(str);
                String secretKey = json.getString("secret_key");
                String accessKey = json.getString("access_key");
                String sessionToken = json.getString("session_token");

                // The status moves to KC_UPLOAD_S3_CREDENTIALS before the thumbnail stage starts,
                // so a failure there is tracked as ThumbnailUploadFailed.
                video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_S3_CREDENTIALS;
                UploadThumbnailToS3 us = new UploadThumbnailToS3(
                        video, sharer, secretKey, accessKey, sessionToken);
                (new Thread(us)).start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Base class for the S3 stages. It signs each request with S3's HMAC-SHA1 header signature and
     * sends the session token in x-amz-security-token. Subclasses choose the URL, method, content
     * type and subresource query, and supply the body through addEntity. Bucket and key default to
     * the video bucket and the video id.
     */
    public class UploadToS3 extends HttpRequestRunnable {

        /**
         * 5 MiB, which is 5,242,880 bytes. It is used both to split the file and for the analytics
         * part count. S3 requires every multipart part except the last to be at least 5 MiB.
         */
        protected static final long genericPartSize = 5 * 1024 * 1024;

        String secretKey;
        String accessKey;
        String sessionToken;
        String bucketName;
        String objectKey;
        /**
         * Subresource added to the signed resource after a '?'. It has to match the query in the
         * URL, or the signature will not match the request.
         */
        private String queryString;
        private String contentType;
        private String httpMethod;

        UploadToS3(Video video,
                    String url,
                    Sharer sharer,
                    String secretKey,
                    String accessKey,
                    String sessionToken,
                    String httpMethod,
                    String contentType,
                    String queryString) {
            super(video, url, sharer);

            this.secretKey = secretKey;
            this.accessKey = accessKey;
            this.sessionToken = sessionToken;
            this.httpMethod = httpMethod;
            this.contentType = contentType;
            this.queryString = queryString;

            // Assigned after super, so subclass constructors can replace these before any request
            // is built.
            this.bucketName = video.videoBucketName;
            this.objectKey = video.videoId;
        }

        /**
         * Body hook. This version adds nothing, so a stage that does not override it sends no
         * entity.
         */
        void addEntity(HttpEntityEnclosingRequestBase request) {
        }

        /**
         * The signature is computed from the same date string that is sent as the Date header, so
         * the signed date and the header agree. The Host header names the bucket's virtual-hosted
         * endpoint, which is the same host as in each subclass's URL.
         */
        @Override
        public HttpEntityEnclosingRequestBase createRequest() {
            String dateString = makeDateString();

            String sig = makeSignature(dateString);

            HttpEntityEnclosingRequestBase request;
            // Any method other than PUT is sent as a POST.
            if (httpMethod == "PUT") {
                request = new HttpPut(url);
            } else {
                request = new HttpPost(url);
            }
            request.addHeader("Authorization", "AWS " + accessKey + ":" + sig);
            request.addHeader("User-Agent", "");
            request.addHeader("Date", dateString);
            request.addHeader("Host", bucketName + ".s3.amazonaws.com");
            request.addHeader("Content-Type", contentType);
            request.addHeader("x-amz-security-token", sessionToken);

            addEntity(request);

            return request;
        }

        /**
         * Formats the current time in GMT with Locale.US, so day and month names come out in
         * English on any device, as the date header and the string to sign need.
         */
        protected String makeDateString() {
            TimeZone timeZone = TimeZone.getTimeZone("GMT");
            Calendar calendar = Calendar.getInstance(timeZone);
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
                                                                Locale.US);
            dateFormat.setTimeZone(timeZone);
            String dateString = dateFormat.format(calendar.getTime());
            return dateString;
        }

        /**
         * Builds the string to sign: the method, an empty Content-MD5 line, the content type, the
         * date, the single x-amz header in name:value form, then the resource. For part 2 the
         * resource is /bucket/videoId?partNumber=2&uploadId=id. If the Mac fails, the exception is
         * printed and an empty signature is returned.
         */
        protected String makeSignature(String dateString) {
            String sigContent = httpMethod + "\n" + "\n" + contentType + "\n" + dateString + "\n"
                                + "x-amz-security-token:" + sessionToken + "\n"
                                + "/" + bucketName + "/" + objectKey;

            if (queryString != null && !queryString.equals("")) {
                sigContent += "?" + queryString;
            }

            // getBytes() with no argument uses the platform default charset, which is UTF-8 on
            // Android.
            SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes(), "HmacSHA1");
            String signature = "";
            try {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(signingKey);
                // NO_WRAP keeps the signature on one line; a trailing newline would end up inside
                // the Authorization header.
                signature = Base64.encodeToString(mac.doFinal(sigContent.getBytes()),Base64.NO_WRAP);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return signature;
        }
    }

    /**
     * Third stage. It PUTs the thumbnail file as image/jpg to the thumbnail bucket under the key
     * videoId-thumbnail, with an empty subresource, then starts the multipart upload.
     */
    public class UploadThumbnailToS3 extends UploadToS3 {

        UploadThumbnailToS3(Video video,
                            Sharer sharer,
                            String secretKey,
                            String accessKey,
                            String sessionToken) {
            super(video,
                    "https://" + video.thumbnailBucketName + ".s3.amazonaws.com/" + video.videoId + "-thumbnail",
                    sharer, secretKey, accessKey, sessionToken, "PUT", "image/jpg", "");

            // The base constructor took bucket and key from the video bucket. They are replaced
            // here so the signed resource names the object in this URL.
            this.bucketName = video.thumbnailBucketName;
            this.objectKey = video.videoId + "-thumbnail";
        }

        @Override
        protected void addEntity(HttpEntityEnclosingRequestBase request) {
            File file = video.getThumbnailFile();
            FileEntity fileEntity = new FileEntity(file, "image/jpg");
            request.setEntity(fileEntity);
        }

        /**
         * Uses only the 200 status, not the body. The flag stored on the video lets a later run
         * skip this PUT.
         */
        @Override
        public void handleResponse(HttpResponse response) {
            video.thumbnailUploaded = true;

            video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_S3_THUMBNAIL;
            StartUploadToS3 su = new StartUploadToS3(video, sharer, secretKey, accessKey, sessionToken);
            (new Thread(su)).start();
        }

        @Override
        public void run() {
            if (video.thumbnailUploaded) {
                video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_S3_THUMBNAIL;
                StartUploadToS3 su = new StartUploadToS3(video, sharer, secretKey, accessKey, sessionToken);
                (new Thread(su)).start();
            } else {
                super.run();
            }
        }
    }

    /**
     * Fourth stage. It POSTs to the ?uploads subresource to initiate an S3 multipart upload, reads
     * the UploadId from the XML reply, sizes the ETag arrays and starts part 1.
     */
    public class StartUploadToS3 extends UploadToS3 {

        StartUploadToS3(Video video, Sharer sharer, String secretKey, String accessKey, String sessionToken) {
            super(video, "https://" + video.videoBucketName + ".s3.amazonaws.com/" + video.videoId + "?uploads", sharer, secretKey, accessKey, sessionToken, "POST", "video/mp4", "uploads");
        }

        @Override
        public void handleResponseString(String str) {
            try {
                String uploadId = "";
                XmlPullParser pullParser = parserFactory.newPullParser();
                pullParser.setInput(new StringReader(str));
                int eventType = pullParser.getEventType();
                boolean foundId = false;
                // Walks the parse events with a flag. A start tag named UploadId sets the flag,
                // any end tag clears it, and text is taken only while the flag is set, so only the
                // UploadId element's text ends up in uploadId.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_DOCUMENT) {
                    } else if (eventType == XmlPullParser.START_TAG) {
                        String name = pullParser.getName();
                        if (name.equals("UploadId")) {
                            foundId = true;
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        foundId = false;
                    } else if (eventType == XmlPullParser.TEXT) {
                        if (foundId) {
                            uploadId = pullParser.getText();
                        }
                    }
                    eventType = pullParser.next();
                }
                // Only a non-empty UploadId starts part 1; without one the upload is tried again.
                if (uploadId != null && !uploadId.equals("")) {
                    // Rounds the part count up. A 12 MiB file gives 2 full parts plus a 2 MiB
                    // remainder, so 3 parts; a file of exactly 10 MiB gives 2.
                    long videoSize = video.getVideoFile().length();
                    long partSize = UploadToS3.genericPartSize;
                    int numParts = (int) (videoSize / partSize);
                    if (videoSize > partSize * numParts) {
                        ++numParts;
                    }

                    // The local array collects ETags along this chain of part stages. The video's
                    // array of the same size keeps them for a resumed run. After a resume both are
                    // the same array, because run passes video.etags on as the local one.
                    String[] etags = new String[numParts];
                    video.etags = new String[numParts];
                    video.uploadId = uploadId;

                    // Part numbers start at 1, as in S3. The progress byte count starts at 0.
                    UploadPartToS3 us = new UploadPartToS3(video, sharer, secretKey, accessKey, sessionToken, uploadId, 1, etags, 0);
                    (new Thread(us)).start();
                } else {
                    throw new IllegalStateException("No UploadId in the initiate response.");
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public void run() {
            // Sent on every run of this stage, including resumed runs.
            Norratia.notifyVideoWillBeginUploading(video.videoId, video.videoUrl);

            // Resumes after the last part that returned an ETag, or with the completion when
            // every part has one. It reuses the stored ETag array so earlier parts still appear in
            // the completion body. totalBytesWritten starts again at 0.
            if (video.uploadedPart > 0 && video.uploadId != null) {
                long videoSize = video.getVideoFile().length();
                String[] etags = video.etags;
                // uploadedPart holds the number of the last stored part, and parts are sent in
                // order, so it equals the array length only after the final part. At that point
                // only the completion is left.
                if (video.uploadedPart == etags.length) {
                    FinishUploadToS3 r = new FinishUploadToS3(video, sharer, secretKey, accessKey, sessionToken, video.uploadId, etags);
                    (new Thread(r)).start();
                    return;
                }
                UploadPartToS3 r = new UploadPartToS3(video, sharer, secretKey, accessKey, sessionToken, video.uploadId, video.uploadedPart + 1, etags, 0);
                (new Thread(r)).start();
            } else {
                super.run();
            }
        }
    }

    /**
     * Fifth stage, one instance per part. Part n sends bytes from (n-1) times 5 MiB up to the
     * smaller of n times 5 MiB and the file size, records the ETag from the reply, then starts
     * either the lowest part still missing or the completion. The shared etags array and the
     * running byte total are handed from each part to the next.
     */
    public class UploadPartToS3 extends UploadToS3 {
        private String uploadId;
        private int partNumber;
        private String[] etags;
        /**
         * Running byte count over the whole file, not just this part. It starts from the previous
         * part's total, and OutputStreamProgress raises it as bytes are written.
         */
        protected long totalBytesWritten;
        /**
         * Opened in addEntity and closed in handleResponse, so it stays open from request building
         * until the reply arrives.
         */
        private FileInputStream partStream;

        UploadPartToS3(Video video, Sharer sharer, String secretKey
                            , String accessKey, String sessionToken, String uploadId
                            , int partNumber, String[] etags, long totalBytesWritten) {

            // The signed query repeats partNumber and uploadId in the same order as the URL,
            // because the signed resource has to match the request.
            super(video, "https://" + video.videoBucketName + ".s3.amazonaws.com/" + video.videoId + "?partNumber=" + partNumber + "&uploadId=" + uploadId,
                    sharer, secretKey, accessKey, sessionToken, "PUT", "application/x-www-form-urlencoded; charset=utf-8", "partNumber=" + partNumber + "&uploadId=" + uploadId);

            this.uploadId = uploadId;
            this.partNumber = partNumber;
            this.etags = etags;
            this.totalBytesWritten = totalBytesWritten;
        }

        @Override
        protected void addEntity(HttpEntityEnclosingRequestBase request) {
            long partSize = UploadToS3.genericPartSize;

            File file = video.getVideoFile();
            long length = 0;
            try {
                partStream = new FileInputStream(file);
                // The size is read through the channel of the stream just opened.
                long videoSize = ((FileInputStream) partStream).getChannel().size();
                // Example for part 3 of a 12 MiB file: start is 10,485,760 and length is the
                // remaining 2,097,152 bytes. Parts 1 and 2 each get the full 5,242,880.
                long start = (partNumber - 1) * partSize;
                length = ((videoSize - start) > partSize) ? partSize : (videoSize - start);

                // skip() may stop short, so retry a bounded number of times to reach the part's start
                long skippedTotal = 0;
                int skipTries = 0;
                // Each call asks only for the bytes still missing, so the stream is never moved
                // past the part's start.
                while (skippedTotal < start && skipTries < 100) {
                    skippedTotal += partStream.skip(start - skippedTotal);
                    ++skipTries;
                }

                // The entity reads exactly length bytes from the positioned stream, so this part
                // ends where the next one begins. It is given this stage so it can report
                // progress.
                InputStreamEntity inputEntity = new InputStreamEntity(partStream, length, this);
                request.setEntity(inputEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }    
        }

        @Override
        public void handleResponse(HttpResponse response) {
            try {
                // The stream is closed before the ETag is checked, whatever the outcome.
                partStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // S3 returns a part's ETag in a header, not in the body, so this stage uses
            // handleResponse and leaves handleResponseString empty. A part without an ETag is
            // tried again.
            Header[] headers = response.getHeaders("etag");
            String etag = null;
            if (headers.length > 0) {
                etag = headers[0].getValue();
            }

            if (etag != null) {
                // The header value is stored as given and later written unchanged into the
                // completion body.
                etags[partNumber - 1] = etag;

                int firstNullEtag;
                // Looks for the first slot without an ETag instead of using partNumber + 1, so the
                // next part is the lowest one still missing. With 3 parts, after part 1 the scan
                // stops at index 1 and part 2 runs next; after part 3 it reaches 3 and completion
                // starts.
                for (firstNullEtag = 0; firstNullEtag < etags.length; ++firstNullEtag) {
                    if (etags[firstNullEtag] == null) {
                        break;
                    }
                }

                // Also copied to the video, so a later StartUploadToS3.run can resume after this
                // part.
                video.etags[partNumber - 1] = etag;
                video.uploadedPart = partNumber;

                if (firstNullEtag == etags.length) {
                    // we've uploaded all the parts, finish this up
                    FinishUploadToS3 r = new FinishUploadToS3(video, sharer, secretKey, accessKey, sessionToken, uploadId, etags);
                    (new Thread(r)).start();
                } else {
                    int nextPart = firstNullEtag + 1;
                    // Passes this part's byte total on, so the next part's progress continues from
                    // it.
                    UploadPartToS3 r = new UploadPartToS3(video, sharer, secretKey, accessKey, sessionToken, uploadId, nextPart, etags, this.totalBytesWritten);
                    (new Thread(r)).start();
                }
            } else {
                throw new IllegalStateException("No ETag for part " + partNumber + ".");
            }
        }

        @Override
        public void handleResponseString(String str) {
        }

        /**
         * Reports the share of the whole file sent so far, from 0 to 1. After part 1 plus 2 MiB of
         * part 2 of a 12 MiB file, that is 7,340,032 of 12,582,912 bytes, about 0.583. The size
         * test keeps a zero-length file from being divided by.
         */
        public void notifyProgress() {
            try {
                long videoSize = ((FileInputStream) partStream).getChannel().size();
                if (videoSize > 0) {
                    float percentCompleted = (float) this.totalBytesWritten / videoSize;
                    Norratia.notifyVideoUploadProgressed(video.videoId, percentCompleted);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Subclass of HttpClient's InputStreamEntity with the same name. At write time it wraps the
     * output stream so every write counts toward the part's progress. Each writeTo call makes a
     * new wrapper.
     */
    public class InputStreamEntity extends org.apache.http.entity.InputStreamEntity {
        private OutputStreamProgress progressStream;
        private UploadPartToS3 part;
        private Uploader uploader;

        public InputStreamEntity(FileInputStream stream, long length, UploadPartToS3 part) {
            super(stream, length);

            // The enclosing Uploader is kept so writeTo can create the inner OutputStreamProgress.
            uploader = Uploader.this;
            this.part = part;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            progressStream = uploader.new OutputStreamProgress(out, part);
            super.writeTo(this.progressStream);
        }
    }

    /**
     * Pass-through stream that forwards each write, then adds the byte count to the part's
     * totalBytesWritten and reports progress. A count is added only after its write returns, so
     * bytes from a write that throws are not counted.
     */
    public class OutputStreamProgress extends OutputStream {

        private final OutputStream out;
        private UploadPartToS3 part;

        public OutputStreamProgress(OutputStream out, UploadPartToS3 part) {
            this.out = out;
            this.part = part;
        }

        /**
         * Changes the part's field directly and sends one progress notice per write call, whether
         * the call carried one byte or a whole buffer.
         */
        public void addToBytesWritten(long bytesWritten) {
            this.part.totalBytesWritten += bytesWritten;
            this.part.notifyProgress();
        }

        @Override
        public void close() throws IOException {
            out.close();
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            addToBytesWritten(1);
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            out.write(buffer);
            addToBytesWritten(buffer.length);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            out.write(buffer, offset, count);
            addToBytesWritten(count);
        }
    }

    /**
     * Sixth stage. It POSTs the completion XML, which lists every part number with its ETag, to
     * the ?uploadId subresource. It then reports the video finished and starts the final API
     * report.
     */
    public class FinishUploadToS3 extends UploadToS3 {
        private String body;
        private Uploader uploader;

        FinishUploadToS3(Video video, Sharer sharer, String secretKey
                        , String accessKey, String sessionToken, String uploadId
                        , String[] etags) {
            super(video, "https://" + video.videoBucketName + ".s3.amazonaws.com/" + video.videoId + "?uploadId=" + uploadId,
                    sharer, secretKey, accessKey, sessionToken, "POST", "text/xml", "uploadId=" + uploadId);

            // The body is built once, in the constructor. It holds one Part element per array
            // slot, numbered from 1, each with PartNumber and ETag children, in ascending order as
            // S3 requires.
            body = "<CompleteMultipartUpload>\n";
            for (int i = 0; i < etags.length; i++) {
                int tagNumber = i + 1;
                body += "<Part>" + "<PartNumber>" + tagNumber + "</PartNumber>\n<ETag>"
                        + etags[i] + "</ETag>" + "</Part>\n";
            }
            body += "</CompleteMultipartUpload>";

            // The enclosing Uploader is kept so handleResponseString can create the inner
            // InformNorratiaUploadFinished stage.
            uploader = Uploader.this;
        }

        @Override
        void addEntity(HttpEntityEnclosingRequestBase request) {
            try {
                request.setEntity(new StringEntity(body, "utf-8"));
            } catch (java.nio.charset.UnsupportedCharsetException e) {
                e.printStackTrace();
            }
        }

        /**
         * Left empty; this stage's work happens in handleResponseString, which run calls next.
         */
        @Override
        public void handleResponse(HttpResponse resp) {
        }

        @Override
        public void handleResponseString(String str) {
            JSONObject paramJson = new JSONObject();
            try {
                // Android's JSONObject removes a key when given a null value, so the tracked event
                // carries only the video id.
                paramJson.put("Reason", null);
                paramJson.put("Video Id", video.videoId);
            } catch (Exception e) {
                
            }
            // Success is reported to the app here, once S3 has the whole file, before the final
            // API report is sent.
            Norratia.notifyVideoFinishedUploading(video.videoId, true);
            Norratia.track("UploadSucceeded", paramJson, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);

            // With this status, a failure in the next stage is tracked as
            // UploadCompletedHttpPostFailed.
            video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_S3_UPLOADED;
            // The completed multipart upload no longer exists, so a retry after a failed post
            // uploads the video again.
            video.uploadId = null;
            InformNorratiaUploadFinished r = this.uploader.new InformNorratiaUploadFinished(video, sharer);
            (new Thread(r)).start();
        }
    }

    /**
     * Last stage. It posts the finished video's buckets, id and YouTube fields to the
     * uploadCompletedVideo API call. On a 200 reply it moves the status on and, if the video has a
     * listener, clears the active id and reports completion.
     */
    public class InformNorratiaUploadFinished extends HttpRequestRunnable {
        InformNorratiaUploadFinished(Video video, Sharer sharer) {
            super(video, "", sharer);
        }

        @Override
        protected JSONObject assembleJSON(Video video) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("video_bucket_name", video.videoBucketName);
                jsonObj.put("thumbnail_bucket_name", video.thumbnailBucketName);
                jsonObj.put("video_id", video.videoId);
                jsonObj.put("has_voice_enabled", 0);
                jsonObj.put("youtube_title", video.title);
                jsonObj.put("youtube_description", video.description);
                jsonObj.put("app_name", video.appName);
                jsonObj.put("youtube_keywords", video.keywords);
                jsonObj.put("is_reshare", false);

                if (sharer.shareOnYoutube) {
                    // The token is put even when null, which removes the key; a null token is
                    // reported as a failed YouTube share.
                    String accessToken = Norratia.getAuthCenter().getYoutubeAuth(false);

                    jsonObj.put("access_token", accessToken);

                    if (accessToken != null) {
                        Norratia.notifyVideoSharedTo(video.videoId, "Youtube", true);
                    } else {
                        Norratia.notifyVideoSharedTo(video.videoId, "Youtube", false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                jsonObj = new JSONObject();
            }

            return jsonObj;
        }

        /**
         * As in RequestVideoId, a failure here returns null, and run's execute call then throws
         * and starts the retry path.
         */
        @Override
        public HttpEntityEnclosingRequestBase createRequest() {
            HttpPost post = null;
            try {
                post = ApiClient.createPostRequest("uploadCompletedVideo", assembleJSON(video));
            } catch (Exception e) {
                Norratia.NorratiaLog.error("Error creating request for informing about video upload completion.");
                e.printStackTrace();
            }

            return post;
        }

        /**
         * The reply body is not read; a 200 status is enough. Without a listener the status stays
         * KC_UPLOAD_POST_S3_POST and the id stays in the active set.
         */
        @Override
        public void handleResponseString(String str) {

            video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_POST_S3_POST;

            if (video.listener != null) {
                synchronized(activeUploadIds) {
                    activeUploadIds.remove(video.localId);
                }

                // With KC_UPLOAD_COMPLETED set, a later startUpload only sends onUploadFinished
                // again.
                video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_COMPLETED;
                video.listener.onUploadFinished(video);
            }
        }
    }

    /**
     * Base stage. It holds the shared video, URL and share options, and by default posts
     * assembleJSON's result as JSON to url. Subclasses override createRequest and the two
     * handlers, and run is the one path by which each stage executes.
     */
    public class HttpRequestRunnable implements Runnable {
        Video video;
        String url;
        Sharer sharer;

        HttpRequestRunnable(Video video, String url, Sharer sharer) {
            this.video = video;
            this.url = url;
            this.sharer = sharer;
        }

        /**
         * The default body is an empty object, so a stage that does not override this sends {}.
         */
        protected JSONObject assembleJSON(Video video) {
            return new JSONObject();
        }

        public HttpEntityEnclosingRequestBase createRequest() {
            HttpPost request = null;
            try {
                request = new HttpPost(url);
                request.setHeader("Content-Type", "application/json");
                request.setEntity(new StringEntity(assembleJSON(video).toString()));
            } catch(Exception e) {
                e.printStackTrace();
            }

            return request;
        }

        /**
         * Hook called after the 200 check and before handleResponseString. By then the entity has
         * already been consumed into a string, so an override should use headers or status rather
         * than the body.
         */
        public void handleResponse(HttpResponse resp) {
        }

        public void handleResponseString(String str) {

        }

        /**
         * Every stage follows this pattern: build the request, execute it, require status 200,
         * then call handleResponse and then handleResponseString. An exception from these steps,
         * including a handler's for a response it cannot use, tracks the failure by the current
         * status, resets the video and retries.
         */
        public void run() {
            // A new client is created for each stage run, so no connection is shared between
            // stages.
            HttpClient client = new DefaultHttpClient();

            try {
                HttpEntityEnclosingRequestBase request = createRequest();
                
                HttpResponse response = client.execute(request);
                StatusLine statusLine = response.getStatusLine();
                int errorCode = statusLine.getStatusCode();

                // The body is read before the status check so it can be logged on failure. The
                // entity is consumed here.
                String responseString = EntityUtils.toString(response.getEntity());

                if (errorCode != 200) {
                    System.out.println("Error: " + statusLine.toString());
                    System.out.println("response string: " + responseString);

                    // A plain Exception moves control into the shared failure handling below.
                    throw new Exception();
                }

                handleResponse(response);

                if (responseString != null) {
                    handleResponseString(responseString);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    JSONObject paramObj;
                    // The status at failure shows which stage failed. STARTED covers the id and
                    // credential requests, S3_CREDENTIALS the thumbnail, S3_THUMBNAIL the
                    // initiate, parts and completion, and S3_UPLOADED the final report. Any other
                    // status tracks nothing.
                    switch (video.uploadStatus) {
                        case KC_UPLOAD_READY:
                        case KC_UPLOAD_STARTED:
                            paramObj = new JSONObject();
                            paramObj.put("Reason", "Invalid Amazon Credentials");
                            paramObj.put("Video Id", video.videoId);
                            Norratia.track("UploadFailed", paramObj, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
                            break;
                        case KC_UPLOAD_S3_CREDENTIALS:
                            paramObj = new JSONObject();
                            paramObj.put("Reason", "Amazon Exception");
                            paramObj.put("Video Id", video.videoId);
                            Norratia.track("ThumbnailUploadFailed", paramObj, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
                            break;
                        case KC_UPLOAD_S3_THUMBNAIL:
                            paramObj = new JSONObject();
                            paramObj.put("Reason", "Amazon Error");
                            paramObj.put("Video Id", video.videoId);
                            Norratia.track("UploadFailed", paramObj, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
                            break;
                        case KC_UPLOAD_S3_UPLOADED:
                            paramObj = new JSONObject();
                            paramObj.put("Video Id", video.videoId);
                            Norratia.track("UploadCompletedHttpPostFailed", paramObj, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
                            break;
                    }
                } catch (Exception ee) {};

                // The status is reset to READY whatever the stage, so startUpload's
                // STARTED-or-later check does not block a new attempt. The stored ids, thumbnail
                // flag, uploadedPart and ETags stay in place, so the stages' run overrides can
                // skip work already done.
                video.uploadStatus = Video.VideoUploadStatus.KC_UPLOAD_READY;
                ++video.uploadRetryCount;

                // With a count starting at 0, failures one to three call upload again and the
                // fourth reports the upload failed. In that case the id is not removed from the
                // active set.
                if (video.uploadRetryCount > 3) {
                    Norratia.notifyVideoFinishedUploading(video.videoId, false);
                    video.listener.onUploadFailed(video);
                } else {
                    video.upload(null);
                }
            }
        }
    }
}
