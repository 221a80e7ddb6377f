/*
 * Pairs a text phrase with an int drawable id, set either through the two-argument constructor or
 * through the setters after using the empty one.
 */
package com.netease.notification;

public class Emotion {
    private String phrase;
    private int drawableId;

    public Emotion() {
    }

    public Emotion(String phrase, int drawableId) {
        this.phrase = phrase;
        this.drawableId = drawableId;
    }

    public String getPhrase() {
        return phrase;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }
}
