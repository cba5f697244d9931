package de.ralroren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test
    public void zeigtSymbolUndVersion() {
        About about = Robolectric.setupActivity(About.class);
        ImageView image = (ImageView) about.findViewById(R.id.image);
        assertEquals(R.mipmap.ic_launcher, shadowOf(image.getDrawable()).getCreatedFromResId());
        String text = ((TextView) about.findViewById(R.id.about_copyright)).getText().toString();
        assertTrue(text, text.startsWith("V2.22\n© 2011-" + Calendar.getInstance().get(Calendar.YEAR) + " "));
    }
}
