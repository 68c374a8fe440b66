/*
 * Stand-in for androidx.browser's CustomTabsIntent, which no registry reachable here serves.
 * Only what WidgetBrowser calls: a Builder whose build() gives a view intent that carries the
 * Custom Tabs extras (session, title, share state) a browser reads.
 */
package androidx.browser.customtabs;

import android.content.Intent;
import android.os.Bundle;

public final class CustomTabsIntent {
    public static final int SHARE_STATE_OFF = 2;
    public static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
    public static final String EXTRA_TITLE_VISIBILITY_STATE = "android.support.customtabs.extra.TITLE_VISIBILITY";
    public static final String EXTRA_SHARE_STATE = "androidx.browser.customtabs.extra.SHARE_STATE";

    public final Intent intent;

    private CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    public static final class Builder {
        private boolean showTitle;
        private int shareState;

        public Builder setShowTitle(boolean showTitle) {
            this.showTitle = showTitle;
            return this;
        }

        public Builder setShareState(int shareState) {
            this.shareState = shareState;
            return this;
        }

        /**
         * Unlike the library's build(), which also writes further extras such as the instant-apps
         * flag, this sets only the session, title and share state.
         */
        public CustomTabsIntent build() {
            Bundle session = new Bundle();
            session.putBinder(EXTRA_SESSION, null);
            return new CustomTabsIntent(new Intent(Intent.ACTION_VIEW).putExtras(session)
                    .putExtra(EXTRA_TITLE_VISIBILITY_STATE, showTitle ? 1 : 0)
                    .putExtra(EXTRA_SHARE_STATE, shareState));
        }
    }
}
