package com.jalrorel.game.artofwar2;

/**
 * Holds no state.
 */
final class EmptyHolder
{
}
