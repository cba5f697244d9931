/*
 * Lists past champions from a private cache file that a web service download refreshes. onCreate
 * renders the cache and calls doUpdate, which, when a network is up, opens a progress dialog and
 * runs run() on a new thread. run downloads, overwrites the cache only with replies longer than 4
 * characters, and messages handler. The handler's runnable re-reads the cache and renders it on
 * the UI thread where handler was created. The worker hands data to the UI only through the cache
 * file.
 */
package de.ralroren.mobile;

import android.app.ProgressDialog;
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
import androidx.appcompat.app.AppCompatDelegate;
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

@SuppressWarnings({"deprecation"})
public class Champions extends AppCompatActivity implements Runnable {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    // Private cache file holding the last stored reply; Ralroren uses another name, so the two
    // screens keep separate caches.
    public static final String FILENAME="ralrorenChampData";
    public SimpleAdapter sa;
    // Adapter rows keyed Jahr, Erster and Zweiter; showInList clears and refills it on each call.
    public ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    public HashMap<String, String> item = new HashMap<String, String>();
    public ListView view;


    // Created by doUpdate right before the worker thread starts, and dismissed by both run and the
    // handler's runnable.
    private ProgressDialog _dialog;


    protected void onCreate(Bundle icicle){
        super.onCreate(icicle);
        setContentView(R.layout.champions);

        view = findViewById(R.id.list);
        setTitle("Die Champions seit 1987");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        String tmpData=readInternalData();

        // A cache that ends with the record marker starts the one download before the cached list
        // is shown; any other cache starts it after.
        if(tmpData.endsWith("***")) {
            doUpdate();
        }
        showInList(tmpData.trim());
        if(!tmpData.endsWith("***")) doUpdate();
    }

    public void run () {
        // The system property ralroren.server overrides the default host. A reply of 4 characters
        // or fewer, including the empty string DownloadText returns on failure, leaves the
        // previous cache in place; the handler re-renders the cache either way.
        String content=DownloadText(System.getProperty("ralroren.server", "https://tournament.example") + "/webservice/fussball_champion.php");
        if(content.length()>4)
            writeInternalData(content);

        _dialog.dismiss();
        handler.sendEmptyMessage(0);
    }

    // Reads the whole file in one read sized by available() and decodes it with the platform
    // default charset, the same one writeInternalData encodes with; any exception, a missing file
    // included, yields an empty string.
    private String readInternalData()
    {
        String dataString = "";
        try
        {
            FileInputStream input = openFileInput(FILENAME);
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            dataString = new String(buffer);
        }
        catch (Exception e) { dataString="";}
        return dataString;
    }

