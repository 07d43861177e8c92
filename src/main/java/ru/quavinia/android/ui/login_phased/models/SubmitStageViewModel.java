/*
 * Drives the phone confirmation stage against the account API. The fragment sets the phone,
 * blocked flag and code, calls requestCode or confirmCode, and observes the matching LiveData;
 * getCodeStatus starts its status check on first use. Every request goes through send on the
 * single worker thread, which turns the HTTP reply into a Response holding data or an ApiError.
 * Request bodies are built on the caller's thread, so later setter calls don't change a request
 * already queued.
 */
package ru.quavinia.android.ui.login_phased.models;

import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.quavinia.android.api.vo.ConfirmPhoneError;
import ru.quavinia.android.utils.AppPreferences;
import ru.quavinia.android.vo.ConfirmPhoneInfo;

/**
 * Requests, confirms and checks the phone confirmation code through the account API at the stored
 * server URL. Requests run one at a time off the main thread and their results are posted to the
 * LiveData.
 */
public class SubmitStageViewModel extends ViewModel {

    private final AppPreferences preferences;
    /**
     * One worker thread, so requests run in the order they were made and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final MutableLiveData<Response<ConfirmPhoneInfo>> phoneSubmitResult = new MutableLiveData<>();
    private final MutableLiveData<Response<Boolean>> codeConfirmResult = new MutableLiveData<>();
    /**
     * Made on the first getCodeStatus call. Its presence is what keeps the status request from
     * being sent twice.
     */
    private MutableLiveData<Response<CodeStatus>> codeStatus;
    private String phone;
    private boolean phoneBlocked;
    private String code;

    public SubmitStageViewModel(AppPreferences preferences) {
        this.preferences = preferences;
    }

    public LiveData<Response<ConfirmPhoneInfo>> getPhoneSubmitResult() {
        return phoneSubmitResult;
    }

    public LiveData<Response<Boolean>> getCodeConfirmResult() {
        return codeConfirmResult;
    }

    /**
     * Asks the server about the stored phone on the first call only.
     */
    public LiveData<Response<CodeStatus>> getCodeStatus() {
        if (codeStatus == null) {
            codeStatus = new MutableLiveData<>();
            // The phone is read from preferences now, not when the request runs. Uri.encode
            // escapes characters such as the leading plus of an international number.
            String path = "/api/phone/status?phone=" + Uri.encode(preferences.getPhone());
            executor.execute(() -> {
                Response<JSONObject> reply = send("GET", path, null);
                if (reply.getData() != null) {
                    JSONObject data = reply.getData();
                    // A JSON null is checked first because optString would turn it into the text
                    // null. A missing timeout becomes 0.
                    String activeCode = data.isNull("active_code") ? null : data.optString("active_code");
                    codeStatus.postValue(new Response<>(new CodeStatus(activeCode, data.optInt("timeout")), null));
                } else {
                    codeStatus.postValue(new Response<>(null, reply.getError()));
                }
            });
        }
        return codeStatus;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhoneBlocked(boolean phoneBlocked) {
        this.phoneBlocked = phoneBlocked;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void requestCode() {
        Map<String, Object> body = new HashMap<>();
        // Values are copied into the map now, so a setPhone after this call does not change this
        // request.
        body.put("phone", phone);
        body.put("blocked", phoneBlocked);
        executor.execute(() -> {
            Response<JSONObject> reply = send("POST", "/api/phone/request", new JSONObject(body));
            if (reply.getData() != null) {
                JSONObject data = reply.getData();
                ConfirmPhoneInfo info = new ConfirmPhoneInfo(data.optString("phone"), data.optInt("code_length"),
                        data.optString("type"), data.optInt("timeout"));
                phoneSubmitResult.postValue(new Response<>(info, null));
            } else {
                // Details are null when the failure came from a connection or parse error, and
                // then no ConfirmPhoneError is built. The blocked flag defaults to false when the
                // details lack it.
                JSONObject details = (JSONObject) reply.getError().getDetails();
                ConfirmPhoneError error = details == null ? null : new ConfirmPhoneError(details.optBoolean("blocked"));
                phoneSubmitResult.postValue(new Response<>(null, new ApiError(reply.getError().getMessage(), error)));
            }
        });
    }

    /**
     * Confirms the code for the stored phone, which is the one the code was sent to.
     */
    public void confirmCode() {
        Map<String, Object> body = new HashMap<>();
        body.put("phone", preferences.getPhone());
        body.put("code", code);
        executor.execute(() -> {
            Response<JSONObject> reply = send("POST", "/api/phone/confirm", new JSONObject(body));
            if (reply.getData() != null) {
                // A reply with confirmed false or missing posts a Response with neither data nor
                // error, which is how an unconfirmed code reaches observers.
                Boolean confirmed = reply.getData().optBoolean("confirmed") ? Boolean.TRUE : null;
                codeConfirmResult.postValue(new Response<>(confirmed, null));
            } else {
                codeConfirmResult.postValue(new Response<>(null, reply.getError()));
            }
        });
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Queued requests still run to the end, but no new ones are accepted.
        executor.shutdown();
    }

    /**
     * A reply below 400 is the data. Any other reply is an error with the server's message and
     * details, and a failed connection or unreadable reply is an error with the exception's
     * message.
     */
    private Response<JSONObject> send(String method, String path, JSONObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(preferences.getWebUrl() + path).openConnection();
            try {
                connection.setRequestMethod(method);
                if (body != null) {
                    // Output is enabled before getOutputStream, which fails otherwise. The stream
                    // is closed so the body is complete before the status is read.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Reading the status sends the request if it is not yet sent and waits for the
                // reply.
                int status = connection.getResponseCode();
                // A status of 400 or above reads the error stream, which can be null. In that case
                // read returns an empty string, new JSONObject throws JSONException, and the catch
                // below turns it into an error with that exception's message. A 2xx reply whose
                // body is not a JSON object fails the same way.
                JSONObject reply = new JSONObject(read(status < 400 ? connection.getInputStream() : connection.getErrorStream()));
                if (status < 400) {
                    return new Response<>(reply, null);
                }
                // The message is null when the reply has none, and the details are null unless
                // they are a JSON object.
                return new Response<>(null, new ApiError(reply.optString("message", null), reply.optJSONObject("details")));
            } finally {
                // Runs on success, early return and exception alike, so no connection stays open.
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            return new Response<>(null, new ApiError(e.getMessage(), null));
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are gathered first and decoded once, so a multibyte UTF-8 character split
            // across two 4096-byte reads stays intact.
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Either data or error is set, except for a confirm reply that does not confirm, which has
     * neither.
     */
    public static class Response<T> {

        private final T data;
        private final ApiError error;

        Response(T data, ApiError error) {
            this.data = data;
            this.error = error;
        }

        public T getData() {
            return data;
        }

        public ApiError getError() {
            return error;
        }
    }

    /**
     * The details are a ConfirmPhoneError for a code request.
     */
    public static class ApiError {

        private final String message;
        private final Object details;

        ApiError(String message, Object details) {
            this.message = message;
            this.details = details;
        }

        public String getMessage() {
            return message;
        }

        public Object getDetails() {
            return details;
        }
    }

    /**
     * Built only from a successful status reply. The timeout is 0 when the reply has none.
     */
    public static class CodeStatus {

        private final String activeCode;
        private final int timeout;

        CodeStatus(String activeCode, int timeout) {
            this.activeCode = activeCode;
            this.timeout = timeout;
        }

        /**
         * Null when no code is pending.
         */
        public String getActiveCode() {
            return activeCode;
        }

        public int getTimeout() {
            return timeout;
        }
    }
}
