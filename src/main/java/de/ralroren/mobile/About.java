package de.ralroren.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

public class About extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        final ImageView image = findViewById(R.id.image);
        image.setImageResource(R.mipmap.ic_launcher);
        // The end year always follows the device's current year.
        Calendar calendar = Calendar.getInstance();
        TextView text = findViewById(R.id.about_copyright);
        text.setText("V2.22\n"
                + "© 2011-" + calendar.get(Calendar.YEAR) + " Max Mustermann, tournament.example");
    }
}
