/*
 * Tests the main activity: how the downloaded game plan is listed, how it is cached in
 * ralrorenData, what refresh, offline and short replies do, and how the next game alarm and the
 * TimeAlarm broadcast work. Each test serves fussball.php from its own temporary folder through
 * the local server. The helpers zeitplan and beginn build schedule text and expected trigger times
 * from a single instant, so games can lie before or after now at any clock time.
 */
package de.ralroren.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RalrorenTest {
    @Rule
    public TemporaryFolder ordner = new TemporaryFolder();
    private WebserviceStandIn dienst;
    /**
     * Fixed once per test, so zeitplan and beginn give matching values for the same offset even
     * while the clock moves on.
     */
    private final long jetzt = System.currentTimeMillis();
    /**
     * The format has no seconds, so the times in the schedule fall on whole minutes.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy, HH:mm");

    @Before
    public void starteWebservice() throws IOException {
        dienst = Hilfe.starteWebservice(ordner.getRoot());
    }

    @After
    public void stoppeWebservice() {
        dienst.stop();
    }

    private void spielplan(String inhalt) throws IOException {
        Hilfe.schreibe(ordner.getRoot(), "fussball.php", inhalt, "ISO-8859-1");
    }

    // Zeitplan eines Spiels, das in so vielen Minuten beginnt
    private String zeitplan(int minuten) {
        // 60000L keeps the product a long; for example, offset 60 at 14:37:25 gives "Gruppenphase:
        // Mo, <date>, 15:37h". The weekday is always Mo, whatever the real day is.
        return "Gruppenphase: Mo, " + format.format(new Date(jetzt + minuten * 60000L)) + "h";
    }

    // Beginn dieses Spiels auf die Minute, wie der Zeitplan ihn nennt
    private long beginn(int minuten) throws Exception {
        // Formatting and then parsing drops seconds and milliseconds: 14:37:25.500 plus 60 minutes
        // gives 15:37:00.000, the only value the schedule text can carry.
        return format.parse(format.format(new Date(jetzt + minuten * 60000L))).getTime();
    }

    private static void offline(Context context) {
        // With no active network, the app treats itself as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static ShadowAlarmManager alarme(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void listetSpielplanUndLegtIhnAb() throws Exception {
        // The leading # is not shown. Fields are split by the pipe character. A field without CRLF
        // becomes a cup row. A game field becomes time | teams | result | image, and a -- result
        // shows the inactive image.
        String daten = "#Pokal 2026|Gruppe A:     Fr, 12.06.2026, 18:00h\r\n2:1 FC Rot - SV Grün"
                + "|Gruppe A:     Sa, 13.06.2026, 18:00h\r\n3:2 nV SV Grün - TSV Blau"
                + "|Gruppe B:     So, 14.06.2026, 18:00h\r\n-- TSV Blau - FC Rot|Stand: Juni";
        spielplan(daten);
        Ralroren app = Hilfe.starteApp();
        Hilfe.warteAufListe(app.view, null);

        assertEquals("Turnier", app.getTitle());
        String[] zeilen = {
                "Pokal 2026 |  |  | cup",
                "Gruppe A:     Fr, 12.06.2026, 18:00h | FC Rot - SV Grün | 2:1 | spiel",
                "Gruppe A:     Sa, 13.06.2026, 18:00h | SV Grün - TSV Blau | 3:2 nV | spiel",
                "Gruppe B:     So, 14.06.2026, 18:00h | TSV Blau - FC Rot | -- | inaktiv",
                "Stand: Juni |  |  | cup"};
        assertEquals(zeilen.length, app.view.getAdapter().getCount());
        for (int i = 0; i < zeilen.length; i++)
            assertEquals(zeilen[i], Hilfe.zeile(app.view, i));
        assertEquals(daten, Hilfe.lies(app, "ralrorenData"));
    }

    @Test
    public void alarmFuerDasErsteSpielMehrAlsZehnMinutenVoraus() throws Exception {
        // Games start at -60, +5, +60 and +120 minutes. The first lies in the past and the second
        // is within ten minutes, so the only alarm is for the +60 game.
        spielplan("#Pokal|" + zeitplan(-60) + "\r\n1:0 A - B|" + zeitplan(5) + "\r\n-:- C - D|"
                + zeitplan(60) + "\r\n-:- E - F|" + zeitplan(120) + "\r\n-:- G - H|Ende");
        Ralroren app = Hilfe.starteApp();
        Hilfe.warteAufListe(app.view, null);

        assertEquals(1, alarme(app).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarme(app).getNextScheduledAlarm();
        assertEquals(beginn(60), alarm.getTriggerAtMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(TimeAlarm.class.getName(), intent.getComponent().getClassName());
        // The alarm intent carries the full schedule text and the team pair, which TimeAlarm later
        // shows.
        assertEquals(zeitplan(60), intent.getStringExtra("zeit_message"));
        assertEquals("E - F", intent.getStringExtra("spiel_message"));
    }

    @Test
    public void aktualisierenLaedtNeuUndKurzerDownloadBehaeltDenCache() throws Exception {
        spielplan("#Pokal|Gruppe A:     Fr, 12.06.2026, 18:00h\r\n-:- A - B|Ende");
        Ralroren app = Hilfe.starteApp();
        Hilfe.warteAufListe(app.view, null);

        String neu = "#Pokal|Gruppe A:     Fr, 12.06.2026, 18:00h\r\n4:0 A - B|Ende";
        spielplan(neu);
        ListAdapter vorher = app.view.getAdapter();
        Hilfe.waehle(app, R.id.update);
        Hilfe.warteAufListe(app.view, vorher);
        assertEquals("Gruppe A:     Fr, 12.06.2026, 18:00h | A - B | 4:0 | spiel", Hilfe.zeile(app.view, 1));

        // This reply is too short: the list is rebuilt but still shows the cached game, and the
        // cache file keeps the previous reply.
        spielplan("#x|");
        vorher = app.view.getAdapter();
        Hilfe.waehle(app, R.id.update);
        Hilfe.warteAufListe(app.view, vorher);
        assertEquals("Gruppe A:     Fr, 12.06.2026, 18:00h | A - B | 4:0 | spiel", Hilfe.zeile(app.view, 1));
        assertEquals(neu, Hilfe.lies(app, "ralrorenData"));
    }

    @Test
    public void spielplanOhneTrennerOderZeilenumbruchWirdGelistet() throws Exception {
        // With no separator and no CRLF, the reply lists as one cup row that says no data arrived.
        spielplan("#Wartungsarbeiten");
        Ralroren app = Hilfe.starteApp();
        Hilfe.warteAufListe(app.view, null);
        assertEquals("Keine Daten erhalten! |  |  | cup", Hilfe.zeile(app.view, 0));

        // Pause has no CRLF, so it becomes a cup row between the game and Ende, at index 2.
        spielplan("#Pokal|Gruppe A:     Fr, 12.06.2026, 18:00h\r\n-:- A - B|Pause|Ende");
        ListAdapter vorher = app.view.getAdapter();
        Hilfe.waehle(app, R.id.update);
        Hilfe.warteAufListe(app.view, vorher);
        assertEquals("Pause |  |  | cup", Hilfe.zeile(app.view, 2));
    }

    @Test
    public void aktualisierenOfflineZeigtNichtOnline() throws Exception {
        spielplan("#Pokal|Gruppe A:     Fr, 12.06.2026, 18:00h\r\n-:- A - B|Ende");
        Ralroren app = Hilfe.starteApp();
        Hilfe.warteAufListe(app.view, null);
        int dialoge = ShadowDialog.getShownDialogs().size();

        offline(app);
        Hilfe.waehle(app, R.id.update);
        // No wait is needed: the refresh checks the connection at once and shows a toast instead
        // of a dialog.
        assertEquals("Nicht online!", ShadowToast.getTextOfLatestToast());
        assertEquals(dialoge, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void startOhneNetzListetDenCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The cache is written before launch; offline, the app lists it during setup, giving three
        // rows: header, game and Ende.
        Hilfe.schreibe(context.getFilesDir(), "ralrorenData", "#Pokal|Gruppe A:     Fr, 12.06.2026, 18:00h\r\n2:1 A - B|Ende", "UTF-8");
        offline(context);
        Ralroren app = Hilfe.starteApp();

        assertEquals(3, app.view.getAdapter().getCount());
        assertEquals("Gruppe A:     Fr, 12.06.2026, 18:00h | A - B | 2:1 | spiel", Hilfe.zeile(app.view, 1));
    }

    @Test
    public void alarmZeigtBenachrichtigungUndSetztDenNaechsten() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager benachrichtigungen = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same extras that the scheduled alarm intent carries.
        Intent broadcast = new Intent(context, TimeAlarm.class)
                .putExtra("zeit_message", zeitplan(5)).putExtra("spiel_message", "C - D");
        // Ohne Cache gibt es die Benachrichtigung, aber keinen naechsten Alarm
        context.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(benachrichtigungen).size());
        // Without a cache there is no game to find, so no new alarm is set.
        assertEquals(0, alarme(context).getScheduledAlarms().size());
        // Clears the first notification, so get(0) below returns the one sent with the cache
        // present.
        benachrichtigungen.cancelAll();

        // Pause sits between the notified +5 game and the +60 game; the next alarm skips it and
        // targets +60.
        Hilfe.schreibe(context.getFilesDir(), "ralrorenData", "#Pokal|" + zeitplan(5) + "\r\n-:- C - D|Pause|" + zeitplan(60) + "\r\n-:- E - F|Ende", "UTF-8");
        context.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();

        Notification benachrichtigung = shadowOf(benachrichtigungen).getAllNotifications().get(0);
        // substring(14) drops the "Gruppenphase: " prefix, leaving the weekday, date and time as
        // the title.
        assertEquals(zeitplan(5).substring(14), benachrichtigung.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("C - D", benachrichtigung.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Ralroren.class.getName(),
                shadowOf(benachrichtigung.contentIntent).getSavedIntent().getComponent().getClassName());

        ShadowAlarmManager.ScheduledAlarm alarm = alarme(context).getNextScheduledAlarm();
        assertEquals(beginn(60), alarm.getTriggerAtMs());
        assertEquals(zeitplan(60), shadowOf(alarm.operation).getSavedIntent().getStringExtra("zeit_message"));
        assertEquals("E - F", shadowOf(alarm.operation).getSavedIntent().getStringExtra("spiel_message"));
    }
}
