package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class ApiResponseTask extends BaseTask {
    final /* synthetic */ MetadataFetcher this$0;
    final /* synthetic */ JSONObject val$response;
    final /* synthetic */ HttpURLConnection val$httpURLConnection;
    final /* synthetic */ String val$urlsHash;
    private static final String[] messages = {decode(""), decode(""), decode(""), decode("")};

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ApiResponseTask(MetadataFetcher paramFetcher, JSONObject paramJSONObject, HttpURLConnection paramHttpURLConnection, String paramString) {
        this.this$0 = paramFetcher;
        this.val$response = paramJSONObject;
        this.val$httpURLConnection = paramHttpURLConnection;
        this.val$urlsHash = paramString;
    }

    @Override
    public void run() {
        try {
            if (this.this$0.responseHandler != null) {
                this.this$0.responseHandler.handle(this.val$response);
                if (this.this$0.responseHandler.isFailed()) {
                    this.this$0.complete(false);
                    return;
                }
            }
            MetaData localMetaData = MetaData.fromJson(this.val$response, this.this$0.config);
            String headerField = this.val$httpURLConnection.getHeaderField(messages[2]);
            Logger.logImportantDebug(MetadataFetcher.TAG, messages[0]);
            this.this$0.uploader.trackEventWithCallback(localMetaData, this.val$urlsHash, headerField, new ResponseCallback(this));
            return;
        } catch (JSONException localJSONException) {
            Logger.logError(MetadataFetcher.TAG, messages[3], localJSONException);
            this.this$0.complete(false);
            return;
        } catch (ApiException localApiException) {
            Logger.logError(MetadataFetcher.TAG, messages[1], localApiException);
            this.this$0.complete(false);
        }
    }
}
