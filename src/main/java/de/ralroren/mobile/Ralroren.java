/*
 * Shows the tournament schedule and results, kept in a private cache file refreshed from a web
 * service, and schedules one alarm for an upcoming game. onCreate lists a non-empty cache and
 * calls doUpdate, which starts run() on a worker thread behind a progress dialog. run downloads
 * the text, stores replies longer than 4 characters, and messages handler, whose runnable renders
 * the cache on the UI thread. Each rendering in showInList cancels the alarm broadcast to
 * TimeAlarm and sets a new one for the first listed game starting more than 10 minutes ahead. The
 * menu refreshes the data or opens the other screens.
 */
package de.ralroren.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

@SuppressWarnings({ "deprecation"})
public class Ralroren extends AppCompatActivity implements Runnable {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    // Cache file name, separate from the one Champions uses.
    public static final String FILENAME="ralrorenData";
    public SimpleAdapter sa;
    // Adapter rows keyed Zeitplan, Spiel and Ergebnis; showInList clears and refills it on each
    // call.
    public ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    // Row being filled. showInList does not renew it before the header row, so the map left from
    // the previous call's footer row is overwritten and reused.
    public HashMap<String, String> item = new HashMap<String, String>();
    public AlarmManager alarmManager = null;

    public ListView view;

    private ProgressDialog _dialog;


    @Override
    public void onCreate(Bundle icicle){
        super.onCreate(icicle);
        setContentView(R.layout.main);

        view = findViewById(R.id.list);

        setTitle("Turnier");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // A non-empty cache is listed at once; a download then replaces it.
        String tmpData=readInternalData();
        if(!tmpData.trim().equals("")) showInList(tmpData);
        doUpdate();

    }

    @Override
    public void onResume(){
        super.onResume();
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater ();
        menuInflater.inflate (R.menu.menu, menu);
        return super.onCreateOptionsMenu (menu);
    }

