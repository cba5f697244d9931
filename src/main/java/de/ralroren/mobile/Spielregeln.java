/*
 * Shows the game rules as formatted HTML text that is kept in a private file and refreshed from a
 * web service. onCreate starts a background download when a network is active and displays the
 * stored copy at once. run() on the worker thread writes the file only when more than four
 * characters arrived, then messages handler, which re-reads the file on the UI thread and displays
 * it again. The file FILENAME links both threads, and doUpdate creates _dialog before the thread
 * starts.
 */
package de.ralroren.mobile;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.TextView;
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

public class Spielregeln extends AppCompatActivity implements Runnable {


    /**
     * Private file that keeps the last downloaded rules text between starts.
     */
    public static final String FILENAME = "ralrorenSpielregelnData";

    /**
     * Created with the activity and so bound to the UI thread's looper, which lets this callback
     * update the TextView after the download.
     */
    private RunnableHandler handler = new RunnableHandler( new Runnable( ) {
        public void run() {
            // Wenn download beendet ist, kommt diese Nachricht von run() hierher herauf
            _dialog.dismiss();
            showData( readInternalData() ); // Daten neu einlesen und einfuegen
        }
    });


    private ProgressDialog _dialog;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate( savedInstanceState );
        setContentView( R.layout.spielregeln );

        setTitle( "Spielregeln" );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        Drawable myIcon = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material );
        myIcon.setColorFilter( getResources().getColor( R.color.white ), PorterDuff.Mode.SRC_ATOP );
        getSupportActionBar().setHomeAsUpIndicator( myIcon );






        // The stored copy, or an empty text if the file does not exist, is shown right away; the
        // handler replaces it when the download thread ends.
        doUpdate();  // versuchen, neue Daten zu holen
        // und danach Daten anzeigen

        showData( readInternalData().trim() );


    }


    public void run() {  // Abfrage im Hintergrund ausfuehren

        // The server base can be overridden through the system property ralroren.server.
        String website = System.getProperty("ralroren.server", "https://ralroren.de") + "/webservice/spielregeln.php";
        String result = DownloadText( website  );
        // A reply of four characters or fewer, including the empty string returned on any download
        // failure, leaves the stored file as it is.
        if(result.length()>4)
            writeInternalData(result);

        _dialog.dismiss();

        // zurueck an Thread-Bed fuer ProgressBar
        handler.sendEmptyMessage( 0 );
    }

    // Liest die Daten aus internem Verzeichnis
    private String readInternalData(){
        String dataString = "";

        try {

            // Reads the whole file in one call sized by available() and decodes it with the
            // default charset; any failure gives the empty string, which leaves the text view
            // empty.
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
            // MODE_PRIVATE truncates the file first, so only the latest rules are kept.
            FileOutputStream fos = openFileOutput( FILENAME, MODE_PRIVATE );
            fos.write( in.getBytes() );
            fos.close();
        }catch( Exception e ){
            // writeInternalData runs on the download thread, so the Toast is posted to the UI
            // thread.
            runOnUiThread( new Runnable() {  // laeuft im Download-Thread
                public void run() {
                    Toast.makeText( getApplicationContext(), "Fehler beim Ablegen der Internet-Daten", Toast.LENGTH_SHORT ).show();
                }
            } );
        }
    }


    // Zeigt die uebergebenen HTML-Daten im Textfeld an
    private void showData( String data ){

        TextView tv = findViewById( R.id.spielregeln_content );

        // From Android N on, fromHtml takes a flag, and compact mode separates block elements with
        // single line breaks; older versions use the one-argument form.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            tv.setText(Html.fromHtml(data,Html.FROM_HTML_MODE_COMPACT));

        }
        else
            tv.setText(Html.fromHtml(data));


    }


    // Startet Abfrage nach neuen Daten im Hintergrund
    // nur starten, wenn auch Verbindung besteht
    private void doUpdate(){

        // Without a network no thread and no dialog are started, so only the stored text is shown.
        if(isOnline()){


            _dialog = ProgressDialog.show( this, "",
                    "Updates werden geladen.\nBitte warten...", true );

            new Thread( this ).start();

        }
    }


    /**
     * Yields the body stream for HTTP 200 and null for any other status; non-HTTP URLs and
     * connection errors become an IOException.
     */
    private InputStream OpenHttpConnection(String urlString) throws IOException
    {
        InputStream in = null;
        int response = -1;

        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        if (!(conn instanceof HttpURLConnection))
            throw new IOException( "Not an HTTP connection" );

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
     * Collects the body as UTF-8 text in blocks of up to 2000 characters and strips one trailing
     * "\n" or "\r\n"; every failure path returns the empty string.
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
     * Runs its fixed Runnable for every message it receives.
     */
    static class RunnableHandler extends Handler {
        private Runnable mRunnable;

        public RunnableHandler( Runnable runnable ) {
            mRunnable = runnable;
        }

        public void handleMessage ( Message msg ) {
            mRunnable.run();
        }
    }
}
