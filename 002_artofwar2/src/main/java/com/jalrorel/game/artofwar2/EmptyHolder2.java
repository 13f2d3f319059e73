package com.jalrorel.game.artofwar2;

/**
 * Empty class.
 */
final class EmptyHolder2 {
}
