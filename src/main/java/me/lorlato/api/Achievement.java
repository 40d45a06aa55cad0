/*
 * Reads an achievement's id and unlocked flag from JSON; a missing key gives an empty id or false.
 */
package me.lorlato.api;

import org.json.JSONObject;

final class Achievement {

  final String id;
  final boolean unlocked;

  Achievement(JSONObject json) {
    this.id = json.optString("id");
    this.unlocked = json.optBoolean("unlocked");
  }
}
