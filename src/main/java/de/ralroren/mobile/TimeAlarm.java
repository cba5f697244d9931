/*
 * Posts a reminder notification when a scheduled alarm fires and then schedules the next one, so
 * the alarms form a chain. onReceive takes two texts from the intent extras, shows them through
 * createNotification and then calls setNewAlarm. setNewAlarm reads the schedule file
 * Ralroren.FILENAME, walks its '|'-separated entries and passes the first entry starting more than
 * ten minutes from now to createScheduledNotification. The cancel and the set both use broadcast
 * request code 291277 for this receiver, so a new alarm replaces the one set before.
 */
package de.ralroren.mobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class TimeAlarm extends BroadcastReceiver{
    /**
     * Looked up again in setNewAlarm and createScheduledNotification before each use.
     */
    public AlarmManager alarmManager = null;


    // Antwortet auf alarm-Aufruf---------------------------
    @Override
    public void onReceive( Context context, Intent intent ) {

        // Both extras are set by createScheduledNotification: zeit_message holds the date/time
        // line of the entry and spiel_message holds the game text.
        Bundle extras = intent.getExtras();
        String title = extras.getString( "zeit_message" );
        String message = extras.getString( "spiel_message" );

        // The next alarm is scheduled only after this one has been shown, which keeps the chain
        // going.
        createNotification(title, message, context);
        setNewAlarm( context );


    }

    /**
     * Filled on the first call of createNotification and reused by later calls on the same
     * receiver instance.
     */
    private NotificationManager notifManager;

    public void createNotification( String title, String message, Context context ) {

        NotificationCompat.Builder builder;

        if(notifManager == null) notifManager =
                ( NotificationManager ) context.getSystemService (Context.NOTIFICATION_SERVICE );


        // From Android O on, notifications need a channel. It is created once with high importance
        // and a vibration pattern, and later calls find it by its id.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            String CHANNEL_ID = "ralroren01";
            String CHANNEL_NAME = "Ralroren";

            NotificationChannel notificationChannel = notifManager.getNotificationChannel(CHANNEL_ID);
            if (notificationChannel == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
                notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400 });
                notifManager.createNotificationChannel(notificationChannel);
            }


            builder = new NotificationCompat.Builder( context, CHANNEL_ID );

            Intent repeating_intent = new Intent(context, Ralroren.class);
            repeating_intent .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Tapping opens Ralroren; CLEAR_TOP with SINGLE_TOP reuses an existing instance at the
            // top of the stack rather than stacking a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 291277, repeating_intent , 0);

            Uri alarmSound = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_ALARM );
            // The title below drops the first 14 characters of the date/time line, so that line
            // must be at least 14 characters long.
            builder.setSound( alarmSound );

            //title appears in notification
            builder.setContentTitle( title.substring( 14 ) )
                    .setSmallIcon( R.drawable.ic_ralroren )
                    .setContentText( message )
                    .setDefaults( Notification.DEFAULT_ALL )
                    .setAutoCancel( true )
                    .setOngoing(true )
                    .setContentIntent( pendingIntent )
                    .setTicker( message )
                    .setVibrate( new long[]{ 100, 200, 300, 400, 500, 400, 300, 200, 400 } );

            builder.setNumber( 100 );

        } else {
            // Before Android O the channel id has no effect, so priority is set on the builder
            // instead of through a channel importance.
            builder = new NotificationCompat.Builder( context, "ralroren01" );

            Intent repeating_intent = new Intent(context, Ralroren.class);
            repeating_intent .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            repeating_intent .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, repeating_intent , 0);

            builder.setContentTitle( title.substring( 14 ) )
                    .setSmallIcon( R.drawable.ic_ralroren)
                    .setContentText( message )
                    .setDefaults( Notification.DEFAULT_ALL )
                    .setAutoCancel( true )
                    .setContentIntent( pendingIntent )
                    .setTicker( message )
                    .setVibrate( new long[]{ 100, 200, 300, 400, 500, 400, 300, 200, 400 } );

            builder.setNumber( 100 );
            builder.setPriority( Notification.PRIORITY_HIGH );
        }



        Bitmap largeIconBitmap = BitmapFactory.decodeResource( context.getResources(), R.mipmap.ic_launcher );

        builder.setLargeIcon( largeIconBitmap );

        Notification notification = builder.build();

        Random random = new Random();

        // A random id from 1000 to 9998 usually keeps a new notification from replacing an earlier
        // one that is still shown.
        int notificationId = random.nextInt( 8999 ) + 1000;


        // Assigning replaces every flag set by the builder, so only FLAG_AUTO_CANCEL remains and
        // the ongoing flag from setOngoing is cleared.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        notification.defaults |= Notification.DEFAULT_LIGHTS;

        notifManager.notify( notificationId, notification );

    }


    private void setNewAlarm( Context context ){
        // Naechste Aktion ermitteln

        String in = readInternalData( context );
        String datumzeit;
        String spiel;
        String eintrag;

        // Fewer than seven characters counts as no schedule. Otherwise the first two characters
        // and everything up to the first '|' are dropped, so each following '|' ends one entry.
        if(in.length() < 7) return;
        in = in.substring( 2 );

        int eintrags_laenge = in.indexOf( '|' );

        in = in.substring( eintrags_laenge + 1 );
        eintrags_laenge = in.indexOf( '|' );

        SimpleDateFormat dateFormat = new SimpleDateFormat( "dd.MM.yyyy HH:mm" );
        Date spielDate;
        boolean alarmGesetzt = false;

        alarmManager = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );

        // Same component and request code as in createScheduledNotification, so this cancels any
        // alarm set earlier before a new one is chosen.
        Intent alarmintent = new Intent( context, TimeAlarm.class );
        PendingIntent sender = PendingIntent.getBroadcast( context, 291277, alarmintent, PendingIntent.FLAG_UPDATE_CURRENT );
        alarmManager.cancel( sender );


        // Each entry is a date/time line, then "\r\n", then the game text; an entry without "\r\n"
        // is treated as a date/time line with an empty game text.
        while(eintrags_laenge>0) {

            eintrag = in.substring( 0, eintrags_laenge );
            int pos = eintrag.indexOf( "\r\n" );
            if( pos < 0 ) { eintrag += "\r\n"; pos = eintrag.length() - 2; }  // nur Text, ohne Spiel
            datumzeit = eintrag.substring( 0, pos );
            spiel = eintrag.substring( pos + 2 );
            pos = spiel.indexOf( " " );

            // The game text keeps what follows its first space. When the character after that
            // space is 'n', it keeps what follows the second space instead. With no space at all,
            // pos is -1 and the whole text is kept.
            int startpos = pos + 1;
            String pruefpos = pos < 0 ? "" : spiel.substring(startpos,startpos+1);

            if( pruefpos.equals( "n" )){
                pos = startpos + spiel.substring(startpos).indexOf( " " );
            }

            spiel = spiel.substring( pos + 1);

            if ( datumzeit.indexOf( ',' ) > 0 ) {

                // The date runs from two characters after the first comma up to, but not
                // including, the last character. Any remaining commas are removed so it fits
                // "dd.MM.yyyy HH:mm". A line whose first comma is at index 0, or that has no
                // comma, is skipped.
                String selectedDate = datumzeit.substring( datumzeit.indexOf( ',' ) + 2, datumzeit.length() - 1);
                selectedDate = selectedDate.replace( ",", "" );

                Calendar spielBeginn = Calendar.getInstance();
                Calendar grenze = Calendar.getInstance();

                try {
                    spielDate = dateFormat.parse( selectedDate );
                    spielBeginn.setTime( spielDate );

                    // Only a game starting more than ten minutes from now is scheduled, and only
                    // the first such one; other entries are still read until the loop ends.
                    grenze.add( Calendar.MINUTE, 10 );

                    // nur den ersten Termin planen, der mehr als 10 Minuten in der Zukunft liegt
                    if (grenze.before( spielBeginn ) && alarmGesetzt==false) {

                        alarmGesetzt = true;
                        createScheduledNotification( spielDate, datumzeit, spiel, context );
                        System.out.println( "################ TimeAlarm.java: Selected Datum: " + selectedDate );
                    }

                } catch ( ParseException e ) {

                    e.printStackTrace();

                }
            }

            // Moves past the current entry and its '|'; the loop ends when no further '|' exists
            // or one sits at index 0, so text after the last '|' is never read as an entry.
            eintrags_laenge = eintrags_laenge + 1;
            in = in.substring( eintrags_laenge );

            eintrags_laenge = in.indexOf( '|' );
        }

    }

    private String readInternalData(Context ctx){
        String dataString = "";

        try {

            // Reads the schedule file in one read sized by available(); any failure gives the
            // empty string, which makes setNewAlarm return before anything is cancelled or set.
            FileInputStream fis = ctx.openFileInput(Ralroren.FILENAME);
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            dataString = new String(buffer);

        }catch( Exception e ){

            dataString = "";
        }


        return dataString;
    }


    /**
     * Schedules a one-shot wakeup broadcast to this receiver at the game start, carrying the
     * date/time line and game text as extras; FLAG_UPDATE_CURRENT writes the new extras into the
     * matching PendingIntent.
     */
    private void createScheduledNotification( Date gameDate, String datumzeit, String spiel, Context context ) {

        Calendar calendar_start = Calendar.getInstance();
        calendar_start.setTime( gameDate );

        alarmManager = ( AlarmManager ) context.getSystemService( Context.ALARM_SERVICE );

        Intent alarmIntent = new Intent( context, TimeAlarm.class );
        alarmIntent.putExtra( "zeit_message", datumzeit );
        alarmIntent.putExtra( "spiel_message", spiel );

        SimpleDateFormat dateFormat = new SimpleDateFormat( "dd.MM.yyyy HH:mm" );
        System.out.println( "############ Alarm-Zeit: " + dateFormat.format( gameDate ) );

        PendingIntent sender = PendingIntent.getBroadcast( context, 291277, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        // RTC_WAKEUP uses wall-clock time and wakes the device; on newer Android versions set is
        // inexact, so delivery may come somewhat later.
        alarmManager.set( AlarmManager.RTC_WAKEUP, calendar_start.getTimeInMillis(), sender );

    }


}
