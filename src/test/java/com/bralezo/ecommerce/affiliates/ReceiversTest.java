/*
 * Robolectric tests that drive broadcasts through the app using LiveTestBase helpers. A
 * "ReferrerFinished" broadcast carrying a table of extras should set the profile's no_follow flag
 * only when it names the app's own package with nofollow "1", and that flag then blanks the lead
 * page's follow-up. The download-complete action must resolve to a registered DownloadReceiver.
 */
package com.bralezo.ecommerce.affiliates;

import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.webkit.WebView;

import com.bralezo.ecommerce.affiliates.attachmentviewer.DownloadReceiver;
import com.bralezo.ecommerce.affiliates.backend.LeadUtil;
import com.bralezo.ecommerce.affiliates.model.UserData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ReceiversTest extends LiveTestBase {

    /**
     * Sends the referrer broadcast with a HashMap extra under "table" and idles the looper 50 ms
     * so the receiver can act. It then reads no_follow from the shared UserData singleton, so each
     * call sees what earlier calls left behind.
     */
    static boolean referrer(String pkg, String noFollow) throws Exception {
        HashMap<String, String> t = new HashMap<>();
        t.put("contextPackage", pkg);
        t.put("nofollow", noFollow);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ReferrerFinished").putExtra("table", t));
        idle(50);
        return UserData.Instance().getProfile().getBoolProperty("no_follow");
    }

    // What the lead page sends the user on to after its subscribe page.
    static String lead(MainActivity m) {
        // PostLead runs first so the leads WebView has a client to fire onPageFinished on.
        // Finishing the subscribe page makes that client load the next page, whose URL is
        // returned.
        LeadUtil.PostLead(m);
        WebView w = m.findViewById(R.id.webViewForLeads);
        shadowOf(w).getWebViewClient().onPageFinished(w, "https://acmeworks.example/subscribe");
        return shadowOf(w).getLastLoadedUrl();
    }

    @Test
    public void referrerSetsNoFollow() throws Exception {
        notFirstSession();
        profile("ana@foto.example");
        MainActivity m = main(null);
        String own = RuntimeEnvironment.getApplication().getPackageName();
        // Before any referrer arrives, the follow-up is the paid lead link; once the flag is set
        // it turns into about:blank.
        assertEquals("https://pay.hotmart.example/fotografia/lead?src=app", lead(m));
        // Another package with "1", or the own package with "0", leaves no_follow false; only the
        // own package with "1" sets it.
        assertFalse(referrer("com.otra.app", "1"));
        assertFalse(referrer(own, "0"));
        assertTrue(referrer(own, "1"));
        assertEquals("about:blank", lead(m));
    }

    @Test
    public void downloadCompleteReachesReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        boolean found = false;
        // Looks up the receivers registered with the application for the action instead of sending
        // it, and passes if any of them is a DownloadReceiver.
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(done)) found |= r instanceof DownloadReceiver;
        assertTrue(found);
    }
}
