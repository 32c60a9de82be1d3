/*
 * Declares an empty class with no members or behavior.
 */
package com.dranedex.tv.player

class `PlayerOpenOptions$$ExternalSyntheticBackport0`
