/*
 * Shows a list of news entries that are kept in a private file and refreshed from a web service.
 * onCreate starts a background download when a network is active, and it fills the list from the
 * stored file straight away. run() on the worker thread fetches the text and overwrites the file
 * only when the reply is longer than four characters. It then posts a message to handler, which
 * re-reads the file on the UI thread and rebuilds the list. The file FILENAME is the only data the
 * two threads share, and doUpdate creates _dialog before the thread starts so that run() and the
 * handler can reach it.
 */
package de.ralroren.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own Runnable so doUpdate can pass this object to a new Thread; run() is the download
 * step.
 */
public class Nachrichten extends AppCompatActivity implements Runnable {

    /**
     * Backing data of the adapter: one map per news entry with the keys Datum, Autor, Titel and
     * Nachricht, cleared and refilled on every showInList call.
     */
    public ArrayList<HashMap<String,String>> list = new ArrayList<>();
    /**
     * Map being filled for the next entry; showInList replaces it after each add so that no two
     * rows share one map.
     */
    public HashMap<String,String> item = new HashMap<>();
    public SimpleAdapter sa;

    public ListView view;

    private ProgressDialog _dialog;

    /**
     * Created together with the activity, so the Handler is bound to the UI thread's looper; a
     * message sent from the download thread therefore runs this callback on the UI thread, where
     * views may be changed.
     */
    private RunnableHandler handler = new RunnableHandler( new Runnable(  ) {
        public void run() {
            // Wenn download beendet ist, kommt diese Nachricht von run() hierher herauf
            _dialog.dismiss();
            showInList( readInternalData() ); // Daten neu einlesen und einfuegen
        }
    });

    /**
     * Name of the private file in internal storage that holds the last downloaded news text
     * between starts.
     */
    public static final String FILENAME = "ralrorenNachrichten";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate( savedInstanceState );
        setContentView( R.layout.nachrichten );

        view = findViewById( R.id.list );

