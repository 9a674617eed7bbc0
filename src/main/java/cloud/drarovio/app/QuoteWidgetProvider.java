package cloud.drarovio.app;

import A2.d_2;

import M1.f_2;

import M2.h_2;

import T2.k;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import org.json.JSONObject;

public final class QuoteWidgetProvider extends AppWidgetProvider {
    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        h_2.e(context, "context");
        h_2.e(manager, "appWidgetManager");
        h_2.e(ids, "appWidgetIds");
        // Every widget id gets the same content, read again from preferences on each iteration.
        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    2131427455);
            String cache = context.getSharedPreferences("budoor_prefs", 0).getString("daily_quote_cache", "");
            if (cache == null) {
                cache = "";
            }
            Object parsed;
            try {
                parsed = new JSONObject(cache);
            } catch (Throwable error) {
                // A missing or malformed cache fails to parse; the failure result becomes null
                // below, and the default text is shown.
                parsed = f_2.k(error);
            }
            if (parsed instanceof d_2) {
                parsed = null;
            }
            JSONObject quote = (JSONObject) parsed;
            String text = quote != null ? quote.optString("text") : null;
            if (text == null || k.O(text)) {
                text = null;
            }
            // بلا اقتباس محفوظ صالح يُعرض النص الافتراضي
            if (text != null) {
                views.setTextViewText(2131231182, text);
                views.setTextViewText(2131231181, quote.optString("author", ""));
            } else {
                views.setTextViewText(2131231182, context.getString(2131689500));
                views.setTextViewText(2131231181, "");
            }
            Intent intent = new Intent(context,
                    MainActivity.class).setFlags(335544320).putExtra("deep_link", "quotes");
            h_2.d(intent, "putExtra(...)");
            // Request code 0 and the same intent are used for every widget, so all of them share
            // one PendingIntent.
            views.setOnClickPendingIntent(2131231183, PendingIntent.getActivity(context, 0, intent, 201326592));
            manager.updateAppWidget(id, views);
        }
    }
}
