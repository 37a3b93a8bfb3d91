/*
 * Tests of the backend calls against the local Backend stub, after a start that is not the first
 * session. They check failing mail posts and unparsable config, the webinar dates and their
 * schedule order, and the fields sent when registering.
 */
package com.bralezo.ecommerce.affiliates.backend;

import backend.Backend;
import com.bralezo.ecommerce.affiliates.HostTestBase;
import com.bralezo.ecommerce.affiliates.model.UserData;

import org.junit.Before;
import org.junit.Test;

import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.*;

public class BackendApiTest extends HostTestBase {

    @Before
    public void load() throws Exception {
        notFirstSession();
        startMain(null);
    }

    @Test
    public void refusedAddressOrBrokenConfigFails() throws Exception {
        UserData.Instance().getProfile().setProperty("mail", "ana@mail.example");
        // A path the stub does not serve and an unresolvable host both give false. A "{broken"
        // config makes GetData return null.
        assertFalse(BackEndApi.PostMarketingMail("https://backend.example/nothing"));
        assertFalse(BackEndApi.PostMarketingMail("https://unknown.invalid/x"));
        Backend.serve("{broken");
        assertNull(BackEndApi.GetData());
    }

    /**
     * Minutes since midnight, so dates are compared by time of day only.
     */
    static int minutes(Calendar c) {
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    @Test
    public void webinarDatesInApiOrder() throws Exception {
        Calendar[] dates = WebinarApi.GetWebinarDatesFromAPI("fotoWebinar");
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 15);
        assertEquals(4, dates.length);
        // Dates come back in API order, not sorted: 11:00, 19:30, 17:00, then the just-in-time
        // date.
        assertEquals(11 * 60, minutes(dates[0]));
        assertEquals(19 * 60 + 30, minutes(dates[1]));
        assertEquals(17 * 60, minutes(dates[2]));
        // The last date is about 15 minutes from now. The % 1439 lets a difference across midnight
        // pass: 23:59 against 00:00 gives 1439, and 1439 % 1439 = 0.
        assertTrue(Math.abs(minutes(dates[3]) - minutes(soon)) % 1439 <= 1);
        String order = "";
        for (int i = 0; i < 4; i++) order += WebinarApi.GetScheduleFromIndex("fotoWebinar", i) + ",";
        assertEquals("1,2,3,jot,", order);

        long now = System.currentTimeMillis();
        // Schedule "2" resolves to the next 19:30, strictly after now and at most 24 hours away.
        Calendar next = WebinarApi.GetWebinarDate("fotoWebinar", "2");
        assertEquals(19 * 60 + 30, minutes(next));
        assertTrue(next.getTimeInMillis() > now && next.getTimeInMillis() <= now + 86400000L);

        assertNull(WebinarApi.GetWebinarDate("fotoWebinar", "4")); // no such schedule: no date

        assertNull(WebinarApi.GetWebinarDatesFromAPI("nope"));
        assertEquals("", WebinarApi.GetScheduleFromIndex("nope", 0));
    }

    @Test
    public void registrationSendsNameAndMailAsTyped() throws Exception {
        UserData.Instance().getProfile().setProperty("name", "Ana & Luis");
        UserData.Instance().getProfile().setProperty("mail", "ana+fotos@mail.example");
        assertTrue(WebinarApi.RegisterWebinar("fotoWebinar", "2"));
        // The stub records the posted form fields, so the name with '&' and the mail with '+' are
        // compared exactly as typed.
        Map<String, String> r = Backend.records("/api/everwebinar/register").get(0);
        assertEquals("Ana & Luis", r.get("first_name"));
        assertEquals("ana+fotos@mail.example", r.get("email"));
    }
}
