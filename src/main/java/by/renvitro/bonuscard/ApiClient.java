/*
 * Talks to the bonus card HTTP API and turns its JSON answers into model objects wrapped in
 * Result. The public calls build a URL from endpointURL, pass it to one of three private transport
 * helpers, and map the exceptions those helpers throw to a readable errorMessage. The helpers
 * share the static authToken. httpPost stores the Set-Authorization header after a 200, while
 * httpGet and httpPostEmpty send the token as Authorization, so history and push registration
 * carry a token only after a login. A 403 surfaces as IllegalAccessException and any other non-200
 * code as IOException.
 */
package by.renvitro.bonuscard;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import by.renvitro.bonuscard.model.Account;
import by.renvitro.bonuscard.model.HistoryEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {

    /**
     * The Endpoint url; the system property bonuscard.endpoint points it elsewhere
     */
    final static String endpointURL = System.getProperty("bonuscard.endpoint", "https://bonus-api.example");
    /**
     * Токен авторизации из заголовка Set-Authorization
     */
    private static String authToken;

    /**
     * Get history entries
     *
     * @param page - page num
     * @return result object
     */
    public static Result<List<HistoryEntry>> getHistory(int page) {
        Logger.log("getHistory " + page);
        Result<List<HistoryEntry>> result = new Result<>();
        try {
            // The page size is fixed at 10, and Locale.US keeps the %d formatting in plain ASCII
            // digits whatever the device locale.
            String urlStr = String.format(Locale.US, "%s/api/2/history?page=%d&perPage=10", endpointURL, page);
            String response = httpGet(urlStr);
            // The body must be a JSON array; an object or malformed text throws JSONException,
            // which is reported as a server API error.
            JSONArray arr = new JSONArray(response);
            List<HistoryEntry> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                HistoryEntry e = new HistoryEntry();
                // date is read as epoch milliseconds, since Date(long) takes milliseconds; for
                // example, 1000 becomes one second after the epoch.
                long ts = obj.getLong("date");
                e.setDate(new Date(ts));
                // points is read with getInt and widened into the entry's double field, so a value
                // such as 2.5 arrives as 2.
                e.setPoints(obj.getInt("points"));
                e.setAddress(obj.getString("address"));
                list.add(e);
            }
            // The list is stored only after every entry has parsed, so one bad entry leaves value
            // null rather than a partial list.
            result.setValue(list);
        } catch (IOException e) {
            Logger.log(e);
            // Each catch sets only errorMessage and leaves value null; runtime exceptions are not
            // caught and reach the caller.
            result.errorMessage = "Network error or server is unavailable";
        } catch (IllegalAccessException e) {
            Logger.log(e);
            result.errorMessage = "Auth error";
        } catch (JSONException e) {
            Logger.log(e);
            result.errorMessage = "Server API error";
        }
        return result;
    }

    /**
     * Register push token to server
     *
     * @param token - push token
     * @return result object
     */
    public static Result<Boolean> registerPushToken(String token) {
        Logger.log("sendPushToken " + token);
        Result<Boolean> result = new Result<>();
        try {
            // The token becomes the last path segment of the URL and no body is sent; going
            // through httpPostEmpty, the request also carries the stored auth token.
            String urlStr = String.format(Locale.US, "%s/api/2/notification/android/%s", endpointURL, token);
            String response = httpPostEmpty(urlStr);
            Logger.log(response);
            // The value is true only when the body is exactly OK; any other 200 body, an empty one
            // included, gives false with no errorMessage.
            result.setValue(response.equals("OK"));
        } catch (IOException e) {
            Logger.log(e);
            result.errorMessage = "Network error or server is unavailable";
        } catch (IllegalAccessException e) {
            Logger.log(e);
            result.errorMessage = "Auth error";
        }
        return result;
    }

    /**
     * Выполнить вход
     *
     * @param card - card number
     * @param bd   - birth date
     * @return Result object
     */
    public static Result<Account> login(String card, String bd) {
        Logger.log("login");
        Result<Account> result = new Result<>();
        try {
            // Credentials go as a JSON body with cardNumber and dob, and the birth date string is
            // sent as given, with no format check here.
            JSONObject input = new JSONObject();
            input.put("cardNumber", card);
            input.put("dob", bd);

            String urlStr = endpointURL + "/api/2/login";
            // httpPost also replaces authToken from the response header, so a 200 here is what
            // sets the token used by later calls.
            String response = httpPost(urlStr, input.toString());
            // A body that does not parse as an Account is reported as a server API error, even
            // though the HTTP call succeeded and the token may already be stored.
            result.setValue(new Account(response));

        } catch (IOException e) {
            Logger.log(e);
            result.errorMessage = "Network error or server is unavailable";
        } catch (JSONException e) {
            Logger.log(e);
            result.errorMessage = "Server API error";
        } catch (IllegalAccessException e) {
            // For login, a 403 from httpPost is shown as an unknown user rather than as an auth
            // error.
            Logger.log(e);
            result.errorMessage = "User not found";
        }
        return result;
    }


    /**
     * Чтение потока в строку
     *
     * @param stream - stream
     * @return stream to string
     * @throws IOException Exception
     */
    private static String readStream(InputStream stream) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The body is read in chunks of up to 1M chars.
        char[] buf = new char[1024 * 1024];
        int len;
        String charset = "UTF-8";
        // A null stream yields an empty string rather than an error.
        if (stream != null) {
            BufferedReader br = new BufferedReader(new InputStreamReader(stream, charset));
            // read returns -1 at end of stream, which ends the loop; the body is always decoded as
            // UTF-8, whatever charset the response declares.
            while ((len = br.read(buf)) > 0) {
                sb.append(buf, 0, len);
            }
        }
        String response = sb.toString();
        Logger.log("response length:" + response.length());
        return response;
    }



    /**
     * Признак состояния авторизации: вошел или нет
     *
     * @return флаг авторизации
     */
    public static boolean isLoggedIn() {
        // This is true from a login whose 200 carried a Set-Authorization header until logout; the
        // token lives only in this static field, so a new process starts logged out.
        return authToken != null;
    }

    /**
     * Простой запрос get
     *
     * @param urlStr - url
     * @return (ответ в виде строки ) Json
     * @throws IOException            Exception
     * @throws IllegalAccessException Exception
     */
    private static String httpGet(String urlStr) throws IOException, IllegalAccessException {
        URL url;
        // The connection is declared outside the try so finally can disconnect it; response and
        // error carry the outcome past finally, where the error is rethrown with its original
        // type.
        HttpURLConnection urlConnection = null;
        InputStream in;
        String response = null;
        Throwable error = null;
        try {
            Logger.log(urlStr);

            url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            // The connection attempt is allowed 3 s and each wait for data 30 s.
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            Logger.log("use token:" + (authToken != null));
            // Attaches the token saved by the last 200 from httpPost.
            urlConnection.setRequestProperty("Authorization", authToken);
            // getResponseCode sends the request and blocks until the status line arrives.
            int responseCode = urlConnection.getResponseCode();
            Logger.log(responseCode);
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    response = readStream(in);
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    // A 403 becomes IllegalAccessException so callers can tell an authorization
                    // refusal from other failures.
                    throw new IllegalAccessException("Invalid login data");
                default:
                    // Any other code, including other 2xx codes such as 204, is treated as a
                    // network error.
                    throw new IOException("Response code invalid:" + responseCode);
            }
        } catch (Exception e) {
            // Catching Exception here also captures the two exceptions thrown just above; they are
            // rethrown after the disconnect.
            error = e;
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    // A failure to disconnect replaces any earlier error, but it is ignored when a
                    // response was already read.
                    error = e;
                }
            }
        }
        // A non-null response means success, and since readStream never returns null, every 200
        // reaches this branch.
        if (response != null) {
            return response;
        } else {
            if (error instanceof IOException) {
                throw (IOException) error;
            }
            if (error instanceof IllegalAccessException) {
                throw (IllegalAccessException) error;
            }
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            }
        }
        // This is reached only when the recorded error is none of the three kinds rethrown above.
        return null;
    }



    /**
     * Простой запрос JSON
     *
     * @param urlStr    - url
     * @param jsonInput - запрос JSON
     * @return (ответ в виде строки)
     * @throws IOException            Exception ошибка
     * @throws IllegalAccessException Exception ошибка авторизации
     */
    private static String httpPost(String urlStr, String jsonInput) throws IOException, IllegalAccessException {
        URL url;
        HttpURLConnection urlConnection = null;
        InputStream in;
        String response = null;
        Throwable error = null;
        try {
            // Setup failures such as a malformed URL are recorded and leave urlConnection null,
            // which skips the send block so the error is rethrown below.
            url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(30000);
            // No Authorization header is set on this request, unlike the other two helpers.
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        } catch (Exception e) {
            error = e;
        }
        try {
            if (urlConnection != null) {
                urlConnection.setDoOutput(true);
                // Fixed-length mode needs the byte count, not the char count: in UTF-8, é is one
                // char but two bytes.
                urlConnection.setFixedLengthStreamingMode(jsonInput.getBytes("UTF-8").length);
                OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                Logger.log(urlStr);
                writer.write(jsonInput);
                // The body must be flushed and the streams closed before getResponseCode, which
                // completes the request.
                writer.flush();
                writer.close();
                outputStream.close();
                int responseCode = urlConnection.getResponseCode();
                Logger.log(responseCode);
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        response = readStream(in);
                        // Every 200 replaces authToken with this header, so a 200 without the
                        // header resets the token to null.
                        authToken = urlConnection.getHeaderField("Set-Authorization");
                        Logger.log("token:" + (authToken != null));
                        break;
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        throw new IllegalAccessException("Invalid login data");
                    default:
                        throw new IOException("Response code invalid:" + responseCode);
                }
            }
        } catch (Exception e) {
            error = e;
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    error = e;
                }
            }
        }
        if (response != null) {
            return response;
        } else {
            if (error instanceof IOException) {
                throw (IOException) error;
            } else if (error instanceof IllegalAccessException) {
                throw (IllegalAccessException) error;
            } else if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            }
        }
        return null;
    }

    /**
     * Выйти из аккаунта
     */
    public static void logout() {
        Logger.log("logout");
        try {
            String urlStr = String.format(Locale.US, "%s/api/2/logout", endpointURL);
            // The server call carries the current token, and its IOException or
            // IllegalAccessException is only logged.
            String response = httpPostEmpty(urlStr);
            Logger.log(response);
        } catch (IOException | IllegalAccessException e) {
            Logger.log(e);

        }
        // The local token is cleared even after those two failures, so isLoggedIn turns false; a
        // runtime exception from the call would skip this line.
        authToken = null;
    }

    /**
     * Простой запрос Post без данных
     *
     * @param urlStr - url
     * @return - (ответ в виде строки)
     * @throws IOException            Exception
     * @throws IllegalAccessException Exception ошибка авторизации
     */
    private static String httpPostEmpty(String urlStr) throws IOException, IllegalAccessException {
        URL url;
        HttpURLConnection urlConnection = null;
        InputStream in;
        String response = null;
        Throwable error = null;
        try {
            url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(3000);
            urlConnection.setReadTimeout(30000);
            // setDoOutput(true) makes HttpURLConnection send a POST, and closing the output stream
            // without writing sends an empty body.
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestProperty("Authorization", authToken);
            urlConnection.getOutputStream().close();
            int responseCode = urlConnection.getResponseCode();
            Logger.log(responseCode);
            // Status handling and the rethrow order below match httpGet.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    response = readStream(in);
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    throw new IllegalAccessException("Invalid login data");
                default:
                    throw new IOException("Response code invalid:" + responseCode);
            }
        } catch (Exception e) {
            error = e;
        } finally {
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e) {
                    error = e;
                }
            }
        }
        if (response != null) {
            return response;
        } else {
            if (error instanceof IOException) {
                throw (IOException) error;
            }
            if (error instanceof IllegalAccessException) {
                throw (IllegalAccessException) error;
            }
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            }
        }
        return null;
    }

    /**
     * Результат выполнения вызова к API серверу
     *
     * @param <T> type of result data
     */
    public static class Result<T> {
        private String errorMessage;
        private T value;

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setValue(T input) {
            value = input;
        }

        public T getValue() {
            return value;
        }
    }
}
