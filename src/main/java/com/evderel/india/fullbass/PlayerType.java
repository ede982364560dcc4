package com.evderel.india.fullbass;

/** How the player gets a remote track. */
public enum PlayerType {
    STREAM
}
