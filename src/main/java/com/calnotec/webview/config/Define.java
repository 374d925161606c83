/*
 * Holds app-wide settings as static fields that are not final, so any class can read or reassign
 * them: toolbar mode codes, an exit limit, a base address, and relative page and API paths.
 */
package com.calnotec.webview.config;

public class Define {

    /**
     * activities
     */

    public static int TOOLBAR_BACK = 0;
    public static int TOOLBAR_MENU = 1;

    public static int EXIT_LIMIT = 1500;

    /**
     * links
     */

    public static String URL_BASE = "https://webportal.example/";
    /**
     * These paths carry no leading slash, and URL_BASE ends with one.
     */
    public static String URL_RECOVERY = "recover-mobile-password.php";
    public static String URL_REGISTER = "register-step1.php";

    /**
     * apis
     */

    public static String API_SITE = "mobile/proxy.php";
    public static String API_MENU = "mobile/init.php";
    public static String API_LOGIN = "mobile/login.php";
    public static String API_LOGOUT = "logout.php";
    public static String API_CODE = "mobile/code.php";

}
