/*
 * Binds list cells for SimpleAdapter: text views get the value's text, and the icon view gets an
 * image chosen from that text; returning true tells the adapter the view is already bound.
 */
package de.ralroren.mobile;

import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

public class MyViewBinder implements SimpleAdapter.ViewBinder {
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        if(view.getId()!=R.id.icon) {
            TextView tv = (TextView) view;
            tv.setText(textRepresentation);
        }
        else {
            ImageView iv = (ImageView) view;
            iv.setImageResource(R.drawable.inaktiv);
            // An empty value shows cup, one containing "--" shows inaktiv, and any other shows
            // spiel; one of these always replaces the inaktiv set above.
            if(!textRepresentation.equals("")) iv.setImageResource(R.drawable.spiel);
            if(textRepresentation.equals("")) iv.setImageResource(R.drawable.cup);
            if(textRepresentation.contains("--")) iv.setImageResource(R.drawable.inaktiv);
        }

        return true;
    }
}
