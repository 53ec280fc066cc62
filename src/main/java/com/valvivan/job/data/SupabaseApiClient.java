/*
 * Sends every backend operation to one fixed HTTPS endpoint as a JSON POST and turns the replies
 * into typed ApiResult values. Each public method builds a JSON body with an "action" name, either
 * directly or through doRead/doPublicRead. The body goes through doPost, which checks the key and
 * URL and does the HTTP exchange. unwrap then applies a per-call Parser to the "data" member, and
 * failOf maps thrown exceptions to error codes. The only shared state is the SessionManager, which
 * supplies the public API key, the bearer token and the stored user id and role. Input checks run
 * before any network call, and they return VALIDATION_ERROR results without contacting the server.
 */
package com.valvivan.job.data;

import android.content.Context;
import android.util.Log;

import com.valvivan.job.model.AddCommentResult;
import com.valvivan.job.model.AppNotification;
import com.valvivan.job.model.Application;
import com.valvivan.job.model.CommentsPage;
import com.valvivan.job.model.ContactOptions;
import com.valvivan.job.model.DeletedCommentResult;
import com.valvivan.job.model.Invitation;
import com.valvivan.job.model.Job;
import com.valvivan.job.model.RatingSubmission;
import com.valvivan.job.model.RatingsPage;
import com.valvivan.job.model.ReactionSummary;
import com.valvivan.job.model.RecommendedWorker;
import com.valvivan.job.model.SavedSearch;
import com.valvivan.job.model.SearchUsersResult;
import com.valvivan.job.model.User;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cliente del backend de Supabase: todas las peticiones se envían por POST
 * al endpoint HTTPS configurado.
 */
public class SupabaseApiClient implements ApiClient {

    /**
     * Used as both the connect timeout and the read timeout, so each phase on its own can wait up
     * to 30 seconds before a timeout exception reaches failOf.
     */
    private static final int TIMEOUT_MS = 30_000;

    private final String baseUrl;
    private final SessionManager session;

    /**
     * A null base URL is stored as an empty string. new URL("") later throws inside doPost, and
     * that surfaces through failOf as INTERNAL_ERROR rather than as an exception to the caller.
     */
    public SupabaseApiClient(Context ctx, String baseUrl) {
        this.baseUrl = baseUrl == null ? "" : baseUrl.trim();
        this.session = SessionManager.get(ctx);
    }

    /**
     * Receives the raw "data" member of a successful reply, which is null when the server omits
     * it. Any exception a parser throws, including a ClassCastException from an unexpected JSON
     * shape, becomes INTERNAL_ERROR in unwrap.
     */
    private interface Parser<T> { T parse(Object data) throws Exception; }

