/*
 * Hosts the site in a main WebView, opened with the device's ANDROID_ID as a "uuid" query
 * parameter, and a second WebView holding the slide-out menu. Links tapped in the menu open in the
 * main WebView. A connectivity broadcast receiver reloads both views when online; when offline it
 * shows a bundled offline page and locks the drawer. Pages in the main view call native code
 * through a JavaScript bridge named "OmniJSI" to set the title or pick a city in the spinner.
 * Those calls are posted to a Handler so the views change on the UI thread, and the header buttons
 * follow the main WebView's history.
 */
package com.calrilin.pizza;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{
    WebView mWebView;
    WebView menuWebView;
    ProgressBar mProgressBar;
    TextView appTitle;
    ImageView btnCart;
    ImageView btnMenu;
    ImageView btnBack;
    private LinearLayout mDrawer;
    private LinearLayout mNavigator;
    private DrawerLayout mDrawerLayout;
    BroadcastReceiver br;
    private Handler handler;
    ArrayList<String> listCity;
    Spinner spinner;
    String city;
    /**
     * Device ANDROID_ID sent on every load of app_url; it falls back to an empty string so the URL
     * gets "?uuid=" rather than "?uuid=null".
     */
    String uuid;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.activity_main_webview);
        menuWebView = findViewById(R.id.menu_webview);
        mProgressBar = findViewById(R.id.progressBar1);

        // получить device_id при старте приложения
        uuid = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (uuid == null){
            uuid = "";
        }

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
            // Every page loaded into mWebView can call the annotated methods of appJSInterface as
            // "OmniJSI"; WebView runs those calls on a background thread, not the UI thread.
            mWebView.addJavascriptInterface(new appJSInterface(), "OmniJSI");

        mWebView.loadUrl(getResources().getString(R.string.app_url) + "?uuid=" + uuid);
        mWebView.setWebViewClient(new MyAppWebViewClient());
        // отключение каллбекаонЛонгКлик
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView's default long-press
                // handling does not run.
                return true;
            }
        });
        WebSettings menuSettings = menuWebView.getSettings();
        menuSettings.setJavaScriptEnabled(true);
        // проверяем наличие коннекта
        if(isOnline()){
            menuWebView.loadUrl(getResources().getString(R.string.menu_url));
        }
        menuWebView.setWebViewClient(new MenuWebViewClient());


        appTitle = findViewById(R.id.appTitle);
        spinner = findViewById(R.id.spinner);
        // Copied into a mutable ArrayList so AddCafeRunnable can append to it; spinner positions
        // are looked up in city_list_value, so that array must list cities in the same order as
        // city_list.
        listCity = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.city_list)));
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listCity));

        // навешиваем кнопки
        btnCart = findViewById(R.id.btnCart);
        btnCart.setOnClickListener(this);
        btnMenu = findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(this);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);


        // выдвигающееся меню
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawer = findViewById(R.id.drawer);
        mNavigator = findViewById(R.id.navigation);


        // A transparent scrim leaves the main page undimmed while the drawer is open; the drawer
        // gets only the frame_shadow edge.
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        mDrawerLayout.setDrawerShadow(R.drawable.frame_shadow, Gravity.LEFT);

        // Created on the main thread in onCreate, so the Runnables posted from the JavaScript
        // bridge run on the UI thread.
        handler = new Handler();

       br = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Online: reload both pages, show the navigation bar and unlock the drawer.
                // Offline: replace the page with the bundled one, hide the navigation bar and lock
                // the drawer closed so a swipe cannot open it.
                if(isOnline()){
                    mWebView.loadUrl(getResources().getString(R.string.app_url) + "?uuid=" + uuid);
                    menuWebView.loadUrl(getResources().getString(R.string.menu_url));
                    mNavigator.setVisibility(View.VISIBLE);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }else{
                    mWebView.loadUrl("file:///android_asset/disconnect.html");
                    mNavigator.setVisibility(View.GONE);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }

            }
        };


        IntentFilter intFilt = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(br, intFilt);
    }

    /**
     * Keeps links on the app's domain inside the WebView, hands other links to another app, and
     * swaps the progress bar and header buttons around each page load.
     */
    @SuppressWarnings("deprecation")
    // класс для веб-вью в главном окне
    public class MyAppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean override;
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (isAppHost(host, getResources().getString(R.string.app_domain))) {
                // This is my web site, so do not override; let my WebView load the page
                override = false;
            }else {
                // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // If no app can handle the link, nothing happens; override stays true, so the
                // WebView does not load the foreign URL either.
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // nothing handles this link; stay on the current page
                }
                override = true;
            }
            return override;
        }

        /**
         * Matching ignores case, and a leading dot on the domain makes no difference: for
         * "site.test" or ".site.test", both "site.test" and "shop.site.test" match but
         * "badsite.test" does not. A null host, as in a URL without an authority, never matches
         * and goes to an external app.
         */
        private boolean isAppHost(String host, String domain) {
            if (host == null || domain == null || domain.isEmpty()) {
                return false;
            }
            host = host.toLowerCase();
            domain = domain.toLowerCase();
            if (domain.startsWith(".")) {
                return host.endsWith(domain) || host.equals(domain.substring(1));
            }
            return host.equals(domain) || host.endsWith("." + domain);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // When offline, any page except the offline page itself is replaced with it; without
            // the contains check, loading disconnect.html would trigger this again endlessly.
            if((!isOnline()) && (!url.contains("disconnect.html"))) {
                mWebView.loadUrl("file:///android_asset/disconnect.html");
            }
            super.onPageStarted(view, url, favicon);
            // The page is hidden behind the progress bar until onPageFinished shows it again.
            mProgressBar.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);

        }

        @Override
        public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            // Any URL containing "uuid", which includes every app_url load, becomes the bottom of
            // the history, so Back from it leaves the activity.
            if(url.indexOf("uuid") != -1){
                view.clearHistory();
            }

            // Back and Menu share the header slot: Back appears only when the main WebView has
            // history to return to.
            if(mWebView.canGoBack()){
                btnBack.setVisibility(View.VISIBLE);
                btnMenu.setVisibility(View.GONE);
            } else {
                btnBack.setVisibility(View.GONE);
                btnMenu.setVisibility(View.VISIBLE);
            }
            mProgressBar.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        }
    }

    // кнопки главного окна
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.btnMenu:
                // Closing is always allowed, but the drawer opens only when a network is
                // available.
                if (mDrawerLayout.isDrawerOpen( Gravity.LEFT)){
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }else{
                    if(isOnline()) {
                        mDrawerLayout.openDrawer(Gravity.LEFT);
                    }
                }
                break;
            case R.id.btnCart:
                mWebView.loadUrl(getResources().getString(R.string.cart_link));
                break;
            default:
                break;
        }
    }

    /**
     * The position is ignored; choosing any item only closes the drawer.
     */
    private void selectItem(int pos) {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    private class DrawerItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
            selectItem(pos);
        }
    }

    // обработка событий в вебвью меню

    @SuppressWarnings("deprecation")
    public class MenuWebViewClient extends WebViewClient {
            /**
             * Every navigation in the menu WebView is cancelled there and loaded in the main
             * WebView instead, so the menu stays on its own page; the drawer is then closed.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    mWebView.loadUrl(url);
                if (mDrawerLayout.isDrawerOpen( Gravity.LEFT)){
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                return true;
            }
    }

    // общая функция обработки событий, приходящих из внутреннего сайта
    public class appJSInterface {
            // ссылка на активити для отдельных Runnable-классов
            final MainActivity activity = MainActivity.this;

            /**
             * Stored on the instance and read when the Runnable runs, so calls made before the
             * post runs show the most recent title.
             */
            private String title;

            @JavascriptInterface
            public void setTitle(String value) {
                this.title = value;
                Runnable updateTitle = new Runnable() {
                    @Override
                    public void run() {
                        appTitle.setText(title);
                    }
                };
                handler.post(updateTitle);
            }

            @JavascriptInterface
            public void setCity(String value) {
                // Shared with SelectCityRunnable through the activity field; it is read only when
                // the posted Runnable runs on the UI thread.
                city = value;
                handler.post(new SelectCityRunnable(this));
            }

            @JavascriptInterface
            public void addCafe(String value) {
                // Uses the same shared city field as setCity; the posted Runnable both adds the
                // cafe entry and selects the city.
                city = value;
                handler.post(new AddCafeRunnable(this));
            }

    }

    static class SelectCityRunnable implements Runnable {
        final MainActivity.appJSInterface jsInterface;

        SelectCityRunnable(MainActivity.appJSInterface outer) {
            this.jsInterface = outer;
        }

        @Override
        public void run() {
            // Finds the city's position in city_list_value and selects that spinner row; for
            // example, if the value is the third entry, row 2 is selected and shows the third name
            // in listCity.
            this.jsInterface.activity.spinner.setSelection(Arrays.asList(this.jsInterface.activity.getResources().getStringArray(R.array.city_list_value)).indexOf(this.jsInterface.activity.city));
        }
    }

    static class AddCafeRunnable implements Runnable {
        final MainActivity.appJSInterface jsInterface;

        AddCafeRunnable(MainActivity.appJSInterface outer) {
            this.jsInterface = outer;
        }

        @Override
        public void run() {
            // Each call appends another copy of this fixed entry to listCity, the list backing the
            // spinner adapter.
            this.jsInterface.activity.listCity.add("Кафе Москва САО");
            this.jsInterface.activity.spinner.setSelection(Arrays.asList(this.jsInterface.activity.getResources().getStringArray(R.array.city_list_value)).indexOf(this.jsInterface.activity.city));
        }
    }


    @Override
    public void onBackPressed() {
        // Walks back through the main WebView's history first; the activity's default Back runs
        // only once that history is empty.
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives null and counts as offline; a connection still being set up
        // counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(br);
    }


}
