package com.calrilin.pizza;

import java.util.Arrays;

class MainActivity$appJSInterface$3 implements Runnable {
    final MainActivity.appJSInterface jsInterface;

    MainActivity$appJSInterface$3(MainActivity.appJSInterface outer) {
        this.jsInterface = outer;
    }

    @Override
    public void run() {
        // Each run appends this entry again, so repeated runs add duplicates. The selection is
        // indexed by city_list_value, not by listCity.
        this.jsInterface.activity.listCity.add("Кафе Москва САО");
        this.jsInterface.activity.spinner.setSelection(Arrays.asList(this.jsInterface.activity.getResources().getStringArray(R.array.city_list_value)).indexOf(this.jsInterface.activity.city));
    }
}