    /**
     * A null stream yields an empty string, which doPost treats as an empty body. Lines are joined
     * without separators, which JSON parsing tolerates because newlines are only whitespace there.
     */
    private static String readStream(InputStream in) throws Exception {
        if (in == null) return "";
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            return sb.toString();
        }
    }

    /** POST que devuelve el objeto crudo del servidor (ok/data o error). */
    private JSONObject doPost(JSONObject body) throws Exception {
        // Authenticated by default: the session bearer token is attached whenever one is stored.
        return doPost(body, true);
    }

    /**
     * Returns either the server's raw object or a synthetic {ok:false, error:{code,message}} built
     * by errorResponse. Callers can therefore pass every outcome except thrown I/O or parse
     * exceptions straight to unwrap.
     */
    private JSONObject doPost(JSONObject body, boolean authenticated) throws Exception {
        String publicKey = session.getSupabaseApiKey();
        // With no public key configured, the method returns an error object before any URL parsing
        // or connection attempt, so unwrap reports SUPABASE_KEY_REQUIRED.
        if (publicKey.isEmpty()) {
            return errorResponse("SUPABASE_KEY_REQUIRED",
                    "La configuración pública de Supabase no está disponible en esta compilación.");
        }
        URL url = new URL(baseUrl);
        // The request proceeds only if the URL uses https, matches the single configured host
        // exactly (case-insensitive), uses the default or 443 port, and carries no user-info part.
        // For example, an http scheme or port 8443 yields INVALID_API_URL without opening a
        // connection.
        if (!"https".equalsIgnoreCase(url.getProtocol()) ||
                !"project-ref.supabase.example".equalsIgnoreCase(url.getHost()) ||
                (url.getPort() != -1 && url.getPort() != 443) ||
                url.getUserInfo() != null) {
            return errorResponse("INVALID_API_URL",
                    "La URL no corresponde al proyecto Supabase configurado.");
        }
        // These keys are removed from the passed object itself, not from a copy, so they never
        // appear in the sent JSON. doRead and doPublicRead pass a copy, but direct doPost callers
        // hand over their own body.
        body.remove("accessToken");
        body.remove("idToken");
        body.remove("password");

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("apikey", publicKey);
            // Public reads pass authenticated=false, so no Authorization header is sent even when
            // a token is stored. The apikey header above is sent in both cases.
            String token = authenticated ? session.getToken() : null;
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            conn.setRequestProperty("X-Client-Info", "valvivan-android/2.11.52");

            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            // Non-2xx codes are read from the error stream so the server's JSON error body can
            // still be parsed below.
            int code = conn.getResponseCode();
            InputStream stream = (code >= 200 && code < 300)
                    ? conn.getInputStream() : conn.getErrorStream();
            String raw = readStream(stream);
            // An empty 2xx body becomes an empty object, which has no "ok" flag. unwrap then
            // reports it as INTERNAL_ERROR with an empty message.
            if (raw.isEmpty()) {
                if (code >= 200 && code < 300) return new JSONObject();
                return errorResponse(code == 401 ? "AUTH_REQUIRED" : "HTTP_" + code,
                        "El servidor respondió HTTP " + code + ".");
            }
            // A body that is not JSON throws JSONException here. The public method catches it and
            // failOf reports INTERNAL_ERROR.
            JSONObject response = new JSONObject(raw);
            // A non-2xx reply that already follows the ok/error envelope is returned untouched.
            // One without "ok" is wrapped: the server's "code" is preferred, otherwise 401 maps to
            // AUTH_REQUIRED and, for example, 503 maps to HTTP_503. The message comes from
            // "message", then "msg", then a generic text.
            if ((code < 200 || code >= 300) && !response.has("ok")) {
                String message = response.optString("message",
                        response.optString("msg", ""));
                return errorResponse(response.optString("code", code == 401
                                ? "AUTH_REQUIRED" : "HTTP_" + code),
                        message.isEmpty() ? "El servidor respondió HTTP " + code + "." : message);
            }
            return response;
        } finally {
            // Runs on every path after openConnection, including exceptions, so each call opens
            // and releases its own connection.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Builds the same envelope shape the server uses for failures, so unwrap reads local and
     * remote errors the same way.
     */
    private JSONObject errorResponse(String code, String message) {
        JSONObject response = new JSONObject();
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            error.put("message", message);
            response.put("ok", false);
            response.put("error", error);
        } catch (JSONException ignored) {
        }
        return response;
    }

    private JSONObject doRead(String action, JSONObject body) throws Exception {
        // Copying the caller's body through its string form means the added "action" and the key
        // removals in doPost never touch the caller's object.
        JSONObject payload = body != null ? new JSONObject(body.toString()) : new JSONObject();
        payload.put("action", action);
        return doPost(payload);
    }

    /**
     * Same as doRead but unauthenticated. It is used for entity reactions, comments, ratings and
     * ads.
     */
    private JSONObject doPublicRead(String action, JSONObject body) throws Exception {
        JSONObject payload = body != null ? new JSONObject(body.toString()) : new JSONObject();
        payload.put("action", action);
        return doPost(payload, false);
    }

    /**
     * Success is decided only by a boolean "ok" that is true. A missing flag counts as failure,
     * and a missing error object falls back to INTERNAL_ERROR with an empty message.
     */
    private <T> ApiResult<T> unwrap(JSONObject response, Parser<T> parser) {
        try {
            if (!response.optBoolean("ok", false)) {
                JSONObject err = response.optJSONObject("error");
                return ApiResult.fail(
                        err != null ? err.optString("code", "INTERNAL_ERROR") : "INTERNAL_ERROR",
                        err != null ? err.optString("message", "") : "");
            }
            return ApiResult.success(parser.parse(response.opt("data")));
        } catch (Exception e) {
            return ApiResult.fail("INTERNAL_ERROR", "No pudimos leer la respuesta del servidor.");
        }
    }

    /**
     * Network failures are recognised by exception type or by substrings of the exception message.
     * An exception that matches neither, such as a malformed URL, ends up as INTERNAL_ERROR with a
     * generic message.
     */
    private <T> ApiResult<T> failOf(Exception e) {
        Log.w("ApiClient", "Fallo de red/API", e);
        String msg = e.getMessage() != null ? e.getMessage() : "";
        if (e instanceof java.net.UnknownHostException || e instanceof java.net.ConnectException
                || e instanceof java.net.SocketTimeoutException
                || e instanceof java.net.NoRouteToHostException
                || msg.contains("UnknownHost") || msg.contains("ConnectException")
                || msg.contains("SocketTimeout") || msg.contains("No route")) {
            return ApiResult.fail("NO_CONNECTION", "");
        }
        return ApiResult.fail("INTERNAL_ERROR", "No pudimos conectar con el servidor.");
    }

    // ============================================================
    //  Salud
    // ============================================================
    @Override
    public ApiResult<String> health() {
        try {
            // The version string is taken from the data object, defaulting to "ok". A non-object
            // data value fails the cast and yields INTERNAL_ERROR.
            return unwrap(doRead("health", null),
                    json -> ((JSONObject) json).optString("version", "ok"));
        } catch (Exception e) {
            return failOf(e);
        }
    }

    // ============================================================
    //  Autenticación
    // ============================================================
    @Override
    public ApiResult<Session> login(String email, String pin) {
        // Never contacts the server. Sign-in is expected to happen through Supabase Auth, with the
        // tokens then read from SessionManager.
        return ApiResult.fail("SUPABASE_AUTH_REQUIRED", "Inicia sesión con Supabase Auth.");
    }

    @Override
    public ApiResult<Void> logout() {
        try {
            JSONObject body = new JSONObject();
            body.put("action", "logout");
            // Builds its body directly and sends it through doPost, with the token attached if
            // present. Any data in the reply is ignored.
            return unwrap(doPost(body), json -> null);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    /**
     * Profile fields come from the server reply, but both tokens come from the local
     * SessionManager, because the reply does not supply them here.
     */
    private Session sessionFromJson(JSONObject json) {
        Session s = new Session();
        s.userId = json.optString("userId", "");
        s.role = json.optString("role", "");
        s.status = json.optString("status", "");
        s.displayName = json.optString("displayName", "");
        // Identidad de cliente gestionada por Supabase Auth.
        s.token = session.getToken();
        s.refreshToken = session.getRefreshToken();
        // expiresAt is the server's "sessionExpiresAt" string, or empty when absent.
        s.expiresAt = json.optString("sessionExpiresAt", "");
        s.isNew = json.optBoolean("isNew", false);
        return s;
    }

    @Override
    public ApiResult<Session> register(RegisterRequest req) {
        try {
            JSONObject b = new JSONObject();
            // Only non-empty strings and non-empty lists are sent. The boolean flags are sent only
            // when true, so a false value is represented by the key being absent.
            b.put("action", "registerProfile");
            b.put("role", req.role);
            b.put("email", req.email);
            b.put("termsAccepted", req.termsAccepted);
            putIf(b, "displayName", req.displayName);
            putIf(b, "phone", req.phone);
            // The gender and birth-date fields are included only for the "worker" role, so they
            // are dropped for any other role even when filled in.
            if ("worker".equals(req.role)) {
                putIf(b, "genero", req.gender);
                putIf(b, "fechaNacimiento", req.birthDate);
            }
            // Ubicación + modalidad (situación y preferencias laborales).
            putIf(b, "city", req.city);
            putIf(b, "country", req.country);
            putIf(b, "provinceCode", req.provinceCode);
            putIf(b, "municipalityCode", req.municipalityCode);
            putIf(b, "locality", req.locality);
            putIf(b, "mobilityScope", req.mobilityScope);
            if (req.canRelocate) b.put("canRelocate", true);
            if (req.remoteAvailable) b.put("remoteAvailable", true);
            putIf(b, "preferredSalaryPeriod", req.preferredSalaryPeriod);
            putIf(b, "contactHours", req.contactHours);
            putIf(b, "contactPreference", req.contactPreference);
            // Perfil y preferencias.
            putIf(b, "orgType", req.orgType);
            putIf(b, "headline", req.headline);
            // This calls isEmpty on skills and workModes directly, so it assumes RegisterRequest
            // always holds non-null lists.
            if (!req.skills.isEmpty()) b.put("skills", Job.listToJson(req.skills));
            if (req.experienceYears != null) b.put("experienceYears", req.experienceYears);
            putIf(b, "availability", req.availability);
            if (!req.workModes.isEmpty()) b.put("workModes", Job.listToJson(req.workModes));
            if (req.salaryMin != null) b.put("salaryMin", req.salaryMin);
            if (req.salaryMax != null) b.put("salaryMax", req.salaryMax);
            // Datos de empresa.
            putIf(b, "legalName", req.legalName);
            putIf(b, "industry", req.industry);
            putIf(b, "size", req.size);
            putIf(b, "description", req.description);
            putIf(b, "website", req.website);
            return unwrap(doPost(b), json -> sessionFromJson((JSONObject) json));
        } catch (Exception e) {
            return failOf(e);
        }
    }

    /**
     * Null or empty values are skipped, so they leave any existing server value untouched instead
     * of clearing it. The checked JSONException is rethrown unchecked, which lets the helper run
     * inside lambdas and static builders.
     */
    private static void putIf(JSONObject o, String k, String v) {
        if (v != null && !v.isEmpty()) {
            try { o.put(k, v); } catch (JSONException e) { throw new RuntimeException(e); }
        }
    }

    @Override
    public ApiResult<User> me() {
        try {
            return unwrap(doRead("me", null), json -> User.fromJson((JSONObject) json));
        } catch (Exception e) {
            return failOf(e);
        }
    }

    /**
     * Unlike register, both boolean flags are always written, so setting them to false reaches the
     * server. Every other field still follows the putIf rule that empty means not sent.
     */
    public static JSONObject profileBody(User u) {
        JSONObject b = new JSONObject();
        try {
            putIf(b, "displayName", u.displayName);
            putIf(b, "phone", u.phone);
            if (u.isWorker()) {
                putIf(b, "genero", u.gender);
                putIf(b, "fechaNacimiento", u.birthDate);
            }
            putIf(b, "headline", u.headline);
            putIf(b, "city", u.city);
            putIf(b, "country", u.country);
            putIf(b, "provinceCode", u.provinceCode);
            putIf(b, "municipalityCode", u.municipalityCode);
            putIf(b, "locality", u.locality);
            putIf(b, "mobilityScope", u.mobilityScope);
            b.put("canRelocate", u.canRelocate);
            b.put("remoteAvailable", u.remoteAvailable);
            putIf(b, "preferredSalaryPeriod", u.preferredSalaryPeriod);
            putIf(b, "contactHours", u.contactHours);
            putIf(b, "contactPreference", u.contactPreference);
            putIf(b, "orgType", u.orgType);
            if (!u.skills.isEmpty()) b.put("skills", Job.listToJson(u.skills));
            if (u.experienceYears != null) b.put("experienceYears", u.experienceYears);
            putIf(b, "availability", u.availability);
            if (!u.workModes.isEmpty()) b.put("workModes", Job.listToJson(u.workModes));
            if (u.salaryMin != null) b.put("salaryMin", u.salaryMin);
            if (u.salaryMax != null) b.put("salaryMax", u.salaryMax);
            putIf(b, "industry", u.industry);
            putIf(b, "size", u.size);
            putIf(b, "description", u.description);
            putIf(b, "website", u.website);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return b;
    }

    @Override
    public ApiResult<User> updateProfile(User user) {
        try {
            JSONObject b = profileBody(user);
            b.put("action", "updateProfile");
            return unwrap(doPost(b), json -> {
                JSONObject jo = (JSONObject) json;
                // Se envuelve el perfil en {userId, role, status, profile}
                // para reutilizar User.fromJson.
                JSONObject profile = jo.has("profile") ? jo.getJSONObject("profile") : jo;
                JSONObject wrap = new JSONObject();
                // userId and role come from the local session, not from the reply. The status
                // defaults to an empty string when the server omits it.
                wrap.put("userId", session.getUserId());
                wrap.put("role", session.getRole());
                wrap.put("status", jo.optString("status", ""));
                wrap.put("profile", profile);
                return User.fromJson(wrap);
            });
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<JSONObject> extractJob(String text) {
        try {
            // Trimming happens before the length check. For example, 4005 characters with 10
            // surrounding spaces trims to 3995 and is accepted.
            String trimmed = text == null ? "" : text.trim();
            if (trimmed.isEmpty())
                return ApiResult.fail("VALIDATION_ERROR", "Pega el texto de la oferta primero.");
            if (trimmed.length() > 4000)
                return ApiResult.fail("VALIDATION_ERROR", "El texto no puede superar 4000 caracteres.");
            JSONObject b = new JSONObject();
            b.put("action", "extractJob");
            b.put("text", trimmed);
            return unwrap(doPost(b), json -> {
                JSONObject jo = (JSONObject) json;
                // A reply without a "fields" object yields an empty object, not a failure.
                return jo.optJSONObject("fields") != null
                        ? jo.optJSONObject("fields") : new JSONObject();
            });
        } catch (Exception e) {
            return failOf(e);
        }
    }

    // ============================================================
    //  Ofertas
    // ============================================================
    @Override
    public ApiResult<Page<Job>> getJobs(JobFilter f, String cursor) {
        try {
            JSONObject b = new JSONObject();
            // The page size comes from the filter, or 20 when no filter is given. A blank cursor
            // is omitted, which requests the first page.
            b.put("limit", f != null ? f.limit : 20);
            if (cursor != null && !cursor.isEmpty()) b.put("cursor", cursor);
            if (f != null) {
                putIf(b, "q", f.q);
                putIf(b, "category", f.category);
                putIf(b, "workMode", f.workMode);
                putIf(b, "contractType", f.contractType);
                putIf(b, "city", f.city);
                putIf(b, "provinceCode", f.provinceCode);
                putIf(b, "municipalityCode", f.municipalityCode);
                putIf(b, "mobilityScope", f.mobilityScope);
                if (f.minSalary != null) b.put("minSalary", f.minSalary);
                if (f.maxSalary != null) b.put("maxSalary", f.maxSalary);
                if (f.verifiedOnly) b.put("verifiedOnly", true);
                if (f.onlyWithSalary) b.put("onlyWithSalary", true);
                if (f.minMatch > 0) b.put("minMatch", f.minMatch);
                putIf(b, "status", f.status);
                putIf(b, "companyId", f.companyId);
                putIf(b, "sort", f.sort);
            }
            return unwrap(doRead("jobs", b), json -> {
                JSONObject jo = (JSONObject) json;
                Page<Job> page = new Page<>();
                JSONArray arr = jo.optJSONArray("items");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        page.items.add(Job.fromJson(arr.getJSONObject(i)));
                    }
                }
                // An absent or JSON-null "nextCursor" becomes Java null, which marks the last
                // page.
                page.nextCursor = jo.has("nextCursor") && !jo.isNull("nextCursor")
                        ? jo.optString("nextCursor") : null;
                // When the server sends no total, the count of items on this page is used instead.
                page.total = jo.optInt("total", page.items.size());
                return page;
            });
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Job> getJob(String jobId) {
        try {
            JSONObject b = new JSONObject();
            b.put("id", jobId);
            return unwrap(doRead("job", b), json -> Job.fromJson((JSONObject) json));
        } catch (Exception e) {
            return failOf(e);
        }
    }

    // ============================================================
    //  Postulaciones del trabajador
    // ============================================================
    @Override
    public ApiResult<List<Application>> getApplications(String closedFilter) {
        try {
            JSONObject b = new JSONObject();
            b.put("limit", 50);
            // "closed" is never sent as a status. The server returns up to 50 applications of any
            // status, and the parser keeps only those rejected or withdrawn. Fewer than 50 closed
            // items can appear even if more exist.
            if (closedFilter != null && !closedFilter.isEmpty() && !"closed".equals(closedFilter)) {
                b.put("status", closedFilter);
            }
            return unwrap(doRead("applications", b), json -> {
                JSONObject jo = (JSONObject) json;
                List<Application> out = new ArrayList<>();
                JSONArray arr = jo.optJSONArray("items");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        Application a = Application.fromJson(arr.getJSONObject(i));
                        // "closed" agrupa rejected + withdrawn y se filtra aquí.
                        if ("closed".equals(closedFilter)) {
                            if ("rejected".equals(a.status) || "withdrawn".equals(a.status)) {
                                out.add(a);
                            }
                        } else {
                            out.add(a);
                        }
                    }
                }
                return out;
            });
        } catch (Exception e) {
            return failOf(e);
        }
    }

    // ============================================================
    //  Reacciones 👍/👎
    // ============================================================
    private ApiResult<Void> validateEntity(String entityType, String entityId) {
        // Returns null when valid and a failure result otherwise. Callers copy the code and
        // message into their own result type, because ApiResult<Void> cannot be returned as
        // another type.
        if (("job".equals(entityType) || "worker".equals(entityType))
                && entityId != null && !entityId.trim().isEmpty()) return null;
        return ApiResult.fail("VALIDATION_ERROR", "La entidad solicitada no es válida.");
    }

    @Override
    public ApiResult<ReactionSummary> react(String entityType, String entityId, String reaction) {
        try {
            ApiResult<Void> validation = validateEntity(entityType, entityId);
            // entityId is known to be non-blank after validation, so the trimmed id is what gets
            // sent.
            if (validation != null) return ApiResult.fail(validation.errorCode, validation.errorMessage);
            if (!"like".equals(reaction) && !"dislike".equals(reaction))
                return ApiResult.fail("VALIDATION_ERROR", "La reacción no es válida.");
            JSONObject b = new JSONObject();
            b.put("action", "react");
            b.put("entityType", entityType);
            b.put("entityId", entityId.trim());
            b.put("reaction", reaction);
            return unwrap(doPost(b), json -> ReactionSummary.fromJson((JSONObject) json));
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<ReactionSummary> getReactions(String entityType, String entityId) {
        try {
            ApiResult<Void> validation = validateEntity(entityType, entityId);
            if (validation != null) return ApiResult.fail(validation.errorCode, validation.errorMessage);
            JSONObject b = new JSONObject();
            b.put("entityType", entityType);
            b.put("entityId", entityId.trim());
            // Sent without the bearer token, so the reply reflects only what the public request
            // can see.
            return unwrap(doPublicRead("getReactions", b),
                    json -> ReactionSummary.fromJson((JSONObject) json));
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<JSONObject> getAds(String roleScope) {
        try {
            JSONObject b = new JSONObject();
            // Any scope other than "worker" or "company", including null, omits the role key and
            // sends an unscoped request.
            if ("worker".equals(roleScope) || "company".equals(roleScope)) {
                b.put("role", roleScope);
            }
            return unwrap(doPublicRead("getAds", b), json -> (JSONObject) json);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Void> logMetric(JSONObject metric) {
        try {
            if (metric == null) return ApiResult.fail("VALIDATION_ERROR", "");
            // The metric is copied so the caller's object keeps its own "action". That value is
            // moved to "metricAction", because "action" is reserved here for routing to
            // "logMetric".
            JSONObject b = new JSONObject(metric.toString());
            if (metric.has("action")) b.put("metricAction", metric.optString("action", ""));
            b.put("action", "logMetric");
            return unwrap(doPost(b), json -> null);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Void> logJobView(String jobId) {
        try {
            if (jobId == null || jobId.trim().isEmpty())
                return ApiResult.fail("VALIDATION_ERROR", "");
            JSONObject b = new JSONObject();
            b.put("jobId", jobId.trim());
            // Sent as an authenticated read, so a stored token goes along with the view.
            return unwrap(doRead("logJobView", b), json -> null);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<JSONObject> getMetrics(int days) {
        try {
            JSONObject b = new JSONObject();
            // The day count is clamped to the range 1 to 14. For example, 30 becomes 14 and 0 or a
            // negative number becomes 1.
            b.put("days", Math.max(1, Math.min(14, days)));
            return unwrap(doRead("getMetrics", b), json ->
                    json instanceof JSONObject ? (JSONObject) json
                            : new JSONObject().put("data", json));
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<CommentsPage> listComments(String entityType, String entityId,
                                                  int limit, String cursor) {
        try {
            ApiResult<Void> validation = validateEntity(entityType, entityId);
            if (validation != null) return ApiResult.fail(validation.errorCode, validation.errorMessage);
            JSONObject b = new JSONObject();
            b.put("entityType", entityType);
            b.put("entityId", entityId.trim());
            // The page size is clamped to 1–100, and a blank cursor is dropped after trimming,
            // which requests the first page.
            b.put("limit", Math.max(1, Math.min(100, limit)));
            if (cursor != null && !cursor.trim().isEmpty()) b.put("cursor", cursor.trim());
            return unwrap(doPublicRead("listComments", b), json -> CommentsPage.fromJson((JSONObject) json));
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<AddCommentResult> addComment(String entityType, String entityId, String body) {
        // Delegates with no mentions. It then reaches the full overload with no parent either.
        return addComment(entityType, entityId, body, null);
    }

    @Override
    public ApiResult<AddCommentResult> addComment(String entityType, String entityId, String body,
                                                    java.util.List<String> mentions) {
        return addComment(entityType, entityId, body, mentions, null);
    }

    @Override
    public ApiResult<AddCommentResult> addComment(String entityType, String entityId, String body,
                                                    java.util.List<String> mentions, String parentCommentId) {
        try {
            ApiResult<Void> validation = validateEntity(entityType, entityId);
            if (validation != null) return ApiResult.fail(validation.errorCode, validation.errorMessage);
            String text = body == null ? "" : body.trim();
            // The length is measured after trimming, so a body of only spaces counts as empty and
            // 1000 visible characters is the maximum.
            if (text.isEmpty() || text.length() > 1000)
                return ApiResult.fail("VALIDATION_ERROR", "El comentario debe tener entre 1 y 1000 caracteres.");
            JSONObject b = new JSONObject();
            b.put("action", "addComment");
            b.put("entityType", entityType);
            b.put("entityId", entityId.trim());
            b.put("text", text);
            if (mentions != null && !mentions.isEmpty()) {
                JSONArray arr = new JSONArray();
                for (String uid : mentions) {
                    // Blank ids are skipped and the rest are trimmed. At most 10 are kept, so from
                    // 12 valid ids only the first 10 are sent.
                    if (uid != null && !uid.trim().isEmpty() && arr.length() < 10) arr.put(uid.trim());
                }
                if (arr.length() > 0) b.put("mentions", arr);
            }
            if (parentCommentId != null && !parentCommentId.trim().isEmpty()) {
                // A blank parent id is treated as a top-level comment and not sent.
                b.put("parentId", parentCommentId.trim());
            }
            return unwrap(doPost(b), json -> AddCommentResult.fromJson((JSONObject) json));
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<JSONObject> reportFeedback(String type, String message, String appVersion,
                                                  String deviceModel, String androidVersion,
                                                  String screen, String screenshotUrl) {
        try {
            // Only the types "error" and "sugerencia" pass. The message must be 1 to 2000
            // characters after trimming.
            if (!("error".equals(type) || "sugerencia".equals(type))
                    || message == null || message.trim().isEmpty()
                    || message.trim().length() > 2000)
                return ApiResult.fail("VALIDATION_ERROR", "Escribe un reporte de hasta 2000 caracteres.");
            JSONObject b = new JSONObject();
            b.put("action", "reportFeedback");
            b.put("type", type);
            b.put("text", message.trim());
            // Optional device details are always sent, with null replaced by an empty string, so
            // the body always has the same keys.
            b.put("appVersion", appVersion == null ? "" : appVersion);
            b.put("deviceModel", deviceModel == null ? "" : deviceModel);
            b.put("androidVersion", androidVersion == null ? "" : androidVersion);
            b.put("screen", screen == null ? "" : screen);
            b.put("screenshotUrl", screenshotUrl == null ? "" : screenshotUrl);
            return unwrap(doPost(b), json -> (JSONObject) json);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<DeletedCommentResult> deleteComment(String commentId) {
        try {
            if (commentId == null || commentId.trim().isEmpty())
                return ApiResult.fail("VALIDATION_ERROR", "El comentario no es válido.");
            JSONObject b = new JSONObject();
            b.put("action", "deleteComment");
            b.put("commentId", commentId.trim());
            return unwrap(doPost(b), json -> DeletedCommentResult.fromJson((JSONObject) json));
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<RatingsPage> getRatings(String userId, int limit, String cursor) {
        try {
            if (userId == null || userId.trim().isEmpty())
                return ApiResult.fail("VALIDATION_ERROR", "No encontramos el perfil solicitado.");
            JSONObject b = new JSONObject();
            b.put("userId", userId.trim());
            // A non-positive limit defaults to 20 and larger ones are capped at 100. A missing
            // cursor is sent as "0", the starting position.
            b.put("limit", limit > 0 ? Math.min(limit, 100) : 20);
            b.put("cursor", cursor == null || cursor.isEmpty() ? "0" : cursor);
            return unwrap(doPublicRead("getRatings", b),
                    json -> RatingsPage.fromJson((JSONObject) json));
        } catch (Exception e) { return failOf(e); }
    }

    // ============================================================
    //  Postulación del trabajador
    // ============================================================
    @Override
    public ApiResult<Application> expressInterest(String jobId, String clientActionId) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "expressInterest");
            b.put("jobId", jobId);
            // The client action id is only attached when provided. It links this call to an
            // offline action replayed through syncActions.
            if (clientActionId != null && !clientActionId.isEmpty())
                b.put("clientActionId", clientActionId);
            return unwrap(doPost(b), json -> Application.fromJson((JSONObject) json));
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Void> withdrawInterest(String applicationId) {
        // "Retirar" se envía como cambio de estado a withdrawn.
        try {
            JSONObject b = new JSONObject();
            b.put("action", "changeApplicationStatus");
            b.put("applicationId", applicationId);
            b.put("status", "withdrawn");
            return unwrap(doPost(b), json -> null);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Void> sendReminder(String applicationId) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "sendReminder");
            b.put("applicationId", applicationId);
            return unwrap(doPost(b), json -> null);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    // ============================================================
    //  Gestión contratante
    // ============================================================
    @Override
    public ApiResult<Application> changeApplicationStatus(String applicationId,
                                                          String status, String internalNote) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "changeApplicationStatus");
            b.put("applicationId", applicationId);
            b.put("status", status);
            // An empty internal note is omitted, so it does not overwrite an existing note with an
            // empty one.
            if (internalNote != null && !internalNote.isEmpty()) b.put("internalNote", internalNote);
            return unwrap(doPost(b), json -> Application.fromJson((JSONObject) json));
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Void> deleteApplication(String applicationId) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "deleteApplication");
            b.put("applicationId", applicationId);
            return unwrap(doPost(b), json -> null);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<RatingSubmission> rateApplication(String applicationId, int rating, String comment) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "rateApplication");
            b.put("applicationId", applicationId);
            // The rating goes out as "stars" with no range check here. A trimmed empty comment is
            // omitted.
            b.put("stars", rating);
            String text = comment == null ? "" : comment.trim();
            if (!text.isEmpty()) b.put("comment", text);
            return unwrap(doPost(b), json -> RatingSubmission.fromJson((JSONObject) json));
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Boolean> saveJob(String jobId, boolean active) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "saveJob");
            b.put("jobId", jobId);
            b.put("active", active);
            // The server's "saved" flag wins. If the reply has no object or no flag, the requested
            // state is echoed back as the result.
            return unwrap(doPost(b), json -> json instanceof JSONObject
                    ? ((JSONObject) json).optBoolean("saved", active) : active);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Boolean> saveCandidate(String workerId, String applicationId, boolean active) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "saveCandidate");
            b.put("workerId", workerId);
            // The application id is optional context and is only sent when non-empty.
            if (applicationId != null && !applicationId.isEmpty()) b.put("applicationId", applicationId);
            b.put("active", active);
            return unwrap(doPost(b), json -> json instanceof JSONObject
                    ? ((JSONObject) json).optBoolean("saved", active) : active);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<List<RecommendedWorker>> getSavedCandidates(int limit, String cursor) {
        try {
            JSONObject b = new JSONObject();
            // The limit is clamped to 1–100. The list comes from the "workers" array, and a
            // missing array yields an empty list.
            b.put("limit", Math.max(1, Math.min(100, limit)));
            if (cursor != null && !cursor.isEmpty()) b.put("cursor", cursor);
            return unwrap(doRead("getSavedCandidates", b), json -> {
                JSONArray arr = ((JSONObject) json).optJSONArray("workers");
                List<RecommendedWorker> out = new ArrayList<>();
                if (arr != null) for (int i = 0; i < arr.length(); i++)
                    out.add(RecommendedWorker.fromJson(arr.getJSONObject(i)));
                return out;
            });
        } catch (Exception e) { return failOf(e); }
    }

    // ============================================================
    //  Usuarios / trabajadores / invitaciones
    // ============================================================
    @Override
    public ApiResult<SearchUsersResult> searchUsers(String query) {
        try {
            String q = query == null ? "" : query.trim();
            // The query must be 1 to 100 characters after trimming, so an all-space search fails
            // validation without a request.
            if (q.isEmpty() || q.length() > 100)
                return ApiResult.fail("VALIDATION_ERROR", "La búsqueda debe tener entre 1 y 100 caracteres.");
            JSONObject b = new JSONObject();
            b.put("q", q);
            return unwrap(doRead("searchUsers", b),
                    json -> SearchUsersResult.fromJson((JSONObject) json));
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Boolean> checkDisplayName(String name) {
        try {
            String candidate = name == null ? "" : name.trim();
            if (candidate.isEmpty() || candidate.length() > 100)
                return ApiResult.fail("VALIDATION_ERROR", "Escribe un nombre de usuario válido.");
            JSONObject b = new JSONObject();
            b.put("displayName", candidate);
            // Availability defaults to false when the server omits the flag, so an unclear reply
            // reads as the name being taken.
            return unwrap(doRead("checkDisplayName", b),
                    json -> ((JSONObject) json).optBoolean("available", false));
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<List<RecommendedWorker>> getRecommendedWorkers(String q, String provinceCode,
                                                                    String municipalityCode, String category,
                                                                    int minScore, int limit) {
        try {
            JSONObject b = new JSONObject();
            if (q != null && !q.trim().isEmpty()) b.put("q", q.trim());
            if (provinceCode != null && !provinceCode.isEmpty()) b.put("provinceCode", provinceCode);
            if (municipalityCode != null && !municipalityCode.isEmpty()) b.put("municipalityCode", municipalityCode);
            if (category != null && !category.isEmpty()) b.put("category", category);
            // The score floor is clamped to 0–100 and sent as "minMatch". The result limit is
            // clamped to 1–20, so a request for 50 asks for 20.
            b.put("minMatch", Math.max(0, Math.min(100, minScore)));
            b.put("limit", Math.max(1, Math.min(20, limit)));
            return unwrap(doRead("matchWorkers", b), json -> {
                JSONArray arr = ((JSONObject) json).optJSONArray("workers");
                List<RecommendedWorker> out = new ArrayList<>();
                if (arr != null) for (int i = 0; i < arr.length(); i++)
                    out.add(RecommendedWorker.fromJson(arr.getJSONObject(i)));
                return out;
            });
        } catch (Exception e) { return failOf(e); }
    }

    @Override
    public ApiResult<List<Invitation>> getInvitations() {
        try {
            return unwrap(doRead("getInvitations", new JSONObject()), json -> {
                List<Invitation> out = new ArrayList<>();
                // Accepts a bare array, an object with "items", or an object with "invitations",
                // in that order. Array entries that are not objects are skipped.
                JSONArray arr = json instanceof JSONArray ? (JSONArray) json
                        : ((JSONObject) json).optJSONArray("items");
                if (arr == null && json instanceof JSONObject)
                    arr = ((JSONObject) json).optJSONArray("invitations");
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i); if (o != null) out.add(Invitation.fromJson(o));
                }
                return out;
            });
        } catch (Exception e) { return failOf(e); }
    }

    @Override
    public ApiResult<Boolean> respondInvitation(String invitationId, String response) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "respondInvitation");
            b.put("invitationId", invitationId);
            b.put("response", response);
            // Reports true whenever the server answers ok, whatever data comes back.
            return unwrap(doPost(b), json -> true);
        } catch (Exception e) { return failOf(e); }
    }

    @Override
    public ApiResult<Boolean> inviteWorker(String workerId, String offerId, String message) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "inviteWorker");
            b.put("workerId", workerId);
            if (offerId != null && !offerId.isEmpty()) b.put("offerId", offerId);
            if (message != null && !message.trim().isEmpty()) b.put("message", message.trim());
            // Defaults to true when no "invited" flag is returned. The uninvite call below
            // defaults to false, so each default matches the state requested.
            return unwrap(doPost(b), json -> json instanceof JSONObject
                    ? ((JSONObject) json).optBoolean("invited", true) : true);
        } catch (Exception e) { return failOf(e); }
    }

    @Override
    public ApiResult<Boolean> uninviteWorker(String workerId, String offerId) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "uninviteWorker");
            b.put("workerId", workerId);
            if (offerId != null && !offerId.isEmpty()) b.put("offerId", offerId);
            return unwrap(doPost(b), json -> json instanceof JSONObject
                    && ((JSONObject) json).optBoolean("invited", false));
        } catch (Exception e) { return failOf(e); }
    }

    @Override
    public ApiResult<RecommendedWorker> getPublicWorker(String workerId) {
        try {
            JSONObject b = new JSONObject();
            b.put("id", workerId);
            return unwrap(doRead("publicWorker", b),
                    json -> RecommendedWorker.fromJson((JSONObject) json));
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<JSONObject> getPublicCompany(String companyId) {
        try {
            JSONObject b = new JSONObject();
            b.put("id", companyId);
            // The data object is copied through its string form, so the caller receives a separate
            // JSONObject.
            return unwrap(doRead("publicCompany", b),
                    json -> new JSONObject(((JSONObject) json).toString()));
        } catch (Exception e) { return failOf(e); }
    }

    // ============================================================
    //  Notificaciones
    // ============================================================
    @Override
    public ApiResult<NotificationPage> getNotifications(boolean unreadOnly) {
        try {
            JSONObject b = new JSONObject();
            b.put("limit", 50);
            if (unreadOnly) b.put("unreadOnly", true);
            // Fetches at most 50 notifications. unreadOnly is sent only when true.
            return unwrap(doRead("notifications", b), json -> {
                JSONObject jo = (JSONObject) json;
                NotificationPage page = new NotificationPage();
                JSONArray arr = jo.optJSONArray("items");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        page.items.add(AppNotification.fromJson(arr.getJSONObject(i)));
                    }
                }
                // The unread count defaults to 0, and the total defaults to the number of items
                // received.
                page.unreadCount = jo.optInt("unreadCount", 0);
                page.total = jo.optInt("total", page.items.size());
                return page;
            });
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Void> markNotificationRead(String notificationId) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "markNotificationRead");
            b.put("notificationId", notificationId);
            return unwrap(doPost(b), json -> null);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Void> markAllNotificationsRead() {
        try {
            JSONObject b = new JSONObject();
            // Uses the same action as marking a single notification, with "all" in place of an id.
            b.put("action", "markNotificationRead");
            b.put("all", true);
            return unwrap(doPost(b), json -> null);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Void> deleteNotifications(String notificationId, boolean all) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "deleteNotifications");
            // When all is true the id argument is ignored. Otherwise the id is sent even if it is
            // null.
            if (all) b.put("all", true);
            else b.put("notificationId", notificationId);
            return unwrap(doPost(b), json -> null);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    // ============================================================
    //  Publicación laboral
    // ============================================================
    private JSONObject jobBody(Job j) throws Exception {
        // Shared by createJob and updateJob. Text and list fields follow the rule that empty means
        // not sent, while the four "includes" flags are always sent so they can be turned off.
        JSONObject b = new JSONObject();
        putIf(b, "title", j.title);
        putIf(b, "category", j.category);
        putIf(b, "description", j.description);
        if (!j.responsibilities.isEmpty())
            b.put("responsibilities", Job.listToJson(j.responsibilities));
        if (!j.requirements.isEmpty()) b.put("requirements", Job.listToJson(j.requirements));
        if (!j.benefits.isEmpty()) b.put("benefits", Job.listToJson(j.benefits));
        putIf(b, "city", j.city);
        putIf(b, "provinceCode", j.provinceCode);
        putIf(b, "municipalityCode", j.municipalityCode);
        putIf(b, "locality", j.locality);
        putIf(b, "workMode", j.workMode);
        putIf(b, "contractType", j.contractType);

        if (j.salaryMin != null) b.put("salaryMin", j.salaryMin);
        if (j.salaryMax != null) b.put("salaryMax", j.salaryMax);
        putIf(b, "salaryPeriod", j.salaryPeriod);
        // Always written, unlike the optional fields above, so false replaces an earlier true.
        b.put("includesFood", j.includesFood);
        b.put("includesTransport", j.includesTransport);
        b.put("includesAccommodation", j.includesAccommodation);
        b.put("includesTips", j.includesTips);
        putIf(b, "paymentNotes", j.paymentNotes);
        putIf(b, "contactHours", j.contactHours);
        putIf(b, "startDate", j.startDate);
        if (j.expiresAt != null && !j.expiresAt.isEmpty()) b.put("expiresAt", j.expiresAt);
        if (j.experienceMin != null) b.put("experienceMin", j.experienceMin);
        if (!j.languages.isEmpty()) b.put("languages", Job.listToJson(j.languages));
        if (!j.keywords.isEmpty()) b.put("keywords", Job.listToJson(j.keywords));
        return b;
    }

    @Override
    public ApiResult<Job> createJob(Job job) {
        try {
            JSONObject b = jobBody(job);
            b.put("action", "createJob");
            return unwrap(doPost(b), json -> {
                JSONObject jo = (JSONObject) json;
                // The reply may hold the job under "job" or be the job object itself. Both shapes
                // are parsed the same way.
                return Job.fromJson(jo.has("job") ? jo.getJSONObject("job") : jo);
            });
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Job> updateJob(Job job) {
        try {
            JSONObject b = jobBody(job);
            b.put("action", "updateJob");
            // The body is built with the same helper as createJob, plus the job id that picks the
            // record to change.
            b.put("jobId", job.jobId);
            return unwrap(doPost(b), json -> {
                JSONObject jo = (JSONObject) json;
                return Job.fromJson(jo.has("job") ? jo.getJSONObject("job") : jo);
            });
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Job> publishJob(String jobId) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "publishJob");
            b.put("jobId", jobId);
            return unwrap(doPost(b), json -> {
                JSONObject jo = (JSONObject) json;
                return Job.fromJson(jo.has("job") ? jo.getJSONObject("job") : jo);
            });
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Job> changeJobStatus(String jobId, String status) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "changeJobStatus");
            b.put("jobId", jobId);
            b.put("status", status);
            return unwrap(doPost(b), json -> {
                JSONObject jo = (JSONObject) json;
                return Job.fromJson(jo.has("job") ? jo.getJSONObject("job") : jo);
            });
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Job> archiveJob(String jobId, String note) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "archiveJob");
            b.put("jobId", jobId);
            // The archive note travels under the key "reason" and is omitted when empty.
            if (note != null && !note.isEmpty()) b.put("reason", note);
            return unwrap(doPost(b), json -> {
                JSONObject jo = (JSONObject) json;
                return Job.fromJson(jo.has("job") ? jo.getJSONObject("job") : jo);
            });
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Void> deleteJob(String jobId) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "deleteJob");
            b.put("jobId", jobId);
            return unwrap(doPost(b), json -> null);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    // ============================================================
    //  Catálogos / filtros / contacto
    // ============================================================
    @Override
    public ApiResult<JSONObject> listCatalogs() {
        try {
            // Sent as an authenticated read, and the data object is returned as-is.
            return unwrap(doRead("listCatalogs", null), json -> (JSONObject) json);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    public static JSONObject filterBody(SavedSearch s) {
        JSONObject b = new JSONObject();
        try {
            // Without a filterId the server is asked to save a new search. With one, it names the
            // existing search.
            if (s.filterId != null && !s.filterId.isEmpty()) b.put("filterId", s.filterId);
            b.put("name", s.name);
            b.put("enabled", s.enabled);
            // The app's frequency values are translated into the backend's values before sending.
            b.put("frequency", frequencyToBackend(s.frequency));
            JSONObject filters = new JSONObject();
            putIf(filters, "q", s.query);
            putIf(filters, "category", s.category);
            putIf(filters, "workMode", s.workMode);
            putIf(filters, "contractType", s.contractType);
            putIf(filters, "city", s.city);
            putIf(filters, "provinceCode", s.provinceCode);
            putIf(filters, "municipalityCode", s.municipalityCode);
            putIf(filters, "mobilityScope", s.mobilityScope);
            if (s.minSalary != null) filters.put("minSalary", s.minSalary);
            if (s.maxSalary != null) filters.put("maxSalary", s.maxSalary);
            // Both flags are always written into the nested "filters" object so false values are
            // saved.
            filters.put("verifiedOnly", s.verifiedOnly);
            filters.put("onlyWithSalary", s.onlyWithSalary);
            putIf(filters, "sort", s.sort);
            b.put("filters", filters);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return b;
    }

    @Override
    public ApiResult<SavedSearch> saveFilter(SavedSearch search) {
        try {
            JSONObject b = filterBody(search);
            b.put("action", "saveFilter");
            return unwrap(doPost(b), json -> {
                SavedSearch saved = SavedSearch.fromJson((JSONObject) json);
                // The returned frequency is mapped back to the app's values. The criteria are then
                // overwritten with the ones just sent, so the result matches the user's input even
                // if the reply omits them.
                saved.frequency = frequencyFromBackend(saved.frequency);
                // Se conservan los filtros enviados en la búsqueda devuelta.
                saved.query = search.query; saved.category = search.category;
                saved.workMode = search.workMode; saved.contractType = search.contractType;
                saved.city = search.city; saved.provinceCode = search.provinceCode;
                saved.municipalityCode = search.municipalityCode;
                saved.mobilityScope = search.mobilityScope;
                saved.minSalary = search.minSalary; saved.maxSalary = search.maxSalary;
                saved.verifiedOnly = search.verifiedOnly;
                saved.onlyWithSalary = search.onlyWithSalary;
                saved.sort = search.sort;
                return saved;
            });
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<List<SavedSearch>> getSavedSearches() {
        try {
            return unwrap(doRead("listFilters", null), json -> {
                JSONObject jo = (JSONObject) json;
                List<SavedSearch> out = new ArrayList<>();
                JSONArray arr = jo.optJSONArray("items");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        SavedSearch s = SavedSearch.fromJson(arr.getJSONObject(i));
                        // Each stored search has its frequency translated back to the app's values
                        // before it is returned.
                        s.frequency = frequencyFromBackend(s.frequency);
                        out.add(s);
                    }
                }
                return out;
            });
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Void> deleteSavedSearch(String searchId) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "deleteFilter");
            b.put("filterId", searchId);
            return unwrap(doPost(b), json -> null);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    /** Frecuencias: la app usa inglés y el backend español. */
    private static String frequencyToBackend(String f) {
        // Only "immediate" and "off" have their own mapping. Every other value, including "daily",
        // unknown text and null, becomes "diaria".
        if ("immediate".equals(f)) return "inmediata";
        if ("off".equals(f)) return "desactivada";
        return "diaria";
    }

    private static String frequencyFromBackend(String f) {
        if ("inmediata".equals(f)) return "immediate";
        if ("desactivada".equals(f)) return "off";
        if ("diaria".equals(f)) return "daily";
        // Unknown backend values, including null, pass through unchanged instead of being replaced
        // with a default.
        return f;
    }

    @Override
    public ApiResult<ContactOptions> getContactOptions(String entityType, String entityId) {
        try {
            JSONObject b = new JSONObject();
            b.put("entityType", entityType);
            b.put("entityId", entityId);
            return unwrap(doRead("contactOptions", b),
                    json -> ContactOptions.fromJson((JSONObject) json));
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Void> contactEvent(String entityType, String entityId, String channel) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "contactEvent");
            b.put("entityType", entityType);
            b.put("entityId", entityId);
            b.put("channel", channel);
            // The contact channel is only recorded. The reply's data is ignored and success is
            // reported as a Void result.
            return unwrap(doPost(b), json -> null);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<JSONObject> uploadPhoto(String kind, String jobId,
                                             String imageBase64, String thumbnailBase64) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "uploadPhoto");
            b.put("kind", kind);
            if (jobId != null && !jobId.isEmpty()) b.put("jobId", jobId);
            // Both images are sent inline as base64 strings in the JSON body. The thumbnail goes
            // under the key "thumbBase64".
            b.put("imageBase64", imageBase64);
            b.put("thumbBase64", thumbnailBase64);
            return unwrap(doPost(b), json -> (JSONObject) json);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    // ============================================================
    //  Dispositivo / abuso / sincronización
    // ============================================================
    @Override
    public ApiResult<Void> registerDevice(String token) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "registerDevice");
            b.put("token", token);
            b.put("platform", "android");
            // The platform and app version are fixed values rather than read from the build at
            // runtime.
            b.put("appVersion", "2.11.52");
            return unwrap(doPost(b), json -> null);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Void> unregisterDevice(String token) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "unregisterDevice");
            b.put("token", token);
            return unwrap(doPost(b), json -> null);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<Void> report(String targetType, String targetId, String reason) {
        try {
            JSONObject b = new JSONObject();
            b.put("action", "report");
            // The report target is sent under the same entityType/entityId keys the other entity
            // calls use, with no client-side validation.
            b.put("entityType", targetType);
            b.put("entityId", targetId);
            b.put("reason", reason);
            return unwrap(doPost(b), json -> null);
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<SyncResult> sync(String since, int offset) {
        try {
            JSONObject b = new JSONObject();
            // A null "since" is sent as an empty string. The offset lets the caller page through
            // results while "hasMore" stays true.
            b.put("since", since != null ? since : "");
            b.put("offset", offset);
            return unwrap(doRead("sync", b), json -> {
                JSONObject jo = (JSONObject) json;
                SyncResult r = new SyncResult();
                r.serverTime = jo.optString("serverTime", "");
                JSONArray jobs = jo.optJSONArray("jobs");
                if (jobs != null) {
                    for (int i = 0; i < jobs.length(); i++)
                        r.jobs.add(Job.fromJson(jobs.getJSONObject(i)));
                }
                JSONArray apps = jo.optJSONArray("applications");
                if (apps != null) {
                    for (int i = 0; i < apps.length(); i++)
                        r.applications.add(Application.fromJson(apps.getJSONObject(i)));
                }
                JSONArray notifs = jo.optJSONArray("notifications");
                if (notifs != null) {
                    for (int i = 0; i < notifs.length(); i++)
                        r.notifications.add(AppNotification.fromJson(notifs.getJSONObject(i)));
                }
                // A missing "hasMore" counts as false, which ends paging. Missing jobs,
                // applications or notifications arrays leave those lists empty.
                r.hasMore = jo.optBoolean("hasMore", false);
                return r;
            });
        } catch (Exception e) {
            return failOf(e);
        }
    }

    @Override
    public ApiResult<List<SyncActionResult>> syncActions(List<PendingAction> actions) {
        try {
            JSONArray arr = new JSONArray();
            for (PendingAction a : actions) {
                JSONObject o = new JSONObject();
                o.put("clientActionId", a.clientActionId);
                o.put("actionType", a.actionType);
                // Each stored payload string is parsed back into JSON, and a null payload becomes
                // an empty object. A malformed payload throws here, and failOf turns that into an
                // INTERNAL_ERROR for the whole batch.
                o.put("payload", new JSONObject(a.payloadJson != null ? a.payloadJson : "{}"));
                arr.put(o);
            }
            JSONObject b = new JSONObject();
            b.put("action", "syncActions");
            b.put("actions", arr);
            return unwrap(doPost(b), json -> {
                List<SyncActionResult> out = new ArrayList<>();
                if (json instanceof JSONObject) {
                    JSONObject jo = (JSONObject) json;
                    JSONArray results = jo.optJSONArray("results");
                    if (results != null) {
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject r = results.getJSONObject(i);
                            // Each result is matched to its action by clientActionId. A missing
                            // result value defaults to "rejected", and a missing error code stays
                            // null.
                            out.add(new SyncActionResult(
                                    r.optString("clientActionId", ""),
                                    r.optString("result", "rejected"),
                                    r.optString("errorCode", null)));
                        }
                    }
                }
                return out;
            });
        } catch (Exception e) {
            return failOf(e);
        }
    }
}
