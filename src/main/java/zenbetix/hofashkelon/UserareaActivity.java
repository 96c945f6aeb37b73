package zenbetix.hofashkelon;

import android.os.Bundle;

/** The personal area: the site's moked-profile page for the stored moked hash, in the browser screen. */
public class UserareaActivity extends BrowserActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("url", HofUtils.getSiteUrl() + "moked-profile/?app=1&login=1&hash="
                + HofUtils.getMokedHash(this));
        super.onCreate(savedInstanceState);
    }
}
