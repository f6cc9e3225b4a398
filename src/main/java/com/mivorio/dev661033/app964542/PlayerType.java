/*
 * Enumerates the player types; STREAM is its only constant.
 */
package com.mivorio.dev661033.app964542;

/**
 * How the stations play their podcast tracks; kept in the podcast preferences.
 */
public enum PlayerType {
  STREAM
}
