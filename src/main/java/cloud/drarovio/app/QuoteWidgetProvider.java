/*
 * Draws the home-screen quote widget from the quote cached in shared preferences. Each widget
 * shows the quote's text and author, or a default string when no usable quote is stored, and
 * tapping it opens MainActivity with the "quotes" deep link. updateAllWidgets finds every placed
 * widget and runs the same onUpdate on all of them.
 */
package cloud.drarovio.app;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.json.JSONObject;

public final class QuoteWidgetProvider extends AppWidgetProvider {
    // Refreshes every placed quote widget with the cached quote.
    public static void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, QuoteWidgetProvider.class));
        // A fresh provider is enough here because onUpdate keeps no state of its own.
        new QuoteWidgetProvider().onUpdate(context, manager, ids);
    }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(manager, "appWidgetManager");
        Intrinsics.checkNotNullParameter(ids, "appWidgetIds");
        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.widget_quote);
            String cache = context.getSharedPreferences("budoor_prefs", Context.MODE_PRIVATE).getString("daily_quote_cache", "");
            if (cache == null) {
                cache = "";
            }
            Object parsed;
            try {
                // A cache that does not parse as a JSON object ends up as null, and the widget
                // shows the default text.
                parsed = new JSONObject(cache);
            } catch (Throwable error) {
                parsed = ResultKt.createFailure(error);
            }
            if (parsed instanceof Result.Failure) {
                parsed = null;
            }
            JSONObject quote = (JSONObject) parsed;
            // optString returns an empty string when "text" is missing, so a missing or blank text
            // counts the same as no quote.
            String text = quote != null ? quote.optString("text") : null;
            if (text == null || StringsKt.isBlank(text)) {
                text = null;
            }
            // بلا اقتباس محفوظ صالح يُعرض النص الافتراضي
            if (text != null) {
                views.setTextViewText(R.id.widget_quote_text, text);
                // text is not null only when quote was parsed, so quote is never null here; a
                // missing author is shown as empty.
                views.setTextViewText(R.id.widget_quote_author, quote.optString("author", ""));
            } else {
                views.setTextViewText(R.id.widget_quote_text, context.getString(R.string.widget_empty));
                views.setTextViewText(R.id.widget_quote_author, "");
            }
            Intent intent = new Intent(context,
                    MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("deep_link", "quotes");
            Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
            // Every widget uses request code 0, so they all share one PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras. FLAG_IMMUTABLE meets the requirement from
            // Android 12 that the mutability of a PendingIntent be declared.
            views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            manager.updateAppWidget(id, views);
        }
    }
}
