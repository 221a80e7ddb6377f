/*
 * Two-string carrier with no logic. Both fields stay null until set, so consumers must check
 * intent before acting on it.
 */
package com.elvania.crm.data.model.speech;

import java.io.Serializable;

/**
 * What the server makes of a spoken command: the words (name) and the screen or action they ask
 * for (intent, e.g. the class name of the screen to open).
 */
public class SpeechIntent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String intent;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIntent() {
        return intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }
}
