package de.ralroren.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Was Tests und Start gemeinsam tun: Webservice und App starten, warten, Zeilen lesen. */
class Hilfe {

    // Startet den Stand-in auf dem Ordner und richtet die App mit ralroren.server auf ihn aus
    static WebserviceStandIn starteWebservice(File ordner) throws IOException {
        WebserviceStandIn dienst = new WebserviceStandIn(ordner);
        System.setProperty("ralroren.server", dienst.getAdresse());
        return dienst;
    }

    static void schreibe(File ordner, String name, String inhalt, String zeichensatz) throws IOException {
        Files.write(new File(ordner, name).toPath(), inhalt.getBytes(zeichensatz));
    }

    static String lies(Context context, String datei) throws IOException {
        return new String(Files.readAllBytes(context.getFileStreamPath(datei).toPath()), "UTF-8");
    }

    // Startet die App wie der Launcher: mit ihrem Start-Intent
    static Ralroren starteApp() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        return (Ralroren) starte(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static Activity starte(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> klasse = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(klasse, intent).setup().get();
    }

    // Waehlt den Punkt im Optionsmenue der Activity
    static void waehle(Activity activity, int menuepunkt) {
        shadowOf(activity).getOptionsMenu().performIdentifierAction(menuepunkt, 0);
    }

    // Waehlt den Punkt im Optionsmenue und startet die Activity, die er aufruft
    static Activity oeffne(Activity activity, int menuepunkt) throws ClassNotFoundException {
        waehle(activity, menuepunkt);
        return starte(shadowOf(activity).getNextStartedActivity());
    }

    // Laesst den Haupt-Looper laufen, bis die Bedingung gilt, hoechstens 10 Sekunden
    static void warte(BooleanSupplier bedingung) throws InterruptedException {
        long ende = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (bedingung.getAsBoolean()) return;
            assertTrue("Zeit abgelaufen", System.currentTimeMillis() < ende);
            Thread.sleep(10);
        }
    }

    // Wartet, bis die Liste nach einem Download neu gefuellt ist
    static void warteAufListe(final ListView liste, final ListAdapter vorher) throws InterruptedException {
        warte(() -> liste.getAdapter() != null && liste.getAdapter() != vorher);
    }

    // Texte und Bildnamen einer Listenzeile, getrennt durch " | "
    static String zeile(ListView liste, int i) {
        StringBuilder text = new StringBuilder();
        sammle(liste.getAdapter().getView(i, null, liste), text);
        return text.toString();
    }

    private static void sammle(View view, StringBuilder text) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sammle(((ViewGroup) view).getChildAt(i), text);
            return;
        }
        if (text.length() > 0) text.append(" | ");
        if (view instanceof TextView) text.append(((TextView) view).getText());
        else text.append(view.getResources().getResourceEntryName(
                shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId()));
    }
}