        setTitle( "Aktuelle Nachrichten aus Ralroren" );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        Drawable myIcon = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material );
        myIcon.setColorFilter( getResources().getColor( R.color.white ), PorterDuff.Mode.SRC_ATOP );
        getSupportActionBar().setHomeAsUpIndicator( myIcon );

        // The download runs asynchronously, so the list is first built from the file left by an
        // earlier run, or from the placeholder row if there is none; the handler rebuilds it once
        // the download ends.
        doUpdate();  // versuchen, neue Daten zu holen
        // und danach liste anzeigen
        showInList(  readInternalData().trim() );

    }


    public void run() {  // Abfrage im Hintergrund ausfuehren

        // The server base can be replaced through the system property ralroren.server.
        // DownloadText returns an empty string on any failure, so the length check keeps the
        // stored file unchanged when nothing usable arrived.
        String result = DownloadText(System.getProperty("ralroren.server", "https://ralroren.de") + "/webservice/nachrichten.php");
        if(result.length()>4)
            writeInternalData(result);

        _dialog.dismiss();

        // zurueck an Thread-Bed fuer ProgressBar
        handler.sendEmptyMessage(0);
    }

    // Liest die Daten aus internem Verzeichnis
    private String readInternalData(){
        String dataString = "";

        try {

            // Reads the whole file in one read sized by available() and decodes it with the
            // default charset; a missing or unreadable file yields the empty string, which
            // showInList turns into the "Keine Daten erhalten!" row.
            FileInputStream fis = openFileInput(FILENAME);
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            dataString = new String(buffer);

        }catch( Exception e ){

            dataString = "";
        }


        return dataString;
    }

    // schreibt Daten in internes Verzeichnis
    private void writeInternalData( String in ){

        try {
            // MODE_PRIVATE replaces any earlier content, so the file holds only the latest
            // download.
            FileOutputStream fos = openFileOutput( FILENAME, MODE_PRIVATE );
            fos.write( in.getBytes() );
            fos.close();
        }catch( Exception e ){
            // This method is called from run() on the worker thread, so the Toast is posted to the
            // UI thread.
            runOnUiThread( new Runnable() {  // laeuft im Download-Thread
                public void run() {
                    Toast.makeText( getApplicationContext(), "Fehler beim Ablegen der Internet-Daten", Toast.LENGTH_SHORT ).show();
                }
            } );
        }
    }


    // Fuellt die ListAdapter-View mit allen uebergebenen Daten
    private void showInList(String data){

        list.clear();

        item = new HashMap<String,String>();

        // The two spaces are needed because the first pass starts at stelle 0 and skips stelle+7
        // characters: it drops these two spaces plus the first five characters of the received
        // text. Text of five characters or fewer gets no prefix.
        if(data.length()>5)
            data = "  " + data;

        // Fewer than five characters means no usable data: a single placeholder row is added and
        // the parsing loop below is skipped.
        if(data.length()<5){

            item.put("Autor", "Keine Daten erhalten!");
            item.put("Datum", "");
            item.put("Titel","");
            item.put("Nachricht", "");


            list.add(item);
        }

        int stelle = 0;


        // Each pass reads one entry. After skipping seven characters from stelle, Datum, Autor and
        // Titel each end at the next '|', and Nachricht runs up to the next "***" or to the end.
        // Example: a rest of "D|A|T|N***..." gives Datum D, Autor A, Titel T and Nachricht N.
        if( data.length() >= 5 ) do{
            String rest = data.substring(stelle+7);

            int trenner = rest.indexOf('|');

            String datum = rest.substring(0,trenner);
            rest = rest.substring(trenner+1);

            trenner = rest.indexOf('|');
            String autor = rest.substring(0,trenner);
            rest = rest.substring(trenner+1);

            trenner = rest.indexOf('|');
            String titel = rest.substring(0,trenner);
            rest = rest.substring(trenner+1);

            trenner = rest.indexOf("***");
            String nachricht = "";
            if(trenner != -1)
                nachricht = rest.substring(0,trenner);
            else
                nachricht = rest;



            item.put("Datum", datum);
            item.put("Autor", autor);
            item.put("Titel",titel);
            item.put("Nachricht", nachricht);

            list.add(item);
            item = new HashMap<>();

            // naechsten Eintrag suchen
            stelle += 2;
            // On the first pass stelle is 0, so this only removes the two added spaces. On later
            // passes stelle is the index of "***", and the cut leaves data starting at its third
            // '*'. The next indexOf therefore finds the following separator above index 0, and the
            // next pass skips that "***" plus four more characters.
            data = data.substring(stelle);
            // The loop ends when no further "***" exists past index 0, or when the text from that
            // separator on is seven characters or shorter, so a trailing separator without an
            // entry adds no row.
            stelle = data.indexOf("***");

        } while ( stelle > 0 && data.length() > stelle + 7 );  // ohne Eintrag nach "***" Ende



        // A new adapter is built on every call, mapping the four keys in this order to the four
        // views of nachrichten_item, with a MyViewBinder set as its view binder.
        sa = new SimpleAdapter( this, list,
                R.layout.nachrichten_item,
                new String[] { "Datum",
                        "Autor",
                        "Titel" ,
                        "Nachricht"},
                new int[] {R.id.datumzeit,
                        R.id.autor,
                        R.id.titel,
                        R.id.nachricht } );
        sa.setViewBinder( new MyViewBinder() );
        view.setAdapter( sa );
    }



    // Startet Abfrage nach neuen Daten im Hintergrund
    // nur starten, wenn auch Verbindung besteht
    private void doUpdate(){

        // Without an active or connecting network no thread and no dialog are started, so only the
        // stored data is shown.
        if(isOnline()){


            _dialog = ProgressDialog.show(this, "",
                    "Updates werden geladen.\nBitte warten...", true);

            new Thread(this).start();

        }
    }


    /**
     * Returns the response stream only for HTTP 200 and null for any other status. A non-HTTP URL
     * or any failure while connecting becomes an IOException, which DownloadText maps to an empty
     * result.
     */
    private InputStream OpenHttpConnection(String urlString) throws IOException
    {
        InputStream in = null;
        int response = -1;

        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        if (!(conn instanceof HttpURLConnection))
            throw new IOException("Not an HTTP connection");

        try{
            HttpURLConnection httpConn = ( HttpURLConnection ) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            response = httpConn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }
        }
        catch (Exception ex)
        {
            throw new IOException("Error connecting");
        }
        return in;
    }

    /**
     * Returns the whole response body decoded as UTF-8, or the empty string when the connection
     * fails, the status is not 200, or reading fails.
     */
    private String DownloadText(String URL)
    {
        InputStream in = null;
        try {
            in = OpenHttpConnection(URL);
        } catch (IOException e1) {
            return "";
        }
        if (in == null)
            return "";

        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(in, "UTF-8");
        } catch ( Exception e) {
            isr = new InputStreamReader( in );
        }

        int charRead;
        String str = "";
        char[] inputBuffer = new char[2000];
        try {
            // Reads blocks of up to 2000 characters and appends each one to str until read reports
            // the end of the stream.
            while ((charRead = isr.read(inputBuffer)) > 0) {
                // ---konvertiere zum string---
                String readString = String.copyValueOf(inputBuffer, 0, charRead);
                str += readString;
                inputBuffer = new char[2000];
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        // Strips one trailing line break, "\n" or "\r\n", so a body ending in "x\r\n" ends in "x".
        if(str.length() > 0 && str.charAt(str.length()-1) == '\n'){
            str = str.substring(0, str.length() - (str.endsWith("\r\n") ? 2 : 1));
        }
        return str;
    }

    public boolean isOnline() {
        ConnectivityManager cm = ( ConnectivityManager ) getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnectedOrConnecting()){ // if there is a network
            return true;
        }  else {
            return false;
        }
    }

    /**
     * Runs its fixed Runnable for every message, whatever the message holds; here that Runnable is
     * the refresh after the download.
     */
    static class RunnableHandler extends Handler {
        private Runnable mRunnable;

        public RunnableHandler( Runnable runnable ) {
            mRunnable = runnable;
        }

        @Override
        public void handleMessage ( Message msg ) {
            mRunnable.run();
        }
    }
}
