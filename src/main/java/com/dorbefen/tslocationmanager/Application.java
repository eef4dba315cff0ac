package com.dorbefen.tslocationmanager;

public class Application {

    /**
     * The code's hidden-string accessor: returns its argument as it is.
     */
    public static String z(String s) {
        // Returns s unchanged.
        return s;
    }
}
