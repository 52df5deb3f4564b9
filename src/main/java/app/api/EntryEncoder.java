/*
 * Turns one map entry into a URL form-encoded key=value pair, with key and value both encoded as
 * UTF-8; for example the entry (reply style, formal) becomes reply+style=formal.
 */
package app.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class EntryEncoder implements Function1 {
    @Override
    public final Object invoke(Object obj) {
        try {
            Map.Entry entry = (Map.Entry)obj;
            // Key and value are cast to String, so an entry holding anything else fails with
            // ClassCastException.
            return URLEncoder.encode((String)entry.getKey(), "UTF-8") + '=' + URLEncoder.encode((String)entry.getValue(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw EntryEncoder.<RuntimeException>sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
