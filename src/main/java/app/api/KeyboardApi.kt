/*
 * Every call goes through openConnection, which sets the host, timeouts, user agent and any stored
 * token. Any non-2xx reply is turned into a DraftException by buildError, which also clears the
 * stored token when the session has ended. request and postForm handle plain JSON replies.
 * postDraft writes a multipart body and reads an event stream until a result or error frame
 * arrives. The only state is tokenStore, so calls can be made in any order.
 */
package app.api

import android.content.Context
import android.os.Build
import org.json.JSONObject
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

// Thin HTTP client for the keyboard service. Uses the token stored by TokenStore
// (sent as X-Z-Token). All calls are blocking - call them off the main thread.
class KeyboardApi(ctx: Context) {

    /**
     * Shared by all calls: openConnection reads it for every request, and buildError writes it
     * when the server reports a sign-out.
     */
    @JvmField
    val tokenStore = TokenStore(ctx)

    fun openConnection(method: String, path: String): HttpURLConnection {
        // Only failures while building the URL or creating the connection object are mapped here;
        // I/O errors from outputStream or responseCode propagate unchanged.
        val conn = try {
            URL((tokenStore.prefs.getString("server", null) ?: "https://acme-typer.example") + path).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            throw DraftException("No internet connection.", "network", 0)
        }
        conn.requestMethod = method
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.setRequestProperty("User-Agent", "AcmeTyper-Android/1.1.0")
        // A missing or empty token means the header is left off, so the request goes out without
        // credentials.
        val token = tokenStore.prefs.getString("token", "") ?: ""
        if (token.isNotEmpty()) {
            conn.setRequestProperty("X-Z-Token", token)
        }
        return conn
    }

    fun buildError(conn: HttpURLConnection, status: Int): DraftException {
        // Any failure while reading or parsing the error body falls back to an empty JSON object,
        // so the status-based messages below still apply.
        val body = try {
            conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
        } catch (e: Exception) {
            ""
        }
        val json = try {
            JSONObject(body)
        } catch (e: Exception) {
            JSONObject()
        }
        var code = json.optString("code")
        // A 401 or an explicit "signed_out" code drops the stored token.
        if (status == 401 || code == "signed_out") {
            tokenStore.saveToken("")
        }
        // A server-supplied error text wins. The fallbacks are used only when the body has none,
        // e.g. a 429 with an empty body gives the wait-a-minute message.
        var message = json.optString("error", "")
        if (message.isEmpty()) {
            message = when (status) {
                401 -> "Sign in again in the Acme Typer app."
                402 -> "Your Z plan is not active. Open acme-typer.example/account."
                429 -> "Too many requests. Wait a minute and try again."
                else -> "Server error ($status). Try again."
            }
        }
        // A 401 is always reported as signed out, even when the body has no code.
        if (status == 401) {
            code = "signed_out"
        }
        return DraftException(message, code)
    }

