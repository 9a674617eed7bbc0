/*
 * Function1 used as a key filter over one JSONObject. It checks the key's string value against a
 * list of keywords, and the answer is boxed as a Boolean.
 */
package app.bridge;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class KeywordMatchPredicate extends Lambda implements Function1 {
    public KeywordMatchPredicate(ArrayList keywords, JSONObject json) {
        super(1);
        this.keywords = keywords;
        this.json = json;
    }

    @Override
    public final Object invoke(Object obj) {
        boolean matches = false;
        String key = (String) obj;
        // An empty keyword list yields false without reading the JSON.
        if (!keywords.isEmpty()) {
            Iterator it = keywords.iterator();
            // True as soon as the value under key contains any keyword.
            while (it.hasNext()) {
                String kw = (String) it.next();
                String value = this.json.optString(key, "");
                // Case-sensitive match. A missing key reads as "", which contains only an empty
                // keyword. Example: keywords [ab, x] against xyz is true on x.
                if (StringsKt.contains(value, kw, false)) {
                    matches = true;
                    break;
                }
            }
        }
        return matches;
    }

    public final ArrayList keywords;
    public final JSONObject json;
}
