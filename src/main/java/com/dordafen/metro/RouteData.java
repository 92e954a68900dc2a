/*
 * Holds one computed route and converts it to and from org.json objects. loadFromString parses
 * text and hands the result to fillFromJson, which replaces each field from a fixed set of keys.
 * toJsonObject writes the same keys back, so a route survives a round trip through toJsonString
 * and loadFromString except for the order of the two set fields. Several JSON keys differ from the
 * field names, such as "diagramCount", "routetime", "time", "km" and "n".
 */
package com.dordafen.metro;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteData {
   public JSONObject from;
   public JSONObject to;
   public ArrayList<String> rawRoute;
   public Set<String> rawRouteLabels;
   public Set<String> routeSet;
   public ArrayList<Integer> diagramCounts;
   public ArrayList<String> diagramColors;
   public int diagramTotal;
   public ArrayList<String> path;
   public ArrayList<JSONObject> route;
   /**
    * Read from the optional "key" entry; when that entry is absent this becomes the empty string.
    */
   String key;
   double distance;
   int transfers;
   String price;
   /**
    * Stored under "n", and set to 1 when that key is absent.
    */
   long weight;
   int routeTime;
   String travelTime;

   public void fillFromJson(JSONObject json) {
      // getJSONArray, getString and the other getters throw JSONException for a missing or
      // mistyped key. The catch below then ends the fill, so fields read after the failing key
      // keep whatever they held before.
      try {
         from = json.getJSONObject("from");
         to = json.getJSONObject("to");

         JSONArray raw = null;
         rawRoute = new ArrayList();
         raw = json.getJSONArray("rawRoute");
         if (raw != null) {
            for (int i = 0; i < raw.length(); i++) {
               rawRoute.add(raw.getString(i));
            }
         }

         raw = null;
         // A HashSet drops duplicate labels and their order. For example, ["A","A","B"] is stored
         // as two entries, and toJsonObject writes them back in hash order.
         rawRouteLabels = new HashSet();
         raw = json.getJSONArray("rawRouteLabels");
         if (raw != null) {
            for (int i = 0; i < raw.length(); i++) {
               rawRouteLabels.add(raw.getString(i));
            }
         }

         raw = null;
         // Follows the same duplicate and order rule as rawRouteLabels.
         routeSet = new HashSet();
         raw = json.getJSONArray("routeSet");
         if (raw != null) {
            for (int i = 0; i < raw.length(); i++) {
               routeSet.add(raw.getString(i));
            }
         }

         raw = null;
         path = new ArrayList();
         raw = json.getJSONArray("path");
         if (raw != null) {
            for (int i = 0; i < raw.length(); i++) {
               path.add(raw.getString(i));
            }
         }

         raw = null;
         route = new ArrayList();
         raw = json.getJSONArray("route");
         if (raw != null) {
            for (int i = 0; i < raw.length(); i++) {
               route.add(raw.getJSONObject(i));
            }
         }

         raw = null;
         diagramCounts = new ArrayList();
         // The array key is singular while the field is plural; "diagramColor" below follows the
         // same pattern.
         raw = json.getJSONArray("diagramCount");
         if (raw != null) {
            for (int i = 0; i < raw.length(); i++) {
               diagramCounts.add(raw.getInt(i));
            }
         }

         raw = null;
         diagramColors = new ArrayList();
         raw = json.getJSONArray("diagramColor");
         if (raw != null) {
            for (int i = 0; i < raw.length(); i++) {
               diagramColors.add(raw.getString(i));
            }
         }

         // These scalar keys are required, and a missing one throws and ends the fill at that
         // point.
         price = json.getString("price");
         routeTime = json.getInt("routetime");
         travelTime = json.getString("time");
         transfers = json.getInt("transfers");
         distance = json.getDouble("km");

         diagramTotal = json.getInt("diagramTotal");
         // The has checks keep these two optional keys from throwing, unlike every other key read
         // above.
         key = json.has("key") ? json.getString("key") : "";
         if (json.has("n"))
            weight = json.getLong("n");
         else
            weight = 1;
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   public String toJsonString() {
      return toJsonObject().toString();
   }

   public JSONObject toJsonObject() {
      // The written keys mirror those fillFromJson reads, including "key" and "n", so a later fill
      // gets back the same values.
      JSONObject json = new JSONObject();
      try {
         json.put("from", from);
         json.put("to", to);
         json.put("rawRoute", new JSONArray(rawRoute));
         json.put("rawRouteLabels", new JSONArray(rawRouteLabels));
         json.put("routeSet", new JSONArray(routeSet));
         json.put("path", new JSONArray(path));
         // route holds JSONObjects, which go into the array as objects rather than as strings.
         json.put("route", new JSONArray(route));
         json.put("key", key);
         json.put("n", weight);
         json.put("price", price);
         json.put("routetime", routeTime);
         json.put("time", travelTime);
         json.put("transfers", transfers);
         json.put("km", distance);
         json.put("diagramCount", new JSONArray(diagramCounts));
         json.put("diagramColor", new JSONArray(diagramColors));
         json.put("diagramTotal", diagramTotal);
      } catch (JSONException e) {
         e.printStackTrace();
      }
      return json;
   }

   public void loadFromString(String jsonString) {
      JSONObject json = null;
      try {
         // Invalid text makes this constructor throw before fillFromJson runs, leaving every field
         // as it was.
         json = new JSONObject(jsonString);
         fillFromJson(json);
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }
}
