/*
 * Builds the ReportesProblemasUsuarios activity under Robolectric, runs it through setup, pause
 * and stop, and checks the messages logged under the GAv4 tag: exactly three, in order a
 * dispatched screenview hit carrying the screen name and tracking id, then the activity's start
 * and then its stop, each naming the activity class.
 */
package com.fensaren.kirolbet.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fensaren.kirolbet.preferences.ReportesProblemasUsuarios;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsHelperTest {

    @Test
    public void screenIsNamedAndStartAndStopAreReported() {
        Robolectric.buildActivity(ReportesProblemasUsuarios.class).setup().pause().stop();

        // Only the message text is kept, so the assertions below compare plain strings in log
        // order.
        List<String> hits = ShadowLog.getLogsForTag("GAv4").stream().map(l -> l.msg).collect(Collectors.toList());
        String name = ReportesProblemasUsuarios.class.getName();
        assertEquals(3, hits.size());
        assertTrue(hits.get(0), hits.get(0).startsWith("Dispatching hit: ") && hits.get(0).contains("&cd=Reportes Problemas usuarios")
                && hits.get(0).contains("&t=screenview") && hits.get(0).contains("&tid=UA-000000-1"));
        assertEquals("Activity started: " + name, hits.get(1));
        assertEquals("Activity stopped: " + name, hits.get(2));
    }
}
