/*
 * Shows the latest news, stored by IntroFragment, as HTML in a WebView, and leads on to the home
 * page.
 */
package it.torvaren.android.hkhealth.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import it.torvaren.android.hkhealth.HKApplication;
import it.torvaren.android.hkhealth.MainActivity;
import it.torvaren.android.hkhealth.R;
import it.torvaren.android.hkhealth.core.BaseFragment;
import it.torvaren.android.hkhealth.core.enums.EPageName;

public class NewsFragment extends BaseFragment implements View.OnClickListener {

    public static final int    iconRes 				= R.drawable.ic_launcher;
    public static final int    titleRes 			= R.string.news;
    public static final EPageName pageName         = EPageName.NEWS;
    public static final Class<?>  linkedFragmentClass = null;

    private WebView wvNews;
    private CheckBox cbNews;
    private Button bNews;

    private MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_news, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Keeps its own MainActivity reference, taken from the hosting activity once it exists.
        mainActivity = (MainActivity) getActivity();

        wvNews = (WebView) findViewById(R.id.WV_news);
        cbNews = (CheckBox) findViewById(R.id.CB_news);
        bNews = (Button) findViewById(R.id.B_news_continue);

        bNews.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume; getLastNews must already be set when this page opens, as
        // IntroFragment does before choosing NEWS. The charset sits in the MIME type and the
        // encoding argument is null.
        wvNews.loadData(HKApplication.getInstance().getLastNews().getContenuto(), "text/html; charset=UTF-8", null);

    }


    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.B_news_continue) {
            // Only a ticked box records the news as read, by storing its progressivo as text, e.g.
            // 12 becomes "12"; HOME follows either way.
            if (cbNews.isChecked()) {
                String n = String.valueOf(HKApplication.getInstance().getLastNews().getProgressivo());
                HKApplication.getInstance().setLastNewRead(n);
            }
            mainActivity.displayView(EPageName.HOME, false);
        }
    }
}