    // The update item refreshes in place, and the other handled items start their activities.
    // false is returned for every item, handled or not.
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId () == R.id.update) {
            doUpdate();
        }
        else if (menuItem.getItemId () == R.id.champions) {
            showChampions();
        }
        else if (menuItem.getItemId () == R.id.nachrichten) {
            Intent i = new Intent(this, Nachrichten.class);
            startActivity(i);
        }
        else if (menuItem.getItemId () == R.id.spielregeln) {
            Intent i = new Intent(this, Spielregeln.class);
            startActivity(i);
        }
        else if (menuItem.getItemId () == R.id.about) {
            Intent i = new Intent(this, About.class);
            startActivity(i);
        }
         return false;
    }

    public void run () {
        // A reply of 4 characters or fewer, or the empty string from a failed download, leaves the
        // cache as it was; the handler then renders the cache either way.
        String content=DownloadText(System.getProperty("ralroren.server", "https://tournament.example") + "/webservice/fussball.php");
        if(content.length()>4)
            writeInternalData(content);

        _dialog.dismiss();
        handler.sendEmptyMessage(0);
    }


    // The first character is dropped. Text up to the first '|' becomes a header row. Each
    // following '|' section is "schedule\r\nresult teams", or a text row without "\r\n". Text
    // after the last '|' becomes a footer row. Without any '|' the no-data row is listed.
    private void showInList(String str)
    {
        list.clear();
        // An empty string stays empty instead of failing substring(1).
        String val=str.length()>0 ? str.substring(1) : str;

        // Fewer than 5 characters after the drop, or no '|' at all, gives the single no-data row.
        if(val.length()<5 || val.indexOf('|')<0) {
            item.put("Zeitplan", "Keine Daten erhalten!");
            item.put("Spiel", "");
            item.put("Ergebnis", "");
            list.add(item);
        }
        else {

            int s1=val.indexOf('|');
            item.put("Zeitplan",val.substring(0,s1));
            item.put("Spiel", "");
            item.put("Ergebnis", "");
            list.add(item); // eintragen in Liste

            item = new HashMap<String, String>(); // neuen item leeren für nächsten

            val=val.substring(val.indexOf('|')+1);
            s1=val.indexOf('|');
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm");


            // PendingIntents match on component and request code but not on extras, so this intent
            // without extras cancels the alarm set by createScheduledNotification; each rendering
            // starts with no alarm pending.
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(Ralroren.this, TimeAlarm.class);
            PendingIntent sender = PendingIntent.getBroadcast(Ralroren.this, 291277, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(sender);

            // Only the first qualifying section gets an alarm.
            boolean firstAlarm=true;

            // An s1 of 0, meaning an empty section right after a '|', also ends the loop, and the
            // rest then becomes the footer row.
            while(s1>0){
                String abschnitt=val.substring(0,s1);

                int s2=abschnitt.indexOf("\r\n");
                // A section without \r\n becomes a text row: the schedule is the whole section,
                // and the game and result are empty.
                if(s2<0) { abschnitt+="\r\n"; s2=abschnitt.length()-2; } // nur Text, ohne Spiel
                String zeitplan=abschnitt.substring(0,s2);
                String spiel=abschnitt.substring(s2+2); // ergebnis und teams
                // The result ends at the first space, or at the second when the word after that
                // space starts with 'n'. For example, "3:2 nP A - B" gives result "3:2 nP" and
                // teams "A - B". Without a space the result is empty and the whole text is the
                // teams.
                s2=spiel.indexOf(" ");
                if(s2>=0 && spiel.substring(s2+1,s2+2).equals("n"))
                    s2=s2+1+spiel.substring(s2+1).indexOf(" ");

                String ergebnis=spiel.substring(0,Math.max(s2,0));
                spiel=spiel.substring(s2+1); // teams

                // The start time is the schedule after its first ", ", minus its last character,
                // with commas removed; it must read as dd.MM.yyyy HH:mm. A schedule without a
                // comma, or with a comma at index 0, gets no alarm.
                s2=zeitplan.indexOf(',');
                if(s2>0) {
                    String zeitText=zeitplan.substring(s2+2,zeitplan.length()-1).replace(",", "");

                    Calendar spielBeginn=Calendar.getInstance();
                    Calendar grenze=Calendar.getInstance();

                    try {
                        Date date = df.parse(zeitText);
                        spielBeginn.setTime(date);
                        // grenze is now plus 10 minutes, so only a game starting more than 10
                        // minutes from now qualifies.
                        grenze.add(Calendar.MINUTE,10);

                        if(grenze.before(spielBeginn) && firstAlarm==true ){
                            firstAlarm=false;
                            createScheduledNotification(date,zeitplan,spiel);

                        }

                    } catch (ParseException e) {
                        // An unparsable time only skips the alarm; the row is still listed.
                        e.printStackTrace();
                    }
                }

                item.put("Zeitplan",zeitplan);
                item.put("Spiel",spiel);
                item.put("Ergebnis",ergebnis);

                list.add(item); // eintragen in Liste

                // naechsten index berechnen
                val=val.substring(s1+1);
                s1=val.indexOf('|');

                item = new HashMap<String, String>(); // neuen item leeren für nächsten
            }
            item.put("Zeitplan",val); // letzter Abschnitt nach dem letzten '|'
            item.put("Spiel","");
            item.put("Ergebnis","");
            list.add(item); // eintragen in Liste
        }
        // in Liste eintragen

        sa = new SimpleAdapter(this, list,
                R.layout.list_item,
                new String[] {"Zeitplan", "Spiel", "Ergebnis", "Ergebnis"},
                new int[] {R.id.zeitplan, R.id.spiel, R.id.ergebnis, R.id.icon});

        // The adapter binds Ergebnis twice, to the result text and to R.id.icon, where
        // MyViewBinder picks the image from that same text.
        sa.setViewBinder(new MyViewBinder());
        view.setAdapter(sa);
    }

    // Sets an RTC_WAKEUP alarm at the game's start that broadcasts to TimeAlarm, with the schedule
    // and team texts as extras. It uses the same request code and a matching intent as the cancel
    // in showInList, and FLAG_UPDATE_CURRENT puts the new extras into the existing PendingIntent,
    // so one such alarm replaces another.
    private void createScheduledNotification(Date date, String zeitplan, String spiel) {

        Calendar timeToPost = Calendar.getInstance();
        timeToPost.setTime(date);

        Context context = getApplicationContext();

        alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(Ralroren.this, TimeAlarm.class);
        intent.putExtra("zeit_message", zeitplan);
        intent.putExtra("spiel_message", spiel);

        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 291277, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeToPost.getTimeInMillis(), sender);

    }


    // Reads the whole file in one read sized by available() and decodes it with the default
    // charset that writeInternalData encodes with; any exception, a missing file included, yields
    // an empty string.
    private String readInternalData()
    {
        String dataString = "";
        try  {
            FileInputStream input = openFileInput(FILENAME);
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            dataString = new String(buffer);
        }
        catch (Exception e) { dataString="";}
        return dataString;
    }

    // MODE_PRIVATE replaces earlier content; called from the worker thread, so a failure toast is
    // posted to the UI thread.
    private void writeInternalData(String data)
    {
        try
        {
            FileOutputStream output =  openFileOutput (FILENAME, MODE_PRIVATE);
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

    // Created with the activity on the UI thread, so this runnable can touch views; it renders
    // whatever the cache holds, new or old.
    private RunnableHandler handler = new RunnableHandler(new Runnable() {
        public void run() {
            _dialog.dismiss();
            String tmpData=readInternalData();
            showInList(tmpData);
        }
    });

    // Runs the one runnable it was given for every message, ignoring the message's content.
    static class RunnableHandler extends Handler {
        private Runnable mRunnable;

        public RunnableHandler(Runnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public void handleMessage(Message msg) {
            mRunnable.run();
        }
    }

    // When offline the user is told so, and the cached list stays shown.
    private void doUpdate() {
        if(isOnline()) {
            _dialog = ProgressDialog.show(this, "",
                    "Updates werden geladen.\nBitte warten...", true);
            new Thread(this).start();
        }
        else
            Toast.makeText(getApplicationContext(),
                    "Nicht online!", Toast.LENGTH_SHORT).show();
    }

    private void showChampions() {
        Intent i = new Intent(this, Champions.class);
        startActivity(i);
    }

    // True when an active network is connected or connecting, so the download can still fail and
    // return an empty string.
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

    // Decodes the body as ISO-8859-1, or as the default charset if that reader cannot be made, and
    // strips one trailing \n or \r\n; for example, "x|y\r\n" becomes "x|y". Connection errors,
    // non-200 replies and read errors all return an empty string.
    private String DownloadText(String URL){
        String str="";
        InputStream in = null;
        InputStreamReader isr=null;
        int charRead;

        try{in = OpenHttpConnection(URL);}
        catch(IOException e1) {return str;}
        if(in==null) return str; // keine Antwort mit HTTP 200

        try{isr = new InputStreamReader(in, "ISO-8859-1");}
        catch (Exception e) {e.printStackTrace();isr=new InputStreamReader(in);}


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
