/*
 * Declares an empty package-private final class with no members.
 */
package com.jalrorel.game.artofwar2;

final class EmptyMarker
{
}
