/*
 * Carries one text string, fixed when the event is built.
 */
package com.user.derekpoon.wifilogger;

class MessageEvent {
    private String newText;

    public String getNewText() {
        return newText;
    }

    MessageEvent(String text) {
        this.newText = text;
    }
}
