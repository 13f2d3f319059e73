package com.jalrorel.game.artofwar2;

/**
 * Checked game error, optionally with a summary message.
 */
public final class GameException extends Exception
{

    public GameException() {}

    public GameException(String summary)
    {
        super(summary);
    }
}
