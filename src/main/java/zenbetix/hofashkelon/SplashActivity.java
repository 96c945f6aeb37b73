/*
 * Turns the launch intent's data URI into a "link" extra for MainActivity, then closes itself. A
 * "?url=" query passes that value through, an empty or root path passes an empty link, and any
 * other path becomes a site URL with an app flag. No data at all also passes an empty link.
 */
package zenbetix.hofashkelon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);


        // Zero for both animations shows the screen without a transition.
        overridePendingTransition(0, 0);

        Uri data = this.getIntent().getData();
        if(data!=null) {

            System.out.println("path: " + data.getPath());
            // Checks the whole URI text, so only a query whose url parameter directly follows "?"
            // takes this branch. getQueryParameter returns the decoded value. For example,
            // "...?url=page" gives the link "page".
            if(data.toString().contains("?url=")) {
                Intent activity1 = new Intent(SplashActivity.this, MainActivity.class);
                String link = data.getQueryParameter("url");
                activity1.putExtra("link", link);
                startActivity(activity1);
            } else {
                if(data.getPath()==null||data.getPath().equals("")||data.getPath().equals("/")) {
                    Intent activity1 = new Intent(SplashActivity.this, MainActivity.class);
                    activity1.putExtra("link", "");
                    startActivity(activity1);
                }else {
                    String link;
                    // A path without "?" gets "/?app=1" appended, and otherwise "&app=1".
                    if(!data.getPath().contains("?")) {
                        link = HofUtils.getSiteUrl() + data.getPath() + "/?app=1";
                    } else {
                        link = HofUtils.getSiteUrl() + data.getPath() + "&app=1";
                    }
                    // Collapses each "//" into "/", which also turns "://" into ":/", and then
                    // replaceFirst restores the first ":/" to "://". For example, a site URL
                    // ending in "/" joined to "/news" loses its doubled slash but keeps its scheme
                    // separator.
                    link = link.replace("//", "/").replaceFirst(":/", "://");
                    Intent activity1 = new Intent(SplashActivity.this, MainActivity.class);

                    activity1.putExtra("link", link);
                    startActivity(activity1);
                }

            }
        } else {
            Intent activity1 = new Intent(SplashActivity.this, MainActivity.class);
            activity1.putExtra("link", "");
            startActivity(activity1);
        }

        // Reached on every branch, so going back from MainActivity does not return to this screen.
        finish();

    }
}
