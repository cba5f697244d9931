/*
 * Tests the screens reached through the main activity's options menu. Before each test a local
 * HTTP server is started on a fresh temporary folder and the main activity is launched against it.
 * Each test writes the reply file, opens a screen with Hilfe.oeffne and polls the main looper
 * until the downloaded data shows. It then checks the title, the rendered rows and the raw reply
 * stored under a fixed name in the app's files. Shared counters such as shown dialogs and toasts
 * are read as a baseline first, because they are not reset between tests.
 */
package de.ralroren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MenueTest {
    /**
     * A new folder for each test, so reply files never carry over from one test to the next.
     */
    @Rule
    public TemporaryFolder ordner = new TemporaryFolder();
    private WebserviceStandIn dienst;
    private Ralroren app;

    @Before
    public void starteApp() throws Exception {
        // Starts the server first, so the ralroren.server property already points at it when the
        // app launches.
        dienst = Hilfe.starteWebservice(ordner.getRoot());
        app = Hilfe.starteApp();
    }

    @After
    public void stoppeWebservice() {
        dienst.stop();
    }

    @Test
    public void championsListetUndLegtAb() throws Exception {
        // The fourth field is not a view of its own: it is appended to the second team's text
        // after a newline, as the expected rows show.
        String daten = "#####1987|FC Rot|SV Blau|nach Elfmeterschießen***\r\n##1988|SV Blau|TSV Grün|nach Verlängerung";
        // Written as ISO-8859-1, so the ü and ß check that this reply is decoded as Latin-1; the
        // stored copy is read back as UTF-8 and must still equal the Java string.
        Hilfe.schreibe(ordner.getRoot(), "fussball_champion.php", daten, "ISO-8859-1");
        // Ein Cache, der mit "***" endet, laedt vor dem Listen: ein Download, ein Dialog
        Hilfe.schreibe(app.getFilesDir(), "ralrorenChampData", "#####1986|FC Alt|SV Alt|***", "UTF-8");
        // Baseline, because ShadowDialog keeps every dialog shown so far.
        int dialoge = ShadowDialog.getShownDialogs().size();
        final Champions champions = (Champions) Hilfe.oeffne(app, R.id.champions);
        assertEquals(dialoge + 1, ShadowDialog.getShownDialogs().size());
        // The download finishes off the main thread; a count of 2 also means the single cached
        // entry was replaced.
        Hilfe.warte(() -> champions.view.getAdapter().getCount() == 2);

        assertEquals("Die Champions seit 1987", champions.getTitle());
        assertEquals(2, champions.view.getAdapter().getCount());
        assertEquals("Champion 1987 | FC Rot | SV Blau\nnach Elfmeterschießen", Hilfe.zeile(champions.view, 0));
        assertEquals("Champion 1988 | SV Blau | TSV Grün\nnach Verlängerung", Hilfe.zeile(champions.view, 1));
        // The cache must hold the reply unchanged, including the separators and the CRLF.
        assertEquals(daten, Hilfe.lies(champions, "ralrorenChampData"));
    }

    @Test
    public void nachrichtenListetUndLegtAb() throws Exception {
        String daten = "#####18.12.2026|Max|Auslosung|Die Gruppen stehen fest.***\r\n##17.12.2026|Erika|Rekord|Über 40 Mannschaften.";
        Hilfe.schreibe(ordner.getRoot(), "nachrichten.php", daten, "UTF-8");
        final Nachrichten nachrichten = (Nachrichten) Hilfe.oeffne(app, R.id.nachrichten);
        Hilfe.warte(() -> nachrichten.view.getAdapter().getCount() == 2);

        assertEquals("Aktuelle Nachrichten aus Ralroren", nachrichten.getTitle());
        assertEquals(2, nachrichten.view.getAdapter().getCount());
        assertEquals("18.12.2026 | Max | Auslosung | Die Gruppen stehen fest.", Hilfe.zeile(nachrichten.view, 0));
        assertEquals("17.12.2026 | Erika | Rekord | Über 40 Mannschaften.", Hilfe.zeile(nachrichten.view, 1));
        assertEquals(daten, Hilfe.lies(nachrichten, "ralrorenNachrichten"));
    }

    @Test
    public void fehlerBeimAblegenWirdGemeldet() throws Exception {
        Hilfe.schreibe(ordner.getRoot(), "fussball_champion.php", "#####1987|FC Rot|SV Blau|", "ISO-8859-1");
        Hilfe.schreibe(ordner.getRoot(), "nachrichten.php", "#####18.12.2026|Max|Auslosung|", "UTF-8");
        // A directory at the cache path makes writing the cache fail on both screens.
        app.getFileStreamPath("ralrorenChampData").mkdir();
        app.getFileStreamPath("ralrorenNachrichten").mkdir();
        final int meldungen = ShadowToast.shownToastCount();
        Hilfe.oeffne(app, R.id.champions);
        Hilfe.oeffne(app, R.id.nachrichten);
        // One toast per screen; the loop stops at exactly two more than the baseline.
        Hilfe.warte(() -> ShadowToast.shownToastCount() == meldungen + 2);
        assertEquals("Fehler beim Ablegen der Internet-Daten", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void spielregelnZeigtFormatiertenText() throws Exception {
        String daten = "<p>Gespielt wird <b>2 x 20 Minuten</b>.</p><p>Sieben Spieler.</p>";
        Hilfe.schreibe(ordner.getRoot(), "spielregeln.php", daten, "UTF-8");
        Activity spielregeln = Hilfe.oeffne(app, R.id.spielregeln);
        final TextView text = spielregeln.findViewById(R.id.spielregeln_content);
        Hilfe.warte(() -> text.getText().length() > 0);

        assertEquals("Spielregeln", spielregeln.getTitle());
        String inhalt = text.getText().toString();
        // Each paragraph becomes a line break; startsWith allows trailing newlines after the last
        // paragraph.
        assertTrue(inhalt, inhalt.startsWith("Gespielt wird 2 x 20 Minuten.\nSieben Spieler."));
        assertFalse(inhalt, inhalt.contains("<"));
        Spanned formatiert = (Spanned) text.getText();
        // The only StyleSpan comes from the b tag, and its range must cover exactly the bold
        // phrase.
        StyleSpan fett = formatiert.getSpans(0, formatiert.length(), StyleSpan.class)[0];
        assertEquals("2 x 20 Minuten", inhalt.substring(formatiert.getSpanStart(fett), formatiert.getSpanEnd(fett)));
        // The raw HTML is stored, not the rendered text.
        assertEquals(daten, Hilfe.lies(spielregeln, "ralrorenSpielregelnData"));
    }

    @Test
    public void aboutZeigtSymbolUndVersion() throws Exception {
        Activity about = Hilfe.oeffne(app, R.id.about);

        ImageView bild = about.findViewById(R.id.image);
        assertEquals(R.mipmap.ic_launcher, shadowOf(bild.getDrawable()).getCreatedFromResId());
        String text = ((TextView) about.findViewById(R.id.about_copyright)).getText().toString();
        // The end year comes from Calendar, so this check follows the clock instead of a fixed
        // year.
        assertTrue(text, text.startsWith("V2.22\n© 2011-" + Calendar.getInstance().get(Calendar.YEAR) + " "));
    }

    // Haelt fest, wohin navigateUpTo fuehrt; Robolectric fuehrt keinen Aufgabenstapel
    @Implements(Activity.class)
    public static class HochShadow extends ShadowActivity {
        /**
         * Static, so the test can read it after the click; it is set only in tests that install
         * this shadow.
         */
        static Intent ziel;

        @Implementation
        protected boolean navigateUpTo(Intent intent) {
            ziel = intent;
            return true;
        }
    }

    @Test
    @Config(shadows = HochShadow.class)
    public void pfeilNachObenFuehrtZuRalroren() throws Exception {
        Activity champions = Hilfe.oeffne(app, R.id.champions);
        // android.R.id.home is the up arrow in the action bar.
        shadowOf(champions).clickMenuItem(android.R.id.home);
        assertEquals(Ralroren.class.getName(), HochShadow.ziel.getComponent().getClassName());
    }
}
