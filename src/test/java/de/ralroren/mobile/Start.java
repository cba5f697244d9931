package de.ralroren.mobile;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Der Start der App, wie ihn der Host macht: Webservice-Stand-in auf stubs/webservice, die App
 * aus ihrem Start-Intent, und nach dem Download der Bildschirm. Kein Test; laeuft mit
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        WebserviceStandIn dienst = Hilfe.starteWebservice(new File("stubs/webservice"));
        Ralroren app = Hilfe.starteApp();
        ListView liste = app.view;
        Hilfe.warteAufListe(liste, null);
        System.out.println(app.getTitle());
        for (int i = 0; i < liste.getAdapter().getCount(); i++)
            System.out.println(Hilfe.zeile(liste, i));
        dienst.stop();
    }
}