    // MODE_PRIVATE replaces earlier content. This runs on the worker thread, so a failure toast is
    // posted to the UI thread.
    private void writeInternalData(String data)
    {
        try
        {
            FileOutputStream output = openFileOutput (FILENAME, MODE_PRIVATE);
            output.write(data.getBytes());
            output.close();
        }
        catch(Exception e)
        {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            "Fehler beim Ablegen der Internet-Daten", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private RunnableHandler handler = new RunnableHandler(new Runnable() {
        public void run() {
            _dialog.dismiss();
            String tmpData=readInternalData();
            showInList(tmpData);
        }
    });

    // Runs the one runnable it was given for every message, ignoring the message's content.
    static class RunnableHandler extends Handler{
        private Runnable mRunnable;

        public RunnableHandler(Runnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public void handleMessage(Message msg) {
            mRunnable.run();
        }
    }

    // The data is padded with two spaces so every record starts 7 characters past a start index.
    // For the first record that index is 0, which skips the padding and 5 data characters; for
    // each later record it is its "***", which skips the marker and 4 characters.
    private void showInList(String str) {
        list.clear();
        item = new HashMap<String, String>();
        if(str.length()>5) str="  "+str;

        // This row is listed through the adapter built below.
        if(str.length()<5) {
            // Fewer than 5 characters, an empty cache included, gives one no-data row.
            item.put("Jahr", "");
            item.put("Erster", "Keine Daten erhalten!");
            item.put("Zweiter", "");
            list.add(item);
        }
        else {

            // Datensaetze getrennt durch "***", Felder durch '|'
            int s1=0, s2=0;
            do {
                // For "  abcdeY1|A|B|C***wxyzY2|D|E|F", offset 7 gives "Y1|A|B|C***...", which
                // yields the row "Champion Y1", A, "B\nC". Cutting 3 characters leaves
                // "bcdeY1|A|B|C***wxyz...", whose marker is at 12, so the next pass reads from 19:
                // "Y2|D|E|F", with second field "E\nF". No marker remains after that, and the loop
                // ends.
                String rest=str.substring(s1+7);

                s2=rest.indexOf('|');
                String jahr=rest.substring(0,s2);

                rest=rest.substring(s2+1);

                s2=rest.indexOf('|');
                String erster=rest.substring(0,s2);

                rest=rest.substring(s2+1);

                s2=rest.indexOf('|');
                String zweiter=rest.substring(0,s2);

                rest=rest.substring(s2+1);

                s2=rest.indexOf("***");
                if(s2>=0) zweiter+="\n"+rest.substring(0,s2);
                else zweiter+="\n"+rest;

                item.put("Jahr", "Champion "+jahr);
                item.put("Erster", erster);
                item.put("Zweiter", zweiter);

                list.add(item); // eintragen in Liste
                item = new HashMap<String, String>(); // neuen item leeren für nächsten
                // s1 is the index of the marker just consumed, or 0 on the first pass; cutting 3
                // past it drops that marker so indexOf finds the next one.
                s1+=3;

                str=str.substring(s1);

                s1=str.indexOf("***"); // neuer index
            }
            // A marker at the end, with no record after its 4 characters, ends the list.
            while (s1>0 && str.length()>s1+7);
        }

        sa = new SimpleAdapter(this, list,
                R.layout.champions_item,
                new String[] {"Jahr", "Erster", "Zweiter"},
                new int[] {R.id.jahr, R.id.erster, R.id.zweiter});

        sa.setViewBinder(new MyViewBinder());
        view.setAdapter(sa);
    }

    // Offline nothing happens, and the cached list stays shown.
    private void doUpdate() {
        if(isOnline()) {
            _dialog = ProgressDialog.show(this, "",
                    "Updates werden geladen.\nBitte warten...", true);
            new Thread(this).start();
        }
    }

    public boolean isOnline() {
        boolean result=false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) result=true;
        return result;
    }

    // Returns the body stream only for HTTP 200 and null for any other status; a non-HTTP URL or
    // any failure while connecting becomes an IOException.
    private InputStream OpenHttpConnection(String urlString) throws IOException
    {
        InputStream in = null;
        int response;

        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();

        if (!(conn instanceof HttpURLConnection)) throw new IOException("Not an HTTP connection");

        try{
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            response = httpConn.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK)
                in = httpConn.getInputStream();
        }
        catch (Exception ex) {throw new IOException("Error connecting");}
        return in;
    }

    // Decodes the body as ISO-8859-1, or as the default charset if that reader cannot be made. It
    // appends the text in 2000-character chunks and strips one trailing \n or \r\n. Connection
    // errors, non-200 replies and read errors all return an empty string.
    private String DownloadText(String URL){
        String str="";
        InputStream in = null;
        InputStreamReader isr=null;
        int charRead;

        try{in = OpenHttpConnection(URL);}
        catch(IOException e1) {return str;}
        if(in==null) return str; // keine Antwort mit HTTP 200

        try{isr = new InputStreamReader(in, "ISO-8859-1");}
        catch (Exception e) {isr=new InputStreamReader(in);}

        char[] inputBuffer = new char[2000];
        try{
            while((charRead = isr.read(inputBuffer))>0)                    {
                //---konvertiere das eingelesene in einen String---
                String readString =String.copyValueOf(inputBuffer, 0, charRead);
                str += readString;
                inputBuffer = new char[2000];
            }
            in.close();
        } catch (IOException e) {e.printStackTrace(); return "";}

        // end-of-line entfernen
        if(str.length()>0 && str.charAt(str.length()-1)=='\n')
            str=str.substring(0,str.length()-(str.endsWith("\r\n") ? 2 : 1));

        return str;
    }
}
