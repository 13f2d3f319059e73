/*
 * Joins StreamProvider and Lifecycle into one type.
 */
package com.jalrorel.game.artofwar2;

public interface ResourceSource extends StreamProvider, Lifecycle {}
