// Stand-in for GeckoView, written for this project: the browser engine is not served here.
// Only the members the app calls are present. It draws no web page: it shows the title and the
// text of the page its session holds, so a screen picture tells what is loaded.
package org.mozilla.geckoview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class GeckoView extends FrameLayout {
    private final TextView titleView;
    private final TextView textView;
    private GeckoSession session;

    public GeckoView(Context context) {
        this(context, null);
    }

    public GeckoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(Color.rgb(0x20, 0x21, 0x24));
        titleView.setPadding(0, 0, 0, pad / 2);
        textView = new TextView(context);
        textView.setTextSize(15);
        textView.setTextColor(Color.rgb(0x3c, 0x40, 0x43));
        column.addView(titleView);
        column.addView(textView);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(column);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public GeckoSession getSession() {
        return session;
    }

    public void setSession(GeckoSession session) {
        if (this.session != null && this.session.view == this) this.session.view = null;
        this.session = session;
        if (session != null) session.view = this;
        render();
    }

    void render() {
        titleView.setText(session != null ? session.pageTitle() : "");
        textView.setText(session != null ? session.getPageText() : "");
    }
}
