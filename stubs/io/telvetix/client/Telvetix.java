/*
 * Stand-in for io.telvetix.client.Telvetix, the Telvetix client SDK, which is not in the
 * repository and which no registry serves. Only the members the app calls. It speaks HTTP through
 * okhttp 3 to the server URL it is given (the protocol of the server stand-in,
 * stubs/io/telvetix/server/TelvetixServer.java):
 *   authenticate   GET    <server>/api/v1/authenticate            (Basic)
 *   refresh/revoke POST   <server>/api/v1/authenticate/refresh|revoke {"accessToken":..}
 *   select         GET    <server>/api/v1/resources/<path>?where=&props=&sort=&limit=
 *   insert/upsert  POST   <server>/api/v1/resources/<path>[?upsert=true]
 *   update         PUT    <server>/api/v1/resources/<path>/<id>
 *   delete         DELETE <server>/api/v1/resources/<path>?where=
 *   deleteOne      DELETE <server>/api/v1/resources/<path>/<id>
 *   namespace users GET   <server>/api/v1/resources/namespaces/<ns>/authorizedUsers
 *   batch          POST   <server>/api/v1/batch
 *   execute        POST   <server>/api/v1/procedures/<name>
 *   publish        POST   <server>/api/v1/publish                 {"resource","topic","payload"}
 *   upload         PUT    <server>/docs/<documentName>
 * where <path> is X for the resource "system.X" and custom/T for any other type T. Every call but
 * authenticate carries "Authorization: Bearer <accessToken>". Handler forms run on the calling
 * thread and complete the handler before they return. Transport failures are returned (status -1
 * with the exception), not thrown; IllegalStateException is thrown for a missing or invalid server
 * URL and for an unreadable upload file.
 */
