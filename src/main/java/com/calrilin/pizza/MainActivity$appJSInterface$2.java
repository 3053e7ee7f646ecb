package com.calrilin.pizza;

import java.util.Arrays;

/**
 * Selects the spinner entry at the index of city in city_list_value. indexOf gives -1 when city is
 * not in that array.
 */
class MainActivity$appJSInterface$2 implements Runnable {
    final MainActivity.appJSInterface jsInterface;

    MainActivity$appJSInterface$2(MainActivity.appJSInterface outer) {
        this.jsInterface = outer;
    }

    @Override
    public void run() {
        this.jsInterface.activity.spinner.setSelection(Arrays.asList(this.jsInterface.activity.getResources().getStringArray(R.array.city_list_value)).indexOf(this.jsInterface.activity.city));
    }
}
