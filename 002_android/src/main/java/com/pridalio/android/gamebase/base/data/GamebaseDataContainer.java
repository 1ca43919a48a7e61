package com.pridalio.android.gamebase.base.data;

/**
 * A result handed to the game as JSON text.
 */
public class GamebaseDataContainer {
    private final String json;

    public GamebaseDataContainer(String json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json;
    }
}
