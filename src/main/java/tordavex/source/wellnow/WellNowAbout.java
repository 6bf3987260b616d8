/*
 * Builds the about screen. onCreate loads the activity_about layout, then adds views to an
 * eight-row, two-column grid for the description, version, author and translator list. Their text
 * size is derived from an existing label. The version comes from the package's versionCode, and
 * translators are read from numbered string resources until one is missing. The other lifecycle
 * methods only call through to Activity.
 */
package tordavex.source.wellnow;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.GridLayout;
import android.widget.TextView;

public class WellNowAbout extends Activity {

    private TextView txt_appinfo;
    private TextView txt_AppVersion;
    private TextView txt_author;
    private TextView txt_translators;
    private TextView txt_license;

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTheme(android.R.style.Theme_Holo);
        setContentView(R.layout.activity_about);

        GridLayout about_grid = this.findViewById(R.id.about_grid);
        about_grid.setRowCount(8);
        about_grid.setColumnCount(2);

        TextView lbl_apptitle = this.findViewById(R.id.lblappinfo);
        // getTextSize returns pixels while setTextSize(float) takes scaled pixels, so the label
        // size is enlarged by a fifth and divided by density; a 20px label at density 2.0 gives
        // 12.
        float fsize = (lbl_apptitle.getTextSize() * 1.2f) / getResources().getDisplayMetrics().density;

        txt_appinfo = new TextView(this);
        txt_appinfo.setTextSize(fsize);
        txt_appinfo.setText(this.getResources().getString(R.string.lbl_apptxt));
        txt_appinfo.setMaxEms(19);
        // Grid specs are (start, span): the description fills row 1 across both columns, and the
        // later values sit in column 1 of rows 2 to 4.
        about_grid.addView(txt_appinfo, new GridLayout.LayoutParams(GridLayout.spec(1,1),GridLayout.spec(0,2)));

        txt_AppVersion = new TextView(this);
        txt_AppVersion.setTextSize(fsize);
        try {
            PackageInfo pinfo = this.getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            // versionCode is read as hundredths, so 123 is shown as 1.23.
            txt_AppVersion.setText(String.format("%.2f",(pinfo.versionCode / 100.0)));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version cell shows the lbl_pkgerr text instead.
            txt_AppVersion.setText(this.getResources().getString(R.string.lbl_pkgerr));
        }
        about_grid.addView(txt_AppVersion, new GridLayout.LayoutParams(GridLayout.spec(2,1),GridLayout.spec(1,1)));

        txt_author = new TextView(this);
        txt_author.setTextSize(fsize);
        txt_author.setText("Alex Sample");
        about_grid.addView(txt_author, new GridLayout.LayoutParams(GridLayout.spec(3,1),GridLayout.spec(1,1)));

        txt_translators = new TextView(this);
        txt_translators.setTextSize(fsize);
        String xlators = "";

        // Collect translator_0, translator_1, ... until a resource is missing
        for (int i=0; ; i++) {
            String one_xlat;
            try {
                // getIdentifier returns 0 for a name that does not exist, and getString then
                // throws, which ends the loop; translator_0 to translator_2 give three lines, and
                // a gap in the numbering stops the list at the gap.
                int xlat = getResources().getIdentifier("translator_" + Integer.toString(i), "string", this.getPackageName());
                one_xlat = getResources().getString(xlat);
            } catch (Exception e) {
                break;
            }
            // Names are joined with newlines, with no separator before the first.
            if (xlators.length() > 0)
                xlators = xlators + "\n" + one_xlat;
            else
                xlators = one_xlat;
        }

        txt_translators.setText(xlators);
        about_grid.addView(txt_translators, new GridLayout.LayoutParams(GridLayout.spec(4,1),GridLayout.spec(1,1)));

        ( (TextView) findViewById(R.id.about_source)).setMovementMethod(LinkMovementMethod.getInstance());

        ( (TextView) findViewById(R.id.about_ware)).setMaxEms(19);
        ( (TextView) findViewById(R.id.about_license)).setMaxEms(19);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