package io.telvetix.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Telvetix {

    public enum SystemResources {
        TOPICS("system.topics");

        private final String value;

        SystemResources(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String SYSTEM_PREFIX = "system.";
    private static OkHttpClient httpClient;

    private volatile String server;
    private volatile String accessToken;
    private volatile String idToken;
    private volatile String username;

    public Telvetix(String server) {
        this.server = server;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getIdToken() {
        return idToken;
    }

    // ---- authentication

    public TelvetixResponse authenticate(String username, String password) {
        Request.Builder rb = new Request.Builder().url(url("api/v1/authenticate").build())
                .header("Authorization", Credentials.basic(username, password, Charset.forName("UTF-8")));
        TelvetixResponse r = send(rb, false);
        if (r.getStatusCode() == 200) {
            takeTokens(r, username);
        }
        return r;
    }

    public void authenticate(String username, String password, BaseResponseHandler h) {
        deliver(h, authenticate(username, password));
    }

    public void refresh(String accessToken, BaseResponseHandler h) {
        TelvetixResponse r = send(authorized(url("api/v1/authenticate/refresh")).post(tokenBody(accessToken)), false);
        if (r.getStatusCode() == 200) {
            takeTokens(r, username);
        }
        deliver(h, r);
    }

    public void revoke(String accessToken, BaseResponseHandler h) {
        deliver(h, send(authorized(url("api/v1/authenticate/revoke")).post(tokenBody(accessToken)), false));
    }

    // ---- resources

    public TelvetixResponse select(String resource, List<String> props, JsonObject where, SortSpec sort) {
        return select(resource, props, where, sort, -1L);
    }

    public TelvetixResponse select(String resource, List<String> props, JsonObject where, SortSpec sort, long limit) {
        HttpUrl.Builder ub = resourceUrl(resource);
        if (where != null) {
            ub.addQueryParameter("where", where.toString());
        }
        if (props != null) {
            JsonArray p = new JsonArray();
            for (int i = 0; i < props.size(); i++) {
                p.add(props.get(i));
            }
            ub.addQueryParameter("props", p.toString());
        }
        if (sort != null) {
            ub.addQueryParameter("sort", sort.toJson().toString());
        }
        if (limit >= 0) {
            ub.addQueryParameter("limit", Long.toString(limit));
        }
        return send(authorized(ub).get(), true);
    }

    public void select(String resource, List<String> props, JsonObject where, SortSpec sort, BaseResponseHandler h) {
        deliver(h, select(resource, props, where, sort));
    }

    public void insert(String resource, JsonObject obj, BaseResponseHandler h) {
        deliver(h, send(authorized(resourceUrl(resource)).post(json(obj)), false));
    }

    public void update(String resource, String id, JsonObject obj, BaseResponseHandler h) {
        deliver(h, send(authorized(resourceUrl(resource).addPathSegment(id)).put(json(obj)), false));
    }

    public TelvetixResponse upsert(String resource, JsonObject obj) {
        return send(authorized(resourceUrl(resource).addQueryParameter("upsert", "true")).post(json(obj)), false);
    }

    public void delete(String resource, JsonObject where, BaseResponseHandler h) {
        HttpUrl.Builder ub = resourceUrl(resource);
        if (where != null) {
            ub.addQueryParameter("where", where.toString());
        }
        deliver(h, send(authorized(ub).delete(), false));
    }

    public TelvetixResponse deleteOne(String resource, String id) {
        return send(authorized(resourceUrl(resource).addPathSegment(id)).delete(), false);
    }

    public TelvetixResponse getNamespaceUsers(String namespace) {
        HttpUrl.Builder ub = url("api/v1/resources/namespaces").addPathSegment(namespace).addPathSegment("authorizedUsers");
        return send(authorized(ub).get(), false);
    }

    public void getNamespaceUsers(String namespace, BaseResponseHandler h) {
        deliver(h, getNamespaceUsers(namespace));
    }

    public TelvetixResponse batch(JsonArray requests) {
        return send(authorized(url("api/v1/batch")).post(json(requests)), true);
    }

    // ---- procedures, topics and documents

    public TelvetixResponse execute(String procedure, JsonArray params) {
        JsonElement body = params != null ? params : new JsonArray();
        return send(authorized(url("api/v1/procedures").addPathSegment(procedure)).post(json(body)), false);
    }

    public void execute(String procedure, JsonArray params, BaseResponseHandler h) {
        deliver(h, execute(procedure, params));
    }

    public void publish(String resource, String topic, JsonObject payload, BaseResponseHandler h) {
        JsonObject body = new JsonObject();
        body.addProperty("resource", resource);
        body.addProperty("topic", topic);
        body.add("payload", payload);
        deliver(h, send(authorized(url("api/v1/publish")).post(json(body)), false));
    }

    public TelvetixResponse upload(File file, String contentType, String documentName) {
        if (file == null || !file.canRead()) {
            throw new IllegalStateException("Cannot read file " + file);
        }
        if (documentName == null || documentName.length() == 0) {
            throw new IllegalStateException("No document name");
        }
        MediaType type = contentType != null ? MediaType.parse(contentType) : null;
        return send(authorized(url("docs").addPathSegments(documentName)).put(RequestBody.create(type, file)), false);
    }

    // ---- plumbing

    private static synchronized OkHttpClient client() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    private HttpUrl.Builder url(String pathSegments) {
        HttpUrl base = server != null ? HttpUrl.parse(server) : null;
        if (base == null) {
            throw new IllegalStateException("Invalid server URL: " + server);
        }
        return base.newBuilder().addPathSegments(pathSegments);
    }

    private HttpUrl.Builder resourceUrl(String resource) {
        if (resource == null || resource.length() == 0) {
            throw new IllegalStateException("No resource");
        }
        HttpUrl.Builder ub = url("api/v1/resources");
        if (resource.startsWith(SYSTEM_PREFIX)) {
            return ub.addPathSegment(resource.substring(SYSTEM_PREFIX.length()));
        }
        return ub.addPathSegment("custom").addPathSegment(resource);
    }

    private Request.Builder authorized(HttpUrl.Builder ub) {
        Request.Builder rb = new Request.Builder().url(ub.build());
        String token = accessToken;
        if (token != null) {
            rb.header("Authorization", "Bearer " + token);
        }
        return rb;
    }

    private static RequestBody json(JsonElement body) {
        return RequestBody.create(JSON, (body != null ? body : JsonNull.INSTANCE).toString());
    }

    private static RequestBody tokenBody(String token) {
        JsonObject body = new JsonObject();
        body.addProperty("accessToken", token);
        return json(body);
    }

    private static TelvetixResponse send(Request.Builder rb, boolean asList) {
        Response response = null;
        try {
            response = client().newCall(rb.build()).execute();
            ResponseBody body = response.body();
            String text = body != null ? body.string() : "";
            return new TelvetixResponse(response, text, asList);
        } catch (IOException e) {
            return new TelvetixResponse(e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    private void takeTokens(TelvetixResponse r, String defaultUsername) {
        Object body = r.getBody();
        if (body instanceof JsonObject) {
            JsonObject o = (JsonObject) body;
            accessToken = string(o, "accessToken", accessToken);
            idToken = string(o, "idToken", idToken);
            username = string(o, "username", defaultUsername);
        }
    }

    private static String string(JsonObject o, String key, String defaultValue) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : defaultValue;
    }

    private static void deliver(BaseResponseHandler h, TelvetixResponse r) {
        if (r.getResponse() == null) {
            h.onFailure(r.getException());
        } else {
            h.onResponse(r);
        }
    }
}
