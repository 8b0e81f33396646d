/*
 * A message text with an optional URL and an Action value, which defaults to PAGE_HOME.
 */
package com.jalnolio.b.model;

public class ClubMessage {

    public static enum Action{
        PAGE_HOME,
        WEB_VIEW,
        BROWSER,
        PAGE_CLIENTS_UNSIGNED,
        PAGE_CLIENTS_SIGNED
    }

    public String text;
    public Action action = Action.PAGE_HOME;
    public String url;
}
