/*
 * Static helpers around draft responses. parseDraftResult turns a JSON object into a DraftResult,
 * using intRange to walk JSON arrays and jsonToList to pull string lists with blank entries
 * dropped. The other helpers render bracketed lists, check ranges, close a resource while keeping
 * an earlier error, read a whole reader, build small ordered sets, and check whether
 * ChatReaderService is switched on in system accessibility settings. Checked JSON errors are
 * rethrown unchecked through sneakyThrow.
 */
package app.api;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.garvodor.keyboard.reader.ChatReaderService;

import kotlin.collections.AbstractCollection;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;



import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.IntProgressionIterator;

import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DraftUtils {
    /**
     * Renders length elements starting at offset as a bracketed, comma-separated list; for example
     * a and b give [a, b]. An element that is the collection being printed appears as (this
     * Collection), because printing it would recurse without end. The builder is presized to
     * length * 3 + 2 chars.
     */
    public static final String join(Object[] array, int offset, int length, AbstractCollection thisCollection) {
        StringBuilder stringBuilder = new StringBuilder(length * 3 + 2);
        stringBuilder.append("[");
        for (int index = 0; index < length; ++index) {
            Object object;
            if (index > 0) {
                stringBuilder.append(", ");
            }
            if ((object = array[offset + index]) == thisCollection) {
                stringBuilder.append("(this Collection)");
                continue;
            }
            stringBuilder.append(object);
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * The bounds are checked before the order. From 2, to 5, size 4 throws
     * IndexOutOfBoundsException; from 3, to 2, size 4 throws IllegalArgumentException; an empty
     * range such as 4 to 4 with size 4 passes.
     */
    public static void checkRange(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    /**
     * A null resource does nothing. With no cause, any exception from close propagates to the
     * caller. With a cause, the close error is attached to that cause as suppressed instead of
     * thrown, and it is ignored if it is the same object as the cause.
     */
    public static final void closeQuietly(Closeable closeable, Throwable cause) throws IOException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        if (closeable != null) {
            if (cause == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            }
            catch (Throwable closeError) {
                if (cause != closeError) {
                    Integer apiLevel = Build.VERSION.SDK_INT;
                    // Below API 19 the suppressed exception is attached through reflection
                    if (apiLevel != null && apiLevel < 19) {
                        // If the reflective method is unavailable, the close error is dropped and
                        // only the original cause remains.
                        Method method = Throwable.class.getMethod("addSuppressed", Throwable.class);
                        if (method != null) {
                            method.invoke(cause, closeError);
                        }
                        return;
                    }
                    cause.addSuppressed(closeError);
                }
            }
        }
    }

    /**
     * Missing options, private_note or scam_alert sections count as empty, missing strings become
     * empty through optString, and the scam level defaults to none. An options element that is not
     * an object makes getJSONObject throw, and that error reaches the caller unchecked.
     */
    public static DraftResult parseDraftResult(JSONObject jsonObject) {
        try {
            JSONArray optionsArray = jsonObject.optJSONArray("options");
            if (optionsArray == null) {
                optionsArray = new JSONArray();
            }
            JSONObject privateNote = jsonObject.optJSONObject("private_note");
            if (privateNote == null) {
                privateNote = new JSONObject();
            }
            JSONObject scamAlert = jsonObject.optJSONObject("scam_alert");
            if (scamAlert == null) {
                scamAlert = new JSONObject();
            }
            String outputType = jsonObject.optString("output_type");
            String subject = jsonObject.optString("subject");
            IntProgression range = DraftUtils.intRange(0, optionsArray.length());
            // The capacity is the index count when the range reports a size, otherwise 10; it only
            // presizes the list.
            int capacity = range instanceof Collection ? ((Collection)range).size() : 10;
            ArrayList objects = new ArrayList<>(capacity);
            IntProgressionIterator rangeIterator = (IntProgressionIterator)range.iterator();
            while (rangeIterator.hasNext()) {
                objects.add(optionsArray.getJSONObject(rangeIterator.nextInt()));
            }
            ArrayList allOptions = new ArrayList<>(objects.size());
            for (Object object : objects) {
                JSONObject option = (JSONObject)object;
                String label = option.optString("label");
                String text = option.optString("text");
                allOptions.add(new DraftOption(label, text));
            }
            // Options with blank text are dropped
            ArrayList options = new ArrayList<>();
            // For example, options A with text Hi and B with text of only spaces yield only A. A
            // blank label alone does not drop an option.
            for (Object object : allOptions) {
                if (StringsKt.isBlank(((DraftOption)object).text)) continue;
                options.add(object);
            }
            // The private-note lists and scam signs go through jsonToList, so a missing array
            // gives an empty list and blank strings are removed.
            List checked = DraftUtils.jsonToList(privateNote.optJSONArray("checked"));
            List found = DraftUtils.jsonToList(privateNote.optJSONArray("found"));
            List notFound = DraftUtils.jsonToList(privateNote.optJSONArray("not_found"));
            String level = scamAlert.optString("level", "none");
            List signs = DraftUtils.jsonToList(scamAlert.optJSONArray("signs"));
            String safeStep = scamAlert.optString("safe_step");
            return new DraftResult(outputType, subject, options, checked, found, notFound, level, signs, safeStep);
        } catch (JSONException e) {
            throw DraftUtils.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Looks for ChatReaderService's flattened component name among the entries of the secure
     * enabled-services setting, ignoring case. A missing setting is treated as empty, which gives
     * one empty entry and so false.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        String service = new ComponentName(context, ChatReaderService.class).flattenToString();
        String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services");
        if (enabled == null) {
            enabled = "";
        }
        // The setting holds the enabled services separated by ':'
        String separator = ":";
        int index = enabled.indexOf(separator, 0);
        List list;
        if (index != -1) {
            ArrayList parts = new ArrayList<>(10);
            list = parts;
            int start = 0;
            // Every separator splits, including ones that leave empty pieces. a:b gives [a, b],
            // and a trailing colon adds an empty last entry that never matches the service name.
            do {
                parts.add(enabled.subSequence(start, index).toString());
                start = separator.length() + index;
                index = enabled.indexOf(separator, start);
            } while (index != -1);
            parts.add(enabled.subSequence(start, enabled.length()).toString());
        } else {
            list = Collections.singletonList(enabled.toString());
        }
        if (!list.isEmpty()) {
            for (String entry : (List<String>)list) {
                boolean bl = entry == null ? false : entry.equalsIgnoreCase(service);
                if (!bl) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Reads to the end in 8192-char chunks until read returns -1. It does not close the reader, so
     * the caller still owns it.
     */
    public static final String readAll(BufferedReader bufferedReader) throws IOException {
        StringWriter stringWriter = new StringWriter();
        char[] cArray = new char[8192];
        int n2 = bufferedReader.read(cArray);
        while (n2 >= 0) {
            stringWriter.write(cArray, 0, n2);
            n2 = bufferedReader.read(cArray);
        }
        return stringWriter.toString();
    }

    /**
     * No arguments give an empty set and one gives a singleton. More give a LinkedHashSet that
     * keeps first-seen order and collapses duplicates, so (x, y, x) gives [x, y].
     */
    public static Set setOf(Object ... objects) {
        switch (objects.length) {
            case 0: {
                return SetsKt.emptySet();
            }
            case 1: {
                return Collections.singleton(objects[0]);
            }
        }
        // For example, 6 elements give 6 / 0.75 + 1 = 9, fewer than 3 give length + 1, and 2^30 or
        // more give Integer.MAX_VALUE.
        int length = objects.length;
        // Initial capacity large enough to hold all elements without rehashing
        int capacity = length >= 0
                ? length < 3 ? length + 1
                : length < 1073741824 ? (int) (length / 0.75F + 1.0F) : Integer.MAX_VALUE : length;
        LinkedHashSet set = new LinkedHashSet<>(capacity);
        for (Object object : objects) {
            set.add(object);
        }
        return set;
    }

    /**
     * Collects each array slot as a string through optString, then keeps the non-blank ones. A
     * null array gives the shared empty list instead of a new one.
     */
    public static List jsonToList(JSONArray jSONArray) {
        if (jSONArray == null) {
            return CollectionsKt.emptyList();
        }
        IntProgression range = DraftUtils.intRange(0, jSONArray.length());
        int capacity = range instanceof Collection ? ((Collection)range).size() : 10;
        ArrayList values = new ArrayList<>(capacity);
        IntProgressionIterator rangeIterator = (IntProgressionIterator)range.iterator();
        while (rangeIterator.hasNext()) {
            values.add(jSONArray.optString(rangeIterator.nextInt()));
        }
        // Blank strings are dropped
        ArrayList result = new ArrayList<>();
        for (Object object : values) {
            String value = (String)object;
            if (StringsKt.isBlank(value)) continue;
            result.add(object);
        }
        return result;
    }

    /**
     * Returns the inclusive range start..endExclusive - 1 with step 1, so (0, 3) covers 0, 1 and
     * 2, and (0, 0) has bounds 0..-1. The Integer.MIN_VALUE guard stops endExclusive - 1 from
     * wrapping to Integer.MAX_VALUE.
     */
    public static IntRange intRange(int start, int endExclusive) {
        if (endExclusive <= Integer.MIN_VALUE) {
            return IntRange.Companion.getEMPTY();
        }
        return new IntRange(start, endExclusive - 1);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
