/*
 * Reads a leaderboard's id and saved flag from JSON; a missing key gives an empty id or false.
 */
package me.lorlato.api;

import org.json.JSONObject;

final class Leaderboard {

  final String id;
  final boolean saved;

  Leaderboard(JSONObject json) {
    this.id = json.optString("id");
    this.saved = json.optBoolean("saved");
  }
}