    // Posts the fields (and an optional audio clip) to /api/draft as multipart form data
    // and reads the Server-Sent Events reply: "status" events pass their progress text to
    // onStatus, "error" events throw, and the "result" event's "draft" object is returned.
    fun postDraft(fields: Map<String, String>, audio: File?, onStatus: (String) -> Unit): JSONObject {
        // The random hex suffix makes it very unlikely that the boundary appears inside a field
        // value or the audio bytes.
        val boundary = "zk" + UUID.randomUUID().toString().replace("-", "")
        val conn = openConnection("POST", "/api/draft")
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        conn.setRequestProperty("Accept", "text/event-stream")
        // The streamed reply gets a longer read timeout than a plain JSON response.
        conn.readTimeout = 120000
        conn.doOutput = true
        DataOutputStream(conn.outputStream).use { out ->
            for ((name, value) in fields) {
                // Empty fields are skipped entirely, so the server sees them as absent rather than
                // blank.
                if (value.isEmpty()) continue
                out.writeBytes(
                    "--$boundary\r\n" +
                    "Content-Disposition: form-data; name=\"$name\"\r\n\r\n"
                )
                // Values are sent as UTF-8 bytes, but writeBytes keeps only the low byte of each
                // char, so field names and header text must stay ASCII.
                out.write(value.toByteArray(Charsets.UTF_8))
                out.writeBytes("\r\n")
            }
            if (audio != null) {
                out.writeBytes(
                    "--$boundary\r\n" +
                    "Content-Disposition: form-data; name=\"audio\"; filename=\"voice.m4a\"\r\n" +
                    "Content-Type: audio/mp4\r\n\r\n"
                )
                FileInputStream(audio).use { input ->
                    val buf = ByteArray(8192)
                    var count = input.read(buf)
                    while (count >= 0) {
                        out.write(buf, 0, count)
                        count = input.read(buf)
                    }
                }
                out.writeBytes("\r\n")
            }
            out.writeBytes("--$boundary--\r\n")
        }

        val status = conn.responseCode
        if (status !in 200..299) {
            throw buildError(conn, status)
        }

        val data = StringBuilder()
        BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { reader ->
            var event = ""
            while (true) {
                val line = reader.readLine() ?: break
                when {
                    // The text after the prefix is trimmed, so "event: status" and "event:status"
                    // match alike.
                    line.startsWith("event:") -> event = line.substring(6).trim()
                    // Several data lines in one frame are joined with no separator before they are
                    // parsed.
                    line.startsWith("data:") -> data.append(line.substring(5).trim())
                    // A blank line ends a frame. Blank lines with no pending data, such as those
                    // after a keep-alive comment, are ignored, and the current event name carries
                    // over to the next frame.
                    line.isEmpty() && data.isNotEmpty() -> {
                        val payload = JSONObject(data.toString())
                        data.setLength(0)
                        when (event) {
                            "result" -> return payload.getJSONObject("draft")
                            "error" -> throw DraftException(
                                payload.optString("message", "Z could not draft this."),
                                payload.optString("code"),
                                0
                            )
                            "status" -> onStatus(payload.optString("text"))
                        }
                        // Each dispatched frame starts a new event.
                        event = ""
                    }
                }
            }
        }
        // Reached only when the stream ends without a result or error frame.
        throw DraftException("The connection closed before the draft was ready. Try again.", "network", 0)
    }

    // POST a form-urlencoded body and parse the JSON response.
    fun postForm(path: String, fields: Map<String, String>): JSONObject {
        // Keys and values are URL-encoded as UTF-8. An empty map gives an empty body, which is
        // still sent with the content type.
        val body = fields.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
        return request("POST", path, body.toByteArray(Charsets.UTF_8), "application/x-www-form-urlencoded")
    }

    // Send a request (with a body when [body] is non-null) and parse a JSON response.
    fun request(method: String, path: String, body: ByteArray?, contentType: String?): JSONObject {
        val conn = openConnection(method, path)
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", contentType)
            conn.outputStream.use { it.write(body) }
        }
        // Reading responseCode sends the request if that has not happened yet. I/O failures are
        // thrown as exceptions here rather than going through buildError.
        val status = conn.responseCode
        if (status !in 200..299) {
            throw buildError(conn, status)
        }
        // A 2xx reply whose body is not a JSON object makes JSONObject throw to the caller.
        val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        return JSONObject(text)
    }

    // Asks the server to e-mail a sign-in code to [email].
    fun requestOtp(email: String): JSONObject = replyOrError { postForm("/api/auth/start", mapOf("email" to email)) }

    // Trades the e-mailed code for this phone's token; the label names the phone among the
    // account's devices.
    fun verifyOtp(email: String, code: String): JSONObject = replyOrError {
        val label = "Android (${Build.MODEL})".take(60)
        postForm("/api/auth/verify", mapOf("email" to email, "code" to code, "kind" to "device", "label" to label))
    }

    // The signed-in account (plan, usage). A "signed_out" reply is reported so the caller can
    // drop its token; any other failure gives the message to show in place of the plan.
    fun fetchMe(): MeOutcome = try {
        MeOutcome(request("GET", "/api/account", null, null).getJSONObject("account"), false, "")
    } catch (e: DraftException) {
        MeOutcome(null, e.detail == "signed_out", e.message ?: "")
    } catch (e: Exception) {
        MeOutcome(null, false, "Could not reach the Z server.")
    }

    // The newer app build the server offers, or null when there is none (this build is
    // version 3) or the server can't be reached.
    fun checkForUpdate(): JSONObject? = try {
        request("GET", "/api/android/latest", null, null).takeIf { it.optInt("version_code") > 3 }
    } catch (e: Exception) {
        null
    }

    // Turns a failed call into {"status": "error", "message": ...}, so a caller on a plain
    // thread never throws.
    private fun replyOrError(call: () -> JSONObject): JSONObject = try {
        call()
    } catch (e: Exception) {
        JSONObject().put("status", "error").put("message", (e as? DraftException)?.message ?: "")
    }
}

// What fetchMe found: the account, or whether the session ended and what to show instead.
class MeOutcome(val my: JSONObject?, val signedOut: Boolean, val planError: String)
