/*
 * Defines four fixed route values: DECK, PAIRING, SESSION and SETTINGS.
 */
package com.caltelix.app

enum class Route { DECK, PAIRING, SESSION, SETTINGS }
